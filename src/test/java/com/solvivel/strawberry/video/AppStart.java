/*
 * Robolectric builds StartActivity and takes the latest dialog as the privacy prompt. The test
 * prints the prompt's texts, taps agree, and then builds and prints the activity that the start
 * screen launched, through Screens.next. walk visits the view tree depth-first. It prints each
 * non-empty TextView's text, or else a view's content description in brackets.
 */
package com.solvivel.strawberry.video;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvivel.strawberry.video.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The README's start command: starts the app, agrees to the prompt and prints what each screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		print("Privacy prompt", prompt);
		// Agreeing has to start an activity; otherwise Screens.next finds no started intent and
		// fails.
		prompt.findViewById(R.id.btn_agree).performClick();
		Activity home = Screens.next(start);
		print(home.getClass().getSimpleName(), home.getWindow().getDecorView());
	}

	private static void print(String screen, View root) {
		System.out.println("== " + screen);
		walk(root);
	}

	private static void walk(View view) {
		// Empty TextViews fall through to the content-description check, and the children of a
		// group are visited either way.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view.getContentDescription() != null) {
			System.out.println("[" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				walk(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
