package com.solvivel.strawberry.video.activity.function

import android.widget.Toast
import com.solvivel.strawberry.video.util.MediaUtils
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import VideoHandle.OnEditorListener
import java.io.File

/**
 * The tool screens' base: the picked paths, storage permission before converting, the loading
 * dialog and the result of a conversion.
 */
abstract class BaseActivity : com.solvivel.strawberry.video.base.BaseActivity() {
	private var loadingDialog: QMUITipDialog? = null

	/** Whether the screen keeps a top bar of its own over its content. */
	protected open val isTopBarEnabled: Boolean
		get() = false

	/**
	 * Gives lambdas and anonymous objects a name for the screen where `this` means something else.
	 */
	protected val activity: BaseActivity
		get() = this

	/**
	 * An empty string when the extra is absent, so callers check isVideoPathValid first.
	 */
	val videoPath: String
		get() = intent.getStringExtra("videoPath") ?: ""

	val videoPaths: ArrayList<String>
		get() = intent.getStringArrayListExtra("videoPaths") ?: arrayListOf()

	val imagePaths: ArrayList<String>
		get() = intent.getStringArrayListExtra("imagePaths") ?: arrayListOf()

	/** The "videoPath" extra, or else every one of "videoPaths", names an existing file. */
	fun isVideoPathValid() = allExist(intent.getStringExtra("videoPath")?.let { listOf(it) } ?: videoPaths)

	fun isImagePathValid() = allExist(imagePaths)

	/**
	 * An empty list counts as invalid, so a screen opened without paths fails the check.
	 */
	private fun allExist(paths: List<String>) = paths.isNotEmpty() && paths.all { File(it).isFile }

	/** Asks for storage, then converts; a refusal is told to the user and nothing is written. */
	fun checkPermissionAndConvert() {
		XXPermissions.with(this).permission(Permission.Group.STORAGE).request(object : OnPermissionCallback {
			override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
				// Only a full grant converts; if just part of the group is granted, it counts as a
				// refusal.
				if (all) startConversion() else showPermissionDenied()
			}

			override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
				showPermissionDenied()
			}
		})
	}

	private fun showPermissionDenied() {
		Toast.makeText(this, "未授予存储权限，无法保存！", Toast.LENGTH_SHORT).show()
	}

	/** The tool's own work, once storage is granted. */
	open fun startConversion() {}

	/**
	 * hideLoading dismisses only the latest dialog, so each showLoading needs one hideLoading.
	 */
	fun showLoading() {
		loadingDialog = QMUITipDialog.Builder(this)
			.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
			.setTipWord("正在处理...")
			.create(false)
			.apply { show() }
	}

	fun hideLoading() {
		loadingDialog?.dismiss()
	}

	/** Tells the user where the output was saved, or that the conversion failed. */
	fun createListener(path: String) = object : OnEditorListener {
		override fun onSuccess() {
			// The editor's callbacks are not assumed to be on the main thread, so the dialog and
			// toast are posted there.
			runOnUiThread {
				hideLoading()
				// The scan runs before the dialog so the saved file is already in the media store
				// when the user goes to look.
				MediaUtils.scanFile(this@BaseActivity, path)
				QMUIDialog.MessageDialogBuilder(this@BaseActivity)
					.setMessage("已保存至：$path")
					.addAction("确定", DismissDialogListener)
					.show()
			}
		}

		override fun onFailure() {
			runOnUiThread {
				hideLoading()
				Toast.makeText(this@BaseActivity, "处理失败！", Toast.LENGTH_SHORT).show()
			}
		}

		// Progress is not shown; the loading dialog stays until success or failure.
		override fun onProgress(progress: Float) {}
	}
}
