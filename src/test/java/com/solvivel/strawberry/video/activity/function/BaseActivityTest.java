/*
 * Covers save behaviour shared by the tool screens, with RotateActivity as the host. A storage
 * refusal must end in a toast and leave no saved file. A corrupt source must make the save report
 * failure, show a toast and close its loading tip dialog.
 */
package com.solvivel.strawberry.video.activity.function;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.solvivel.strawberry.video.*;

import java.nio.file.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	/**
	 * Holds the path of the clip made by rotate(), so a test can overwrite that file after the
	 * screen has read it.
	 */
	private static String video;

	private static RotateActivity rotate() throws Exception {
		video = Media.make("in.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:duration=1", "-pix_fmt", "yuv420p");
		return Robolectric.buildActivity(RotateActivity.class, new Intent().putExtra("videoPath", video)).setup().get();
	}

	@Test
	public void refusedStorageSavesNothing() throws Exception {
		RotateActivity tool = rotate();
		tool.findViewById(R.id.top_bar_right_text).performClick();
		// The permission request appears only some time after the top-bar tap, so the refusal can
		// be given only once it exists.
		Screens.waitUntil(() -> shadowOf(tool).getLastRequestedPermission() != null);
		Screens.refuseStorage(tool);
		Screens.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("未授予存储权限，无法保存！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Media.files(App.Companion.getContext().getVideoDir()).length);
	}

	@Test
	public void anFfmpegFailureIsTold() throws Exception {
		Screens.grantStorage();
		RotateActivity tool = rotate();
		// The file is overwritten after the screen took its path, so processing meets input it
		// cannot read.
		Files.write(Paths.get(video), "garbage".getBytes());
		assertFalse(Screens.save(tool));
		assertEquals("处理失败！", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() instanceof QMUITipDialog);
		// The tip dialog must still be the latest dialog but must no longer be showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
