package com.solvivel.strawberry.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.solvivel.strawberry.video.activity.MainActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reads and drives the screens as a user would. */
public final class Screens {
	public static final int[] TOOL_BUTTONS = {R.id.btn_cc, R.id.btn_crop, R.id.btn_joiner, R.id.btn_to_video, R.id.btn_mirror,
		R.id.btn_rotate, R.id.btn_inverted, R.id.btn_slow_fast, R.id.btn_to_gif, R.id.btn_extraction_audio};

	private Screens() {
	}

	public static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Taps the home screen's tool button, answers the gallery with the files and shows the tool. */
	public static <T extends Activity> T pick(int button, String... paths) {
		letTimePass();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.onBtnClick(main.findViewById(button));
		List<LocalMedia> picked = new ArrayList<>();
		for (String path : paths) {
			LocalMedia media = new LocalMedia();
			media.setPath(path);
			// Both fields are set so that realPath ?: path gives the same file either way.
			media.setRealPath(path);
			picked.add(media);
		}
		// The gallery's result callback is held in a static, so the pick is answered without
		// opening the gallery.
		PictureSelectionConfig.listener.onResult(picked);
		return next(main);
	}

	/** PictureSelector ignores a gallery or player opened within 800 ms of the last one: this user is slower. */
	public static void letTimePass() {
		try {
			Field lastOpened = DoubleUtils.class.getDeclaredField("lastClickTime");
			lastOpened.setAccessible(true);
			// Half of MIN_VALUE keeps now - lastClickTime from overflowing while still making the
			// gap huge.
			lastOpened.setLong(null, Long.MIN_VALUE / 2);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** What a VideoView's player tells the screen once the file is ready. */
	public static void prepare(VideoView view, String path) throws IOException {
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(path);
		player.prepare();
		// The shadow VideoView never prepares by itself, so the screen's listener is called by
		// hand.
		shadowOf(view).getOnPreparedListener().onPrepared(player);
	}

	/** Prepares the screen's video, plays it from the given point and pauses it while a progress tick is pending. */
	public static void playAndPause(Activity tool, String path, int from) throws IOException {
		VideoView video = tool.findViewById(R.id.video_view);
		prepare(video, path);
		video.seekTo(from);
		tool.findViewById(R.id.btn_play).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		tool.findViewById(R.id.btn_play).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Taps 处理并保存 and waits until the result is told: true for the saved dialog, false for a toast. */
	public static boolean save(Activity tool) {
		// Clears earlier toasts so that an old one can't end the wait.
		ShadowToast.reset();
		tool.findViewById(R.id.top_bar_right_text).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof QMUIDialog || ShadowToast.getLatestToast() != null);
		return ShadowToast.getLatestToast() == null;
	}

	/** Empties the output folder, then saves: the one file written, or null when the screen told of none. */
	public static String saveInto(Activity tool, String dir) {
		// Only files are deleted; a subfolder with files in it would stay and be counted.
		for (File old : new File(dir).listFiles()) {
			old.delete();
		}
		boolean saved = save(tool);
		File[] files = new File(dir).listFiles();
		// A save writes exactly one file, and a failure writes none.
		assertEquals(saved ? 1 : 0, files.length);
		return saved ? files[0].getPath() : null;
	}

	/** Answers the screen's last permission request with a refusal. */
	public static void refuseStorage(Activity activity) {
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// -1 is PERMISSION_DENIED. There are two entries to match a request of two permissions.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1, -1});
	}

	public static String topBarTitle(Activity activity, int id) {
		return ((QMUITopBarLayout) activity.findViewById(id)).getTitleView().getText().toString();
	}

	/** Builds and shows the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		// The intent is taken off the queue, so each call gives the next started activity; it is
		// null when nothing was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup() runs create through resume, so the screen's views are ready on return.
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds; background work goes on meanwhile. */
	public static void waitUntil(BooleanSupplier condition) {
		// Wall-clock limit of 60 s, because the work runs on real threads.
		long end = System.currentTimeMillis() + 60_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The sleep gives background threads time to move on between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
