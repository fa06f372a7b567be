package com.solvivel.strawberry.video.activity.function;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.widget.SeekBar;

import com.solvivel.strawberry.video.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MirrorActivityTest {
	@Test
	public void savesTheVideoMirrored() throws Exception {
		Screens.grantStorage();
		String in = Media.make("in.mp4", "-f", "lavfi", "-i", "color=c=red:size=160x240:duration=2", "-f", "lavfi", "-i",
			"color=c=blue:size=160x240:duration=2", "-filter_complex", "hstack", "-pix_fmt", "yuv420p");
		MirrorActivity mirror = Screens.pick(R.id.btn_mirror, in);
		TextureView view = mirror.findViewById(R.id.texture_view);
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2000, ((SeekBar) mirror.findViewById(R.id.seek_bar)).getMax());

		assertTrue(Screens.save(mirror));
		File[] saved = Media.files(App.Companion.getContext().getVideoDir());
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("video_.*\\.mp4"));
		int left = Media.pixel(saved[0].getPath(), 10, 120);
		assertTrue((left & 0xff) > 200 && left >> 16 < 60);
	}

	@Test
	public void playBeforeThePlayerExistsFails() throws Exception {
		String in = Media.make("in.mp4", "-f", "lavfi", "-i", "color=size=32x32:duration=1");
		Screens.pick(R.id.btn_mirror, in).findViewById(R.id.playButton).performClick();
		assertEquals("加载视频失败！", ShadowToast.getTextOfLatestToast());
	}
}
