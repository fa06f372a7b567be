package com.solvivel.strawberry.video.activity.function

import android.media.MediaMetadataRetriever

class Jni {
	companion object {
		/** The video's duration in milliseconds, 0 when the file doesn't give one. */
		fun getDuration(path: String): Long = MediaMetadataRetriever().run {
			// A duration string that is not numeric makes toLong throw.
			setDataSource(path)
			(extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0).also { release() }
		}
	}
}
