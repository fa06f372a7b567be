package com.solvivel.strawberry.video

import android.app.Application
import java.io.File

/**
 * The application; its output folders sit under the app's external files and are made on first use.
 */
class App : Application() {
	/** Saved videos. */
	val videoDir: String get() = folder("video")

	/** Extracted audio. */
	val mediaDir: String get() = folder("audio")

	val gifDir: String get() = folder("gif")

	/** Frames of the images-to-video tool, emptied after each run. */
	val imageDir: String get() = folder("image")

	override fun onCreate() {
		super.onCreate()
		// getContext() throws if it is read before this line runs, because instance is lateinit.
		instance = this
	}

	/**
	 * Each read calls mkdirs, so a folder deleted while the app runs comes back on next use. The
	 * false that mkdirs returns for an existing folder is ignored.
	 */
	private fun folder(name: String) = File(getExternalFilesDir(null), name).apply { mkdirs() }.path

	companion object {
		private lateinit var instance: App

		fun getContext() = instance
	}
}
