/*
 * Drives the launch screen through its consent dialog. Agreeing must finish the launch activity
 * and start MainActivity, whose top bar and tool buttons are then checked. A second launch in the
 * same test must go straight to MainActivity without a new dialog, so the choice is kept across
 * activity instances. Disagreeing must finish the screen and start nothing.
 */
package com.solvivel.strawberry.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.solvivel.strawberry.video.activity.MainActivity;
import com.solvivel.strawberry.video.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void agreeingOpensTheHomeScreenAndIsRemembered() {
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		// The dialog was shown while setupActivity ran the activity through its lifecycle, so it
		// is already the latest one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_agree).performClick();
		assertTrue(start.isFinishing());
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// Building from the captured intent gives MainActivity the same extras the launch screen
		// passed.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals("首页", Screens.topBarTitle(main, R.id.top_bar));
		for (int id : Screens.TOOL_BUTTONS) {
			assertNotNull(main.findViewById(id));
		}

		StartActivity again = Robolectric.setupActivity(StartActivity.class);
		assertTrue(again.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// The first dialog is still the latest, which proves the second launch showed none of its
		// own.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void disagreeingCloses() {
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
		assertTrue(start.isFinishing());
		assertEquals(null, shadowOf(start).getNextStartedActivity());
	}
}
