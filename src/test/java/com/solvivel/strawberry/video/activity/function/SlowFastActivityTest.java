/*
 * Checks the speed screen. A RangeSeekBar value chooses the speed, and the middle value 50 leaves
 * the video unchanged, so nothing is saved and a toast says so. Other values save a clip whose
 * length changes with the speed.
 */
package com.solvivel.strawberry.video.activity.function;

import static org.junit.Assert.*;

import android.widget.SeekBar;
import android.widget.VideoView;

import com.jaygoo.widget.RangeSeekBar;
import com.solvivel.strawberry.video.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SlowFastActivityTest {
	@Test
	public void savesAtTheChosenSpeedOnlyWhenChanged() throws Exception {
		Screens.grantStorage();
		String in = Media.make("in.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:duration=2", "-f", "lavfi", "-i",
			"sine=duration=2", "-shortest", "-pix_fmt", "yuv420p");
		assertNull(save(in, 50));
		assertEquals("未修改，无需保存！", ShadowToast.getTextOfLatestToast());
		// At 67 the 2 s clip becomes 4 s, which is half speed. At 0 it becomes 0.5 s, which is
		// four times faster.
		assertEquals(4.0, Media.duration(save(in, 67)), 0.2);
		assertEquals(0.5, Media.duration(save(in, 0)), 0.1);
		String bare = Media.make("in", "-f", "lavfi", "-i", "testsrc=size=32x32:duration=1", "-pix_fmt", "yuv420p", "-f", "mp4");
		// A source path with no extension must still give an output ending in .mp4.
		assertTrue(new File(save(bare, 0)).getName().matches("video_.*\\.mp4"));
	}

	@Test
	public void aPauseKeepsItsPlace() throws Exception {
		String in = Media.make("in.mp4", "-f", "lavfi", "-i", "testsrc=size=32x32:duration=3");
		SlowFastActivity speed = Screens.pick(R.id.btn_slow_fast, in);
		Screens.playAndPause(speed, in, 1500);
		// playAndPause stops at 1500 ms, and both the seek bar and the video view must stay there.
		assertEquals(1500, ((SeekBar) speed.findViewById(R.id.seek_bar)).getProgress());
		assertEquals(1500, ((VideoView) speed.findViewById(R.id.video_view)).getCurrentPosition());
	}

	/**
	 * Returns the saved file's path, or null when no file was written.
	 */
	private static String save(String in, float progress) {
		SlowFastActivity speed = Screens.pick(R.id.btn_slow_fast, in);
		((RangeSeekBar) speed.findViewById(R.id.range_seek_bar)).setProgress(progress);
		return Screens.saveInto(speed, App.Companion.getContext().getVideoDir());
	}
}
