/*
 * Exercises the cut-and-crop screen, reached through Screens.pick with either btn_cc or btn_crop.
 * The slice bar's two ends choose the time range, and the ratio list chooses the crop. A save
 * writes one video_*.mp4 into the video folder. A path that names no file must close the screen.
 */
package com.solvivel.strawberry.video.activity.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.solvivel.strawberry.video.App;
import com.solvivel.strawberry.video.Media;
import com.solvivel.strawberry.video.R;
import com.solvivel.strawberry.video.Screens;
import com.solvivel.strawberry.video.view.VideoSliceSeekBar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CcActivityTest {
	@Test
	public void savesTheSliceCroppedToTheChosenRatio() throws Exception {
		Screens.grantStorage();
		// A 4 s, 320x240, 25 fps test pattern gives a known length and frame to cut from.
		String video = Media.make("in.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=4", "-pix_fmt", "yuv420p");
		CcActivity cc = Screens.pick(R.id.btn_cc, video);
		Screens.prepare(cc.findViewById(R.id.video_view), video);
		VideoSliceSeekBar bar = cc.findViewById(R.id.video_seek_bar);
		// The ends are in milliseconds: 1000 to 3000 keeps 2 s, which the duration check below
		// expects within 0.2 s.
		bar.setLeftProgress(1000);
		bar.setRightProgress(3000);
		RecyclerView ratios = cc.findViewById(R.id.recycler_croper);
		// Position 1 of the ratio list gives a square crop, as the equal width and height checked
		// below show.
		ratios.findViewHolderForAdapterPosition(1).itemView.performClick();

		assertTrue(Screens.save(cc));
		File[] saved = Media.files(App.Companion.getContext().getVideoDir());
		assertEquals(1, saved.length);
		String out = saved[0].getPath();
		assertTrue(saved[0].getName().matches("video_.*\\.mp4"));
		assertEquals(2.0, Media.duration(out), 0.2);
		String[] size = Media.size(out).split(",");
		assertEquals(size[0], size[1]);
	}

	@Test
	public void aSourceWithoutExtensionSavesAnMp4() throws Exception {
		Screens.grantStorage();
		// The name "in" with an explicit mp4 muxer gives a valid video whose path has no
		// extension. The output must still end in .mp4.
		String video = Media.make("in", "-f", "lavfi", "-i", "testsrc=size=320x240:duration=1", "-pix_fmt", "yuv420p", "-f", "mp4");
		String out = Screens.saveInto(Screens.pick(R.id.btn_cc, video), App.Companion.getContext().getVideoDir());
		assertTrue(new File(out).getName().matches("video_.*\\.mp4"));
	}

	@Test
	public void cropButtonOpensTheSameScreen() throws Exception {
		String video = Media.make("in.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:duration=1");
		CcActivity cc = Screens.pick(R.id.btn_crop, video);
		// Both buttons must open CcActivity holding the path that was picked.
		assertEquals(video, cc.getVideoPath());
	}

	@Test
	public void pathThatNamesNoFileCloses() {
		// No file exists at this path, so the screen must show a toast and finish during setup.
		Intent intent = new Intent().putExtra("videoPath", "/no/such/video.mp4");
		CcActivity cc = Robolectric.buildActivity(CcActivity.class, intent).setup().get();
		assertEquals("视频地址有误！", ShadowToast.getTextOfLatestToast());
		assertTrue(cc.isFinishing());
	}
}
