package com.solvivel.strawberry.video.view

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.widget.Button
import com.solvivel.strawberry.video.R

/**
 * The consent prompt shown until the user has agreed once; the agreement is remembered.
 */
object PrivacyDialog {
	interface OnClickBottomListener {
		fun onPositiveClick()

		fun onNegtiveClick()
	}

	/** Shows the prompt and returns true, or returns false and shows nothing once it was accepted. */
	fun showPrivacy(activity: Activity, listener: OnClickBottomListener): Boolean {
		val prefs = activity.getSharedPreferences("privacy", Context.MODE_PRIVATE)
		// Only agreeing stores the flag, so after a refusal the prompt shows again next time.
		if (prefs.getBoolean("agreed", false)) {
			return false
		}
		val dialog = Dialog(activity)
		dialog.setContentView(R.layout.dialog_privacy)
		// Back and outside taps can't close it, so the user has to pick a button.
		dialog.setCancelable(false)
		dialog.findViewById<Button>(R.id.btn_agree).setOnClickListener {
			// apply() writes in the background; the flag can be read back at once from the same
			// prefs.
			prefs.edit().putBoolean("agreed", true).apply()
			dialog.dismiss()
			listener.onPositiveClick()
		}
		dialog.findViewById<Button>(R.id.btn_disagree).setOnClickListener {
			dialog.dismiss()
			listener.onNegtiveClick()
		}
		dialog.show()
		return true
	}
}
