/*
 * Tests the mirror screen, which plays through a TextureView and creates its MediaPlayer only once
 * a surface is available. open drives that step by calling the surface listener by hand and idling
 * the main looper around it. The tests cover a mirrored save, the output extension, pausing, a
 * surface made again after leaving, and play pressed before any player exists.
 */
package com.solvivel.strawberry.video.activity.function;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.widget.SeekBar;

import com.solvivel.strawberry.video.*;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MirrorActivityTest {
	@Test
	public void savesTheVideoMirrored() throws Exception {
		Screens.grantStorage();
		// hstack puts red on the left half and blue on the right, 320x240 in all.
		String in = Media.make("in.mp4", "-f", "lavfi", "-i", "color=c=red:size=160x240:duration=2", "-f", "lavfi", "-i",
			"color=c=blue:size=160x240:duration=2", "-filter_complex", "hstack", "-pix_fmt", "yuv420p");
		MirrorActivity mirror = open(in);
		// The seek bar's maximum is the length in milliseconds, 2000 for this 2 s clip.
		assertEquals(2000, ((SeekBar) mirror.findViewById(R.id.seek_bar)).getMax());

		assertTrue(Screens.save(mirror));
		File[] saved = Media.files(App.Companion.getContext().getVideoDir());
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("video_.*\\.mp4"));
		int left = Media.pixel(saved[0].getPath(), 10, 120);
		// After mirroring, x=10 must be blue: a high low byte and a low top byte in the RGB int.
		assertTrue((left & 0xff) > 200 && left >> 16 < 60);
	}

	private static MirrorActivity open(String in) {
		MirrorActivity mirror = Screens.pick(R.id.btn_mirror, in);
		// Idling first lets posted setup work run before the surface callback.
		shadowOf(Looper.getMainLooper()).idle();
		((TextureView) mirror.findViewById(R.id.texture_view)).getSurfaceTextureListener()
			.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
		// Idling again lets work posted by the callback complete before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return mirror;
	}

	@Test
	public void aSourceWithoutExtensionSavesAnMp4() throws Exception {
		Screens.grantStorage();
		String in = Media.make("in", "-f", "lavfi", "-i", "color=size=32x32:duration=1", "-pix_fmt", "yuv420p", "-f", "mp4");
		String out = Screens.saveInto(open(in), App.Companion.getContext().getVideoDir());
		assertTrue(new File(out).getName().matches("video_.*\\.mp4"));
	}

	@Test
	public void aPauseKeepsItsPlace() throws Exception {
		MirrorActivity mirror = open(Media.make("in.mp4", "-f", "lavfi", "-i", "color=size=32x32:duration=3"));
		mirror.findViewById(R.id.playButton).performClick();
		// Plays for 1000 ms of looper time, then pauses.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		mirror.findViewById(R.id.playButton).performClick();
		SeekBar bar = mirror.findViewById(R.id.seek_bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Expects 1100 within 100, so after 1000 ms of play and a further 200 ms paused the bar
		// must rest between 1000 and 1200 ms.
		assertEquals(1100, bar.getProgress(), 100);
	}

	/** Leaving the app takes the surface; coming back makes a new one. */
	@Test
	public void aSurfaceMadeAgainReleasesTheOldPlayerAndFitsAsBefore() throws Exception {
		// The host's player knows no picture size: give it the file's, as a device would read it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// A 64x32 picture matches the clip made below.
			ReflectionHelpers.setField(shadow, "videoWidth", 64);
			ReflectionHelpers.setField(shadow, "videoHeight", 32);
		});
		MirrorActivity mirror = open(Media.make("in.mp4", "-f", "lavfi", "-i", "color=size=64x32:duration=1"));
		TextureView view = mirror.findViewById(R.id.texture_view);
		// Mirroring is turned on before the transform is recorded, so the comparison covers the
		// mirrored matrix.
		mirror.findViewById(R.id.mirrorButton).performClick();
		Matrix before = view.getTransform(null);
		MediaPlayer old = ReflectionHelpers.getField(mirror, "mediaPlayer");

		view.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
		// Destroying the surface must release the old player, leaving it in END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
		shadowOf(Looper.getMainLooper()).idle();
		// Matrix.equals compares values, so the new surface must get the same mirrored fit as
		// before.
		assertEquals(before, view.getTransform(null));
	}

	@Test
	public void playBeforeThePlayerExistsFails() throws Exception {
		String in = Media.make("in.mp4", "-f", "lavfi", "-i", "color=size=32x32:duration=1");
		// Without open the surface callback never runs, so no player exists when play is tapped.
		Screens.pick(R.id.btn_mirror, in).findViewById(R.id.playButton).performClick();
		assertEquals("加载视频失败！", ShadowToast.getTextOfLatestToast());
	}
}
