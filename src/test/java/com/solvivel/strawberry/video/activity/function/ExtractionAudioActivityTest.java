/*
 * Tests audio extraction. A screen opened with a video either writes one audio_*.mp3 into the
 * media folder and shows it with a play/pause button, or reports failure in its empty view with a
 * retry button. The end of the work is marked by the empty view leaving its loading state, which
 * done waits for. If storage is refused, the screen offers a trip to the app settings. Returning
 * from there with the grant starts extraction while a dialog holds back navigation. The shadowed
 * MediaPlayer takes its duration from the real extracted file.
 */
package com.solvivel.strawberry.video.activity.function;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.*;

import com.hjq.permissions.XXPermissions;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.solvivel.strawberry.video.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExtractionAudioActivityTest {
	@Before
	public void setUp() {
		// The player opens the mp3 named at run time: the one file of the audio folder.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			try {
				// The duration in seconds becomes whole milliseconds. out() reads the first file,
				// so the player must not ask before a file exists.
				return new ShadowMediaPlayer.MediaInfo((int) (Media.duration(out().getPath()) * 1000), 0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	private static File out() {
		// Returns the first entry of the folder, so the tests keep it to a single file.
		return Media.files(App.Companion.getContext().getMediaDir())[0];
	}

	private static ExtractionAudioActivity open(String... sound) throws Exception {
		// The four strings are spliced in after the test pattern, either as a second sine input or
		// as output options. Every caller must pass exactly four, or the indexing throws. Passing
		// "-r 25 -t 3" gives a clip with no sound.
		String video = Media.make("in.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:duration=3", sound[0], sound[1], sound[2], sound[3]);
		return Screens.pick(R.id.btn_extraction_audio, video);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String done(Activity a) {
		// Waits for the loading state to end, not for a title, because a title is set on both
		// success and failure.
		Screens.waitUntil(() -> !((QMUIEmptyView) a.findViewById(R.id.empty_view)).isLoading());
		return text(a, R.id.empty_view_title);
	}

	@Test
	public void extractsTheSoundAndPlaysIt() throws Exception {
		Screens.grantStorage();
		ExtractionAudioActivity a = open("-f", "lavfi", "-i", "sine=duration=3");
		assertEquals("提取成功~", done(a));
		assertEquals(1, Media.files(App.Companion.getContext().getMediaDir()).length);
		assertTrue(out().getName().matches("audio_.*\\.mp3"));
		assertEquals("audio", Media.probe(out().getPath(), "-show_entries", "stream=codec_type"));
		assertEquals(3.0, Media.duration(out().getPath()), 0.2);
		assertTrue(a.findViewById(R.id.ll_audio).isShown());
		assertEquals(out().getName(), text(a, R.id.tv_audio_name));
		// The description is mm:ss, then spaces, then the size in KB with two decimals. For this 3
		// s file that is 00:03 followed by a size such as 47.05KB.
		assertTrue(text(a, R.id.tv_audio_des).matches("00:03 +\\d+\\.\\d\\dKB"));
		ImageButton play = a.findViewById(R.id.ib_play);
		play.performClick();
		// Each tap swaps the button's icon between the pause and play resources.
		assertEquals(R.mipmap.ic_audio_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertEquals(R.mipmap.ic_audio_play, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void leavingReleasesThePlayer() throws Exception {
		Screens.grantStorage();
		String video = Media.make("in.mp4", "-f", "lavfi", "-i", "sine=duration=2");
		ActivityController<ExtractionAudioActivity> screen =
			Robolectric.buildActivity(ExtractionAudioActivity.class, new Intent().putExtra("path", video)).setup();
		assertEquals("提取成功~", done(screen.get()));
		screen.get().findViewById(R.id.ib_play).performClick();
		// Reads the field named player by reflection, so its state can be checked after the screen
		// is torn down.
		MediaPlayer player = ReflectionHelpers.getField(screen.get(), "player");
		screen.pause().stop().destroy();
		// END is the state after release(), so destroying the screen must release the player it
		// created.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void aVideoWithoutSoundFails() throws Exception {
		Screens.grantStorage();
		ExtractionAudioActivity a = open("-r", "25", "-t", "3");
		assertEquals("提取失败了！", done(a));
		assertEquals("重试", text(a, R.id.empty_view_button));
	}

	@Test
	public void refusedStorageLeadsToTheSettingsAndExtractsOnReturn() throws Exception {
		ExtractionAudioActivity a = open("-f", "lavfi", "-i", "sine=duration=3");
		Screens.refuseStorage(a);
		assertEquals("未授予相关权限，无法提取", text(a, R.id.empty_view_title));
		assertEquals("去授权", text(a, R.id.empty_view_button));
		a.findViewById(R.id.empty_view_button).performClick();
		// Settings is started for a result with the permission library's request code, so the
		// return comes back to this screen.
		ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		assertEquals(XXPermissions.REQUEST_CODE, settings.requestCode);

		Screens.grantStorage();
		// Granting comes before the result is delivered, so the screen finds the permission on
		// return and starts extracting.
		shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
		a.onBackPressed();
		// Back is swallowed while extraction runs, and a dialog asks the user to wait.
		assertFalse(a.isFinishing());
		ViewGroup message = ShadowDialog.getLatestDialog().findViewById(R.id.qmui_dialog_content_id);
		assertEquals("正在提取中，请稍后！", ((TextView) message.getChildAt(0)).getText().toString());
		assertEquals("提取成功~", done(a));
	}

	@Test
	public void aPathWithASpaceCloses() throws Exception {
		// The temporary file's name holds a space, and the screen must reject that path with a
		// toast and finish, although the file exists.
		File spaced = Files.createTempFile("a b", ".mp4").toFile();
		ExtractionAudioActivity a = Screens.pick(R.id.btn_extraction_audio, spaced.getPath());
		assertEquals("视频有误或不存在！", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
