/*
 * Checks that each tap of the rotate button turns the saved video a quarter turn clockwise. The
 * source is a blue clip with a red 40x40 box in its top-left corner, and the box's new corner
 * shows the direction of the turn.
 */
package com.solvivel.strawberry.video.activity.function;

import static org.junit.Assert.*;

import com.solvivel.strawberry.video.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RotateActivityTest {
	@Test
	public void eachTapTurnsTheSavedVideoAQuarterClockwise() throws Exception {
		Screens.grantStorage();
		String in = Media.make("in.mp4", "-f", "lavfi", "-i", "color=c=blue:size=320x240:duration=1", "-vf",
			"drawbox=w=40:h=40:color=red:t=fill", "-pix_fmt", "yuv420p");
		// One tap turns 320x240 into 240x320 and moves the box from top-left to top-right, sampled
		// at (230,10).
		String quarter = save(in, 1);
		assertEquals("240,320", Media.size(quarter));
		assertTrue(red(Media.pixel(quarter, 230, 10)));

		// Two taps bring the size back to 320x240 and the box to bottom-right, and top-left is no
		// longer red.
		String half = save(in, 2);
		assertEquals("320,240", Media.size(half));
		assertTrue(red(Media.pixel(half, 310, 230)));
		assertFalse(red(Media.pixel(half, 10, 10)));
	}

	private static boolean red(int rgb) {
		// A pixel counts as red when its top byte is over 200 and its low byte is under 60.
		return rgb >> 16 > 200 && (rgb & 0xff) < 60;
	}

	/**
	 * Each call opens a new screen, so taps never carry over from one save to the next.
	 */
	private static String save(String in, int taps) {
		RotateActivity rotate = Screens.pick(R.id.btn_rotate, in);
		while (taps-- > 0) rotate.findViewById(R.id.rotateButton).performClick();
		String saved = Screens.saveInto(rotate, App.Companion.getContext().getVideoDir());
		assertNotNull(saved);
		assertTrue(new File(saved).getName().matches("video_.*\\.mp4"));
		return saved;
	}
}
