package com.solvivel.strawberry.video.base

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.hjq.permissions.XXPermissions

/**
 * Sets the layout, then runs initView and initData; back presses go through doOnBackPressed.
 */
abstract class BaseActivity : AppCompatActivity() {
	abstract fun getLayoutId(): Int

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The layout is set before initView so that subclasses can find their views there.
		setContentView(getLayoutId())
		initView()
		initData()
	}

	open fun initView() {}

	open fun initData() {}

	override fun onBackPressed() {
		doOnBackPressed()
	}

	/**
	 * An override that doesn't call this keeps the screen open on back.
	 */
	open fun doOnBackPressed() {
		super.onBackPressed()
	}

	/**
	 * Runs when the user comes back from the settings page that XXPermissions.startPermissionActivity
	 * opened, whatever was changed there.
	 */
	open fun onPermissionGranted() {}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// resultCode is not checked: the hook runs on every return from the settings page, so the
		// permissions have to be checked again there.
		if (requestCode == XXPermissions.REQUEST_CODE) {
			onPermissionGranted()
		}
	}
}
