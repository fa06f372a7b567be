/*
 * Display-metric helpers: screen width in pixels, and dp converted to pixels.
 */
package base.common.ui.util

import android.content.Context

object ScreenUtil {
	fun getScreenWidth(context: Context) = context.resources.displayMetrics.widthPixels

	/**
	 * Adding 0.5 before truncating rounds the result: 3 dp at density 2.75 is 8.25, plus 0.5 gives
	 * 8.75, so 8.
	 */
	fun dpToPx(context: Context, dp: Int) = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
