/*
 * Shows one of three bundled HTML documents in a WebView, chosen by the integer "type" extra that
 * launch puts in the intent. After each page finishes loading, JavaScript calls fill in the
 * company name, the app name and a contact value on the page.
 */
package com.solvivel.strawberry.video.activity

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import com.solvivel.strawberry.video.R
import com.solvivel.strawberry.video.base.BaseActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import org.jetbrains.anko.startActivity

class PrivacyActivity : BaseActivity() {
	override fun getLayoutId() = R.layout.activity_privacy

	companion object {
		@JvmStatic
		fun launch(context: Context?, type: Int) {
			if (context == null) {
				return
			}
			context.startActivity<PrivacyActivity>("type" to type)
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	override fun initView() {
		findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftBackImageButton().setOnClickListener { finish() }
		val type = intent.getIntExtra("type", 0)
		val webView = findViewById<WebView>(R.id.webView)
		// JavaScript must be enabled for the evaluateJavascript calls to run the page's own
		// functions.
		webView.settings.setJavaScriptEnabled(true)
		// The client is attached before loadUrl, so the first page load already triggers
		// onPageFinished.
		findViewById<WebView>(R.id.webView).setWebViewClient(object : WebViewClient() {
			override fun onPageFinished(view: WebView, url: String) {
				super.onPageFinished(view, url)
				findViewById<WebView>(R.id.webView).evaluateJavascript(
					"setCompany('${getString(R.string.companyname)}')"
				) {}
				findViewById<WebView>(R.id.webView).evaluateJavascript(
					"textModify('${getString(R.string.app_name)}')"
				) {}
				findViewById<WebView>(R.id.webView).evaluateJavascript(
					"setQQ('feedback@mail.example')"
				) {}
			}
		})
		// A missing extra reads as 0, the privacy policy; any value other than 0 or 2, such as 1,
		// shows the user agreement.
		when (type) {
			0 -> {
				findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("隐私政策")
				findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/privacy_policy.html")
			}
			2 -> {
				findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("购买须知")
				findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/vip.html")
			}
			else -> {
				findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("用户协议")
				findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/user_agreement.html")
			}
		}
	}
}
