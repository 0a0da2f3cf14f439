/*
 * Logs the user out on click. It blanks the access, refresh and Firebase tokens, deletes the
 * stored device list, turns off all_trackers_visible and unregisters the Firebase user, then
 * starts MainActivity.
 */
package com.weldalia.mykiauto2.fragments

import android.app.Activity
import android.content.Intent
import android.view.View
import com.weldalia.mykiauto2.activities.MainActivity
import com.weldalia.mykiauto2.util.Preferences
import com.weldalia.mykiauto2.util.Utils

class ExitLogOutClickListener(private val outer: BaseSettingsItemClickListener) : View.OnClickListener {
    override fun onClick(v: View?) {
        val p = Preferences(outer.outer.myView.context)
        p.putString("accessToken", "")
        p.putString("refreshToken", "")
        p.putString("fbToken", "")
        p.deleteKey("devices")
        p.putBoolean("all_trackers_visible", false)

        Utils.unregisterFirebaseUser(outer.outer.myView.context)

        outer.outer.startActivity(
            Intent(
                outer.outer.myView.context as Activity,
                MainActivity::class.java
            )
        )
        // The dialog is dismissed only after finish returns; any exception here is swallowed,
        // which also skips the dismissal.
        try {
            (outer.outer.myView.context as Activity).finish()
            if (outer.outer.dialog != null && outer.outer.dialog!!.isShowing)
                outer.outer.dialog!!.dismiss()
        } catch (e: Exception) {
        }
    }
}
