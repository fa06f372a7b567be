package com.solvivel.strawberry.video.util

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileUtils {
	/** The prefix followed by the current time to the millisecond. */
	fun createFileName(prefix: String): String =
		prefix + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())

	fun formatFileSize(file: File): String {
		val size = file.length().toDouble()
		return when {
			// 1 shl 20 is 1048576: 1572864 bytes gives "1.50MB", 1536 gives "1.50KB", 1023 gives
			// "1023B".
			size >= 1 shl 20 -> String.format(Locale.US, "%.2fMB", size / (1 shl 20))
			size >= 1 shl 10 -> String.format(Locale.US, "%.2fKB", size / (1 shl 10))
			else -> "${size.toLong()}B"
		}
	}

	fun copyFile(from: String, to: String) {
		// Overwrites the target. Throws if the source doesn't exist.
		File(from).copyTo(File(to), true)
	}

	/** Deletes what the folder holds and keeps the folder. */
	fun clearDirectory(dir: String) {
		// Subfolders are deleted with their contents. A missing folder leaves nothing to do.
		File(dir).listFiles()?.forEach { it.deleteRecursively() }
	}

	fun deleteFile(path: String) {
		File(path).delete()
	}
}
