/*
 * Deletes the user's account once the password typed into the dialog's et_sec_code field is
 * non-empty; an empty field only gets an error. TrackerApi.deleteAcc runs with a fresh
 * Preferences. On success, a main-looper handler clears the stored tokens, devices and email,
 * turns off all_trackers_visible, updates widgets, unregisters the Firebase user, closes the
 * dialog, starts MainActivity and then finishes the current activity. Errors show a HandToast and
 * change nothing locally.
 */
package com.weldalia.mykiauto2.fragments

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.EditText
import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.activities.MainActivity
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.util.HandToast
import com.weldalia.mykiauto2.util.Preferences
import com.weldalia.mykiauto2.util.Utils
import org.json.JSONObject

class DeleteAccountConfirmClickListener(private val outer: BaseSettingsItemClickListener) : View.OnClickListener {
    override fun onClick(v: View?) {
        val password = outer.outer.dialog!!.findViewById<EditText>(R.id.et_sec_code).text.toString()
        if (password.isNotEmpty()) {
            val prefs = Preferences(outer.outer.myView.context)
            val api = TrackerApi(prefs, true)

            val res = object : TrackerApi.ApiResult {

                override fun onError(errorMsg: String) {
                    HandToast(outer.outer.myView.context, errorMsg, HandToast.ERROR)
                }

                override fun onSuccess(response: JSONObject) {
                    object : Handler(Looper.getMainLooper()) {
                        override fun handleMessage(msg: Message) {
                            // The keys are overwritten with empty strings rather than deleted,
                            // unlike logout, which deletes "devices".
                            val p = Preferences(outer.outer.myView.context)
                            p.putString("accessToken", "")
                            p.putString("refreshToken", "")
                            p.putString("devices", "")
                            p.putString("email", "")
                            p.putBoolean("all_trackers_visible", false)
                            // Widgets are updated only after the stored values have been cleared
                            // above.
                            Utils.updateWidgets(outer.outer.myView.context as Activity)
                            Utils.unregisterFirebaseUser(outer.outer.myView.context.applicationContext)
                            if (outer.outer.dialog != null && outer.outer.dialog!!.isShowing)
                                outer.outer.dialog!!.dismiss()
                            // MainActivity is started before the current activity is finished; an
                            // exception from finish is printed and otherwise ignored.
                            outer.outer.startActivity(
                                Intent(
                                    outer.outer.myView.context as Activity,
                                    MainActivity::class.java
                                )
                            )
                            try {
                                (outer.outer.myView.context as Activity).finish()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }.sendEmptyMessage(1)
                }

            }
            api.deleteAcc(res, password)
        } else {
            outer.outer.dialog!!.findViewById<EditText>(R.id.et_sec_code).error = "Enter password"
        }
    }

}
