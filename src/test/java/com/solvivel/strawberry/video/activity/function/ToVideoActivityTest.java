/*
 * Robolectric tests of the images-to-video tool, both run through convert. One test feeds three
 * generated red JPEGs and expects a video of about three seconds, whose button then starts the
 * picture library's video player with that path. The other test feeds a text file named .jpg and
 * expects the failure title.
 */
package com.solvivel.strawberry.video.activity.function;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.solvivel.strawberry.video.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToVideoActivityTest {
	/** Picks the files, waits for the result and checks that the frame folder was emptied. */
	private static ToVideoActivity convert(String... paths) {
		Screens.grantStorage();
		ToVideoActivity tool = Screens.pick(R.id.btn_to_video, paths);
		TextView title = tool.findViewById(R.id.empty_view_title);
		// The success and failure titles both begin with 图片转视频, so this wait ends on either
		// outcome, and each caller then checks which one it got.
		Screens.waitUntil(() -> title.getText().toString().startsWith("图片转视频"));
		assertEquals(0, Media.files(App.Companion.getContext().getImageDir()).length);
		return tool;
	}

	@Test
	public void threeImagesGiveAThreeSecondVideoThatPlays() throws Exception {
		File dir = Files.createTempDirectory("img").toFile();
		String[] in = new String[3];
		for (int i = 0; i < 3; i++) {
			in[i] = new File(dir, i + ".jpg").getPath();
			// Each run writes one 320x240 red frame to its path, and waitFor makes sure every file
			// exists before convert picks it.
			new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=red:size=320x240", "-frames:v", "1", in[i])
				.inheritIO().start().waitFor();
		}
		ToVideoActivity tool = convert(in);
		TextView title = tool.findViewById(R.id.empty_view_title);
		assertTrue(title.getText().toString().startsWith("图片转视频成功"));
		File[] out = Media.files(App.Companion.getContext().getVideoDir());
		assertEquals(1, out.length);
		// Three single-frame images should give 3.0 seconds, and the delta accepts anything from
		// 2.8 to 3.2.
		assertEquals(3.0, Media.duration(out[0].getPath()), 0.2);

		Screens.letTimePass();
		tool.findViewById(R.id.empty_view_button).performClick();
		Intent play = shadowOf(tool).getNextStartedActivity();
		assertEquals("com.luck.picture.lib.PictureVideoPlayActivity", play.getComponent().getClassName());
		assertEquals(out[0].getPath(), play.getStringExtra("videoPath"));
	}

	@Test
	public void fileThatIsNoImageFails() throws Exception {
		File bad = new File(Files.createTempDirectory("img").toFile(), "bad.jpg");
		Files.writeString(bad.toPath(), "not an image");
		ToVideoActivity tool = convert(bad.getPath());
		assertEquals("图片转视频失败！", ((TextView) tool.findViewById(R.id.empty_view_title)).getText().toString());
	}
}
