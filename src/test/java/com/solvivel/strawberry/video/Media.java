package com.solvivel.strawberry.video;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Media made by Debian's ffmpeg at test time, told to Robolectric's media shadows as a device would know it. */
public final class Media {
	private Media() {
	}

	/** Runs ffmpeg with the arguments into a new file of that name, in a folder whose name has a dot, as folders under Android/data do. */
	public static String make(String name, String... args) throws IOException {
		// A new folder for each call, so runs don't see each other's files.
		String path = new File(Files.createTempDirectory("com.example.media").toFile(), name).getPath();
		// -y lets ffmpeg overwrite; the output path goes last, after the caller's arguments.
		List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
		command.addAll(Arrays.asList(args));
		command.add(path);
		run(command);
		register(path);
		return path;
	}

	/** Duration, size and rotation, as MediaPlayer and MediaMetadataRetriever would read them. */
	public static void register(String path) throws IOException {
		// Seconds to whole milliseconds: 2.5004 s gives 2500 ms.
		int ms = (int) Math.round(duration(path) * 1000);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, String.valueOf(ms));
		String size = probe(path, "-select_streams", "v:0", "-show_entries", "stream=width,height");
		// The size is empty for audio-only files, which get only a duration.
		if (!size.isEmpty()) {
			ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_WIDTH, size.split(",")[0]);
			ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, size.split(",")[1]);
			ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_ROTATION, "0");
		}
	}

	public static double duration(String path) throws IOException {
		return Double.parseDouble(probe(path, "-show_entries", "format=duration"));
	}

	/** Width and height of the first video stream, as "w,h". */
	public static String size(String path) throws IOException {
		return probe(path, "-select_streams", "v:0", "-show_entries", "stream=width,height");
	}

	/** One pixel of the first frame, as 0xRRGGBB. */
	public static int pixel(String path, int x, int y) throws IOException {
		// Splitting on spaces requires the path to contain none.
		String command = "ffmpeg -v error -i " + path + " -vf crop=1:1:" + x + ":" + y + ":exact=1 -frames:v 1 -f rawvideo -pix_fmt rgb24 -";
		byte[] rgb = run(Arrays.asList(command.split(" ")));
		// The & 0xff undoes Java's signed bytes: FF 80 00 gives 0xFF8000 rather than a negative
		// value.
		return (rgb[0] & 0xff) << 16 | (rgb[1] & 0xff) << 8 | (rgb[2] & 0xff);
	}

	public static String probe(String path, String... args) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
		command.addAll(Arrays.asList(args));
		command.addAll(Arrays.asList("-of", "csv=p=0", path));
		return new String(run(command), StandardCharsets.UTF_8).trim();
	}

	/** The files of an output folder. */
	public static File[] files(String dir) {
		return new File(dir).listFiles();
	}

	private static byte[] run(List<String> command) throws IOException {
		// stderr goes to the test output so ffmpeg errors are visible.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// stdout is read to the end before waiting, so the child can't block on a full pipe.
		byte[] out = process.getInputStream().readAllBytes();
		try {
			if (process.waitFor() != 0) {
				throw new IOException("failed: " + command);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return out;
	}
}
