/*
 * Checks that the My Work screen lists the files in the app's video and media folders, one tab
 * each. It plants empty files and counts the items in each tab's RecyclerView. The files are
 * created before the screen opens, so they are present for the first listing.
 */
package com.solvivel.strawberry.video.activity;

import static org.junit.Assert.*;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solvivel.strawberry.video.App;
import com.solvivel.strawberry.video.R;
import com.solvivel.strawberry.video.Screens;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyWorkActivityTest {
	/**
	 * Only the name matters to the listing, so the files stay empty. createNewFile leaves a file
	 * that already exists untouched.
	 */
	private static void add(String dir, String name) throws Exception {
		new File(dir, name).createNewFile();
	}

	private static MyWorkActivity open() throws Exception {
		App app = App.Companion.getContext();
		add(app.getVideoDir(), "video_1.mp4");
		add(app.getVideoDir(), "video_2.mp4");
		add(app.getMediaDir(), "audio_1.mp3");
		MineActivity mine = Robolectric.setupActivity(MineActivity.class);
		mine.findViewById(R.id.btn_my_work).performClick();
		return Screens.next(mine);
	}

	/** Items listed by the video tab (0) or the audio tab (1). */
	private static int count(MyWorkActivity work, int tab) {
		ViewPager pager = work.findViewById(R.id.vp_my_work);
		Fragment list = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
		// The fragment's root view is cast to RecyclerView, so each tab's view must be the list
		// itself.
		return ((RecyclerView) list.getView()).getAdapter().getItemCount();
	}

	@Test
	public void tabsListTheSavedWorksAndTheButtonReloadsTheShownOne() throws Exception {
		Screens.grantStorage();
		MyWorkActivity work = open();
		assertEquals(2, count(work, 0));
		assertEquals(1, count(work, 1));
		// Two more files are added after the first listing. After the tap only the video count
		// grows, from 2 to 3, so the button reloads the tab in view (tab 0) and leaves the audio
		// tab at 1.
		add(App.Companion.getContext().getVideoDir(), "video_3.mp4");
		add(App.Companion.getContext().getMediaDir(), "audio_2.mp3");
		work.findViewById(R.id.top_bar_right_image).performClick();
		assertEquals(3, count(work, 0));
		assertEquals(1, count(work, 1));
	}

	@Test
	public void refusedStorageListsNothing() throws Exception {
		MyWorkActivity work = open();
		// The refusal comes after the screen opened, and both tabs must then report 0 items
		// although three files exist.
		Screens.refuseStorage(work);
		assertEquals(0, count(work, 0));
		assertEquals(0, count(work, 1));
	}
}
