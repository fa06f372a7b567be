/*
 * Checks the join screen, which takes a list of video paths. Each clip gets its own video view and
 * slice bar, and saving joins the chosen slices into one video_*.mp4 at the larger input's size. A
 * list that names a missing file closes the screen.
 */
package com.solvivel.strawberry.video.activity.function;

import static org.junit.Assert.*;

import android.content.Intent;

import com.solvivel.strawberry.video.*;
import com.solvivel.strawberry.video.view.VideoSliceSeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JoinerActivityTest {
	/**
	 * The size string is also the file name, so the two inputs get different paths.
	 */
	private static String video(String size) throws Exception {
		return Media.make(size + ".mp4", "-f", "lavfi", "-i", "testsrc=size=" + size + ":duration=3", "-pix_fmt", "yuv420p");
	}

	@Test
	public void joinsBothSlicesAtTheTallerSizeOnlyOnSave() throws Exception {
		Screens.grantStorage();
		String[] in = {video("320x240"), video("640x480")};
		JoinerActivity joiner = Screens.pick(R.id.btn_joiner, in);
		// No dialog may appear before the save: the join work waits for the save tap.
		assertNull(ShadowDialog.getLatestDialog());
		int[][] ids = {{R.id.video_view1, R.id.video_seek_bar1}, {R.id.video_view2, R.id.video_seek_bar2}};
		for (int i = 0; i < 2; i++) {
			Screens.prepare(joiner.findViewById(ids[i][0]), in[i]);
			VideoSliceSeekBar bar = joiner.findViewById(ids[i][1]);
			// Keeping 1000 to 3000 ms of each 3 s clip gives two 2 s slices, hence the 4 s output
			// checked below.
			bar.setLeftProgress(1000);
			bar.setRightProgress(3000);
		}
		assertTrue(Screens.save(joiner));
		// Only names of the saved form are counted, and exactly one must match.
		File[] out = new File(App.Companion.getContext().getVideoDir()).listFiles((d, n) -> n.matches("video_.*\\.mp4"));
		assertEquals(1, out.length);
		assertEquals("640,480", Media.size(out[0].getPath()));
		assertEquals(4.0, Media.duration(out[0].getPath()), 0.3);
	}

	@Test
	public void pathThatNamesNoFileCloses() throws Exception {
		List<String> paths = List.of(video("320x240"), "/no/such.mp4");
		Intent intent = new Intent().putStringArrayListExtra("videoPaths", new ArrayList<>(paths));
		JoinerActivity joiner = Robolectric.buildActivity(JoinerActivity.class, intent).setup().get();
		assertEquals("视频地址有误！", ShadowToast.getTextOfLatestToast());
		assertTrue(joiner.isFinishing());
	}
}
