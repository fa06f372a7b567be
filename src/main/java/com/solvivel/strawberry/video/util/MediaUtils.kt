package com.solvivel.strawberry.video.util

import android.content.Context
import android.media.MediaScannerConnection
import java.util.Locale

object MediaUtils {
	/** Milliseconds as mm:ss. */
	fun formatTime(ms: Long): String = String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60)

	/**
	 * Minutes do not wrap at the hour: 125000 ms gives "02:05", 6000000 ms gives "100:00".
	 */
	fun formatTime(ms: Int) = formatTime(ms.toLong())

	/** Tells the media store about a new file, so that gallery and player apps find it. */
	fun scanFile(context: Context, path: String) {
		// Passing no mime types leaves the scanner to infer the type from the file.
		MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
	}

	/**
	 * Only scans; the file stays where it is.
	 */
	fun saveVideoToGallery(context: Context, path: String) = scanFile(context, path)
}
