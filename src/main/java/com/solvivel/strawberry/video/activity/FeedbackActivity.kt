/*
 * Shows a feedback screen whose back button closes it; the submit button only shows a thank-you
 * toast and finishes, without reading or sending anything from the layout.
 */
package com.solvivel.strawberry.video.activity

import android.widget.TextView
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.base.BaseActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import org.jetbrains.anko.longToast

class FeedbackActivity : BaseActivity() {
	override fun getLayoutId()= R.layout.activity_feedback
	override fun initView() {
		findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("给点意见")
		findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftBackImageButton().setOnClickListener { finish() }
		findViewById<TextView>(R.id.tv_submit).setOnClickListener { longToast("谢谢您的宝贵意见~");finish() }
	}
}
