// Stand-in for the Anko library's activity starter (not served by any registry).
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent

object AnkoInternals {
	/** Starts the activity with the pairs as extras: Int, String and ArrayList<String> values. */
	@Suppress("UNCHECKED_CAST")
	fun internalStartActivity(context: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
		val intent = Intent(context, activity)
		for ((key, value) in params) {
			// Other values are dropped; Anko takes more types and throws on unknown ones.
			when (value) {
				is Int -> intent.putExtra(key, value)
				is String -> intent.putExtra(key, value)
				is ArrayList<*> -> intent.putStringArrayListExtra(key, value as ArrayList<String>)
			}
		}
		if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		context.startActivity(intent)
	}
}
