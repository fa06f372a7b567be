/*
 * Each of the three pick functions goes through open. open sets up PictureSelector's gallery for
 * videos or images with the given bounds, then turns the picked LocalMedia into file paths before
 * calling back. Thumbnails come from ThumbnailEngine, which decodes each file whole into its
 * ImageView. A cancelled pick calls no callback.
 */
package com.solvivel.strawberry.video.util

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

/**
 * Picks videos or images in PictureSelector's gallery and hands on their file paths.
 */
object MediaPicker {
	interface OnSingleSelectCallback {
		fun onSelected(s: String)
	}

	interface OnMultiSelectCallback {
		fun onSelected(list: ArrayList<String>)
	}

	/**
	 * With max and min both 1, the gallery runs in single mode, so the callback gets the only
	 * path, it[0].
	 */
	fun pickSingle(activity: Activity, callback: OnSingleSelectCallback) =
		open(activity, PictureMimeType.ofVideo(), 1, 1) { callback.onSelected(it[0]) }

	/** Exactly count videos. */
	fun pickMultiple(activity: Activity, count: Int, callback: OnMultiSelectCallback) =
		open(activity, PictureMimeType.ofVideo(), count, count) { callback.onSelected(it) }

	/** From min to max images. */
	fun pickMultipleWithLimit(activity: Activity, max: Int, min: Int, callback: OnMultiSelectCallback) =
		open(activity, PictureMimeType.ofImage(), max, min) { callback.onSelected(it) }

	/**
	 * max == 1 selects SINGLE mode and any other value MULTIPLE. The same bounds go to both the
	 * image limits and the video limits, so they hold whichever kind of media is opened:
	 * pickMultiple(activity, 3, …) allows only exactly three videos.
	 */
	private fun open(activity: Activity, mimeType: Int, max: Int, min: Int, onPicked: (ArrayList<String>) -> Unit) {
		PictureSelector.create(activity)
			.openGallery(mimeType)
			.imageEngine(ThumbnailEngine)
			.selectionMode(if (max == 1) PictureConfig.SINGLE else PictureConfig.MULTIPLE)
			.maxSelectNum(max)
			.minSelectNum(min)
			.maxVideoSelectNum(max)
			.minVideoSelectNum(min)
			.forResult(object : OnResultCallbackListener<LocalMedia> {
				override fun onResult(result: List<LocalMedia>) {
					// realPath is used when present and path otherwise; the order follows the
					// selector's result list.
					onPicked(result.mapTo(ArrayList()) { it.realPath ?: it.path })
				}

				override fun onCancel() {}
			})
	}

	/** The gallery's thumbnails, decoded from the files. */
	private object ThumbnailEngine : ImageEngine {
		override fun loadImage(context: Context, url: String, imageView: ImageView) {
			// decodeFile returns null for a file it can't decode, which leaves the view without an
			// image.
			imageView.setImageBitmap(BitmapFactory.decodeFile(url))
		}

		/**
		 * The long-image view and the completion callback are not used; every variant ends in the
		 * plain loadImage.
		 */
		override fun loadImage(context: Context, url: String, imageView: ImageView, longImageView: SubsamplingScaleImageView?, callback: OnImageCompleteCallback?) =
			loadImage(context, url, imageView)

		override fun loadFolderImage(context: Context, url: String, imageView: ImageView) = loadImage(context, url, imageView)

		override fun loadGridImage(context: Context, url: String, imageView: ImageView) = loadImage(context, url, imageView)
	}
}
