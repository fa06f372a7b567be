package com.solvivel.strawberry.video.activity

import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.base.BaseActivity
import com.solvivel.strawberry.video.view.PrivacyDialog
import org.jetbrains.anko.startActivity

/**
 * Entry screen; goes on to the home screen once the privacy prompt is accepted or was not shown.
 */
class StartActivity : BaseActivity() {
	override fun getLayoutId() = R.layout.activity_start
	
	override fun initView() {
		val show = PrivacyDialog.showPrivacy(this, object : PrivacyDialog.OnClickBottomListener {
			override fun onPositiveClick() {
				startActivity<MainActivity>()
				finish()
			}
			
			override fun onNegtiveClick() {
				finish()
			}
		})
		// A false result means no dialog appeared, so the screen continues at once instead of
		// waiting for a click.
		if (!show) {
			startActivity<MainActivity>()
			finish()
		}
	}
}
