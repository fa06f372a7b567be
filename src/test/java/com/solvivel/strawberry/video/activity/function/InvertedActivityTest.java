/*
 * Checks the reverse screen. With the video box ticked, the saved clip must begin on the source's
 * last frame and keep an audio stream and the source length, whether or not the audio box is
 * ticked. With neither box ticked nothing is saved. Brightness is compared at the centre pixel
 * (32,32).
 */
package com.solvivel.strawberry.video.activity.function;

import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.solvivel.strawberry.video.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InvertedActivityTest {
	@Test
	public void savedVideoStartsWithTheLastFrame() throws Exception {
		Screens.grantStorage();
		// Luma rises with time (T*70), so the first frame is dark and the last bright, which makes
		// the direction of playback visible.
		String in = Media.make("in.mp4", "-f", "lavfi", "-i", "color=size=64x64:rate=25:duration=3,geq=lum='T*70':cb=128:cr=128",
			"-f", "lavfi", "-i", "sine=duration=3", "-shortest", "-pix_fmt", "yuv420p");
		// -sseof -0.04 seeks one frame (1/25 s) before the end, so this grabs the final frame. The
		// mask & 0xff keeps the pixel's low byte.
		int last = Media.pixel(Media.make("last.mp4", "-sseof", "-0.04", "-i", in, "-frames:v", "1"), 32, 32) & 0xff;
		// The ramp must span more than 150 levels, or the comparison below could not tell the
		// start from the end.
		assertTrue(last - (Media.pixel(in, 32, 32) & 0xff) > 150);
		for (boolean audio : new boolean[] {false, true}) {
			String out = save(in, true, audio);
			assertEquals(last, Media.pixel(out, 32, 32) & 0xff, 8);
			// An audio stream must be present in both passes, with the audio box off and on.
			assertEquals("audio", Media.probe(out, "-select_streams", "a", "-show_entries", "stream=codec_type"));
			assertEquals(3.0, Media.duration(out), 0.2);
		}
	}

	@Test
	public void aPathWithASpaceAndNoExtensionSavesAnMp4() throws Exception {
		Screens.grantStorage();
		// The name holds a space and has no extension, and the mp4 muxer option still makes the
		// file a valid video.
		String in = Media.make("my clip", "-f", "lavfi", "-i", "color=size=32x32:duration=1", "-pix_fmt", "yuv420p", "-f", "mp4");
		assertTrue(new File(save(in, true, false)).getName().matches("video_.*\\.mp4"));
	}

	@Test
	public void aPauseKeepsItsPlace() throws Exception {
		String in = Media.make("in.mp4", "-f", "lavfi", "-i", "color=size=32x32:duration=3");
		InvertedActivity inverted = Screens.pick(R.id.btn_inverted, in);
		Screens.playAndPause(inverted, in, 1500);
		// playAndPause stops at 1500 ms, and both the seek bar and the video view must stay there.
		assertEquals(1500, ((SeekBar) inverted.findViewById(R.id.seek_bar)).getProgress());
		assertEquals(1500, ((VideoView) inverted.findViewById(R.id.video_view)).getCurrentPosition());
	}

	@Test
	public void neitherCheckedSavesNothing() throws Exception {
		Screens.grantStorage();
		String in = Media.make("in.mp4", "-f", "lavfi", "-i", "color=size=32x32:duration=1");
		assertNull(save(in, false, false));
		assertEquals("至少有一个视频或音频倒放！", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Returns the path of the saved file, or null when nothing was saved, which the
	 * neither-checked test relies on.
	 */
	private static String save(String in, boolean video, boolean audio) {
		InvertedActivity inverted = Screens.pick(R.id.btn_inverted, in);
		((CheckBox) inverted.findViewById(R.id.cb_inverted_video)).setChecked(video);
		((CheckBox) inverted.findViewById(R.id.cb_inverted_audio)).setChecked(audio);
		return Screens.saveInto(inverted, App.Companion.getContext().getVideoDir());
	}
}
