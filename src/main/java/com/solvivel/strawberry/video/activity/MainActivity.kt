/*
 * Home screen that turns each tool button into a media pick followed by a jump to the matching
 * editing screen. onBtnClick sends a tapped view to one picker method. Each picker method asks
 * MediaPicker for one path or a list of paths and, in its callback, starts the target activity
 * with what was picked. No state is kept between picks, so each tap starts a fresh flow. The top
 * bar's right button opens MineActivity instead of a picker.
 */
package com.solvivel.strawberry.video.activity

import android.view.Gravity
import android.view.View
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.activity.function.CcActivity
import com.solvivel.strawberry.video.activity.function.ExtractionAudioActivity
import com.solvivel.strawberry.video.activity.function.InvertedActivity
import com.solvivel.strawberry.video.activity.function.JoinerActivity
import com.solvivel.strawberry.video.activity.function.MirrorActivity
import com.solvivel.strawberry.video.activity.function.RotateActivity
import com.solvivel.strawberry.video.activity.function.SlowFastActivity
import com.solvivel.strawberry.video.activity.function.ToGifActivity
import com.solvivel.strawberry.video.activity.function.ToVideoActivity
import com.solvivel.strawberry.video.base.BaseActivity
import com.solvivel.strawberry.video.util.MediaPicker
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import org.jetbrains.anko.startActivity

class MainActivity : BaseActivity() {
	override fun getLayoutId() =R.layout.activity_main
	
	override fun initView() {
		// Replaces the default transition animation for this screen with a fade in and fade out.
		overridePendingTransition(R.anim.fade_in,R.anim.fade_out)
		setupTopBar()
	}
	
	private fun setupTopBar() {
		findViewById<QMUITopBarLayout>(R.id.top_bar).apply {
			setTitle("首页")
			setTitleGravity(Gravity.START)
			// The button gets the id top_bar_right_image so it can be looked up like a layout
			// view; tapping it opens MineActivity.
			addRightImageButton(R.mipmap.ic_main_mine, R.id.top_bar_right_image)
				.setOnClickListener {
					startActivity<MineActivity>()
				}
		}
	}
	
	/**
	 * Matches the tapped view against each tool button, looking the buttons up again on every
	 * click; a view that is none of them falls through and nothing happens. It is public and takes
	 * a single View, the signature a layout onClick attribute requires.
	 */
	fun onBtnClick(v: View) {
		when (v) {
			findViewById<QMUIAlphaImageButton>(R.id.btn_cc) -> showCcVideoPicker()
			findViewById<QMUIAlphaImageButton>(R.id.btn_crop) -> showCropVideoPicker()//视频裁剪
			findViewById<QMUIAlphaImageButton>(R.id.btn_joiner) -> selectVideo()//视频拼接
			findViewById<QMUIAlphaImageButton>(R.id.btn_to_video) -> showToVideoImagePicker()//图片转视频
			findViewById<QMUIAlphaImageButton>(R.id.btn_mirror) -> showMirrorVideoPicker()//视频对称
			findViewById<QMUIAlphaImageButton>(R.id.btn_rotate) -> showRotateVideoPicker()//视频旋转
			findViewById<QMUIAlphaImageButton>(R.id.btn_inverted) -> showInvertedVideoPicker()//视频倒放
			findViewById<QMUIAlphaImageButton>(R.id.btn_slow_fast) -> showSlowFastVideoPicker()//视频变速
			findViewById<QMUIAlphaImageButton>(R.id.btn_to_gif) -> showToGifVideoPicker()//视频转图片
			findViewById<QMUIAlphaImageButton>(R.id.btn_extraction_audio) -> showExtractionAudioVideoPicker()//音频提取
		}
	}
	
	private fun showCcVideoPicker() {
		// The callback runs only once an item is picked; the path string s goes straight to
		// CcActivity.start, with this screen as the context.
		MediaPicker.pickSingle(this, object : MediaPicker.OnSingleSelectCallback {
			override fun onSelected(s: String) {
				CcActivity.start(this@MainActivity,s)
			}
		})
	}
	
	private fun showCropVideoPicker() {
		MediaPicker.pickSingle(this,  object : MediaPicker.OnSingleSelectCallback {
			override fun onSelected(s: String) {
				CcActivity.start(this@MainActivity,s)
			}
		})
	}
	
	private fun selectVideo() {
		// The 2 is passed to MediaPicker unchanged; the selected paths arrive as one ArrayList,
		// which JoinerActivity.start receives as is.
		MediaPicker.pickMultiple(this, 2,object : MediaPicker.OnMultiSelectCallback {
			override fun onSelected(list: ArrayList<String>) {
				JoinerActivity.start(this@MainActivity, list)
			}
		})
	}

	private fun showToVideoImagePicker() {
		// Both numbers, 50 and 2, go to MediaPicker unchanged; the chosen list of paths is handed
		// whole to ToVideoActivity.
		MediaPicker.pickMultipleWithLimit(this, 50, 2,object : MediaPicker.OnMultiSelectCallback {
			override fun onSelected(list: ArrayList<String>) {
				ToVideoActivity.start(this@MainActivity,list)
			}
		})
	}
	
	private fun showMirrorVideoPicker() {
		MediaPicker.pickSingle(this,  object : MediaPicker.OnSingleSelectCallback {
			override fun onSelected(s: String) {
				MirrorActivity.start(this@MainActivity, s)
			}
		})
	}
	
	private fun showRotateVideoPicker() {
		MediaPicker.pickSingle(this, object : MediaPicker.OnSingleSelectCallback {
			override fun onSelected(s: String) {
				RotateActivity.start(this@MainActivity,s)
			}
		})
	}

	private fun showInvertedVideoPicker() {
		MediaPicker.pickSingle(this, object : MediaPicker.OnSingleSelectCallback {
			override fun onSelected(s: String) {
				InvertedActivity.start(this@MainActivity, s)
			}
		})
	}

	private fun showSlowFastVideoPicker() {
		MediaPicker.pickSingle(this,  object : MediaPicker.OnSingleSelectCallback {
			override fun onSelected(s: String) {
				SlowFastActivity.start(this@MainActivity,s)
			}
		})
	}
	
	private fun showToGifVideoPicker() {
		MediaPicker.pickSingle(this,  object : MediaPicker.OnSingleSelectCallback {
			override fun onSelected(s: String) {
				ToGifActivity.start(this@MainActivity,s)
			}
		})
	}
	
	private fun showExtractionAudioVideoPicker() {
		MediaPicker.pickSingle(this,  object : MediaPicker.OnSingleSelectCallback {
			override fun onSelected(s: String) {
				// Unlike the other tool screens, the audio extraction screen is opened through its
				// launch method rather than start.
				ExtractionAudioActivity.launch(this@MainActivity, s)
			}
		})
	}
}
