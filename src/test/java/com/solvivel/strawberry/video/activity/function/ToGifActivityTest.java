/*
 * Robolectric test of the GIF tool: a generated four-second clip is sliced from its first to its
 * third second and saved, and the single GIF that results is checked for its name, width and frame
 * count.
 */
package com.solvivel.strawberry.video.activity.function;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.solvivel.strawberry.video.*;
import com.solvivel.strawberry.video.view.VideoSliceSeekBar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToGifActivityTest {
	@Test
	public void savesTheSliceAsATenFramesPerSecondGif() throws Exception {
		Screens.grantStorage();
		String video = Media.make("my clip.mp4", "-f", "lavfi", "-i", "testsrc=size=640x480:duration=4", "-pix_fmt", "yuv420p");
		ToGifActivity tool = Screens.pick(R.id.btn_to_gif, video);
		Screens.prepare(tool.findViewById(R.id.video_view), video);
		VideoSliceSeekBar bar = tool.findViewById(R.id.video_seek_bar);
		// The bar works in milliseconds, as the label check below shows: 3000 - 1000 = 2000 ms
		// reads as 2秒.
		bar.setLeftProgress(1000);
		bar.setRightProgress(3000);
		assertEquals("裁剪时长：2秒", ((TextView) tool.findViewById(R.id.tv_video_cutter_time)).getText().toString());

		assertTrue(Screens.save(tool));
		File[] out = Media.files(App.Companion.getContext().getGifDir());
		assertEquals(1, out.length);
		String gif = out[0].getPath();
		assertTrue(out[0].getName().matches("img_.*\\.gif"));
		// The first comma-separated field is the width, so the 640-pixel source is expected at
		// 320.
		assertEquals("320", Media.size(gif).split(",")[0]);
		// 20 frames come from the 2-second slice at the 10 frames per second that the test name
		// asks for.
		assertEquals("20", Media.probe(gif, "-count_frames", "-show_entries", "stream=nb_read_frames"));
	}
}
