/*
 * Shows a static About screen: a titled top bar whose back button runs the normal back handling,
 * and a version label set to a fixed string rather than read from the package.
 */
package com.solvivel.strawberry.video.activity

import android.annotation.SuppressLint
import android.widget.TextView
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.base.BaseActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout

class AboutUsActivity : BaseActivity() {
	override fun getLayoutId() = R.layout.activity_about_us
	
	@SuppressLint("SetTextI18n")
	override fun initView() {
		findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("关于我们")
		findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftBackImageButton().setOnClickListener { onBackPressed() }
		findViewById<TextView>(R.id.tv_app_version).run {
			text = "V1.0"
		}
	}
}
