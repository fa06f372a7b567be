/*
 * Opens the Mine screen from MainActivity's top-bar image and taps its menu list by adapter
 * position. Position 0 is feedback, 1 is about, and 2 and 3 are the two HTML documents. Each tap
 * must start the matching activity, which Screens.next returns from the next started intent.
 */
package com.solvivel.strawberry.video.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvivel.strawberry.video.R;
import com.solvivel.strawberry.video.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MineActivityTest {
	/**
	 * This works only for positions the RecyclerView has already bound. Otherwise
	 * findViewHolderForAdapterPosition returns null and the click throws. The result type is
	 * inferred at the call site, so the wrong screen fails on assignment.
	 */
	private static <T extends Activity> T open(MineActivity mine, int item) {
		RecyclerView menu = mine.findViewById(R.id.recycler_mine);
		menu.findViewHolderForAdapterPosition(item).itemView.performClick();
		return Screens.next(mine);
	}

	/**
	 * Both documents use PrivacyActivity. The page must load the named asset file, and the end of
	 * that load must run a script that passes the feedback address.
	 */
	private static void page(MineActivity mine, int item, String title, String file) {
		PrivacyActivity page = open(mine, item);
		assertEquals(title, Screens.topBarTitle(page, R.id.top_bar));
		WebView web = page.findViewById(R.id.webView);
		assertEquals("file:///android_asset/" + file, shadowOf(web).getLastLoadedUrl());
		// The shadow WebView fires no page callbacks of its own, so onPageFinished is called by
		// hand with the URL that was loaded.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals("setQQ('feedback@mail.example')", shadowOf(web).getLastEvaluatedJavascript());
	}

	@Test
	public void menuOpensFeedbackAboutAndTheTwoDocuments() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.top_bar_right_image).performClick();
		MineActivity mine = Screens.next(main);

		FeedbackActivity feedback = open(mine, 0);
		feedback.findViewById(R.id.tv_submit).performClick();
		assertEquals("谢谢您的宝贵意见~", ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
		AboutUsActivity about = open(mine, 1);
		assertEquals("V1.0", ((TextView) about.findViewById(R.id.tv_app_version)).getText().toString());
		page(mine, 2, "用户协议", "user_agreement.html");
		page(mine, 3, "隐私政策", "privacy_policy.html");
	}
}
