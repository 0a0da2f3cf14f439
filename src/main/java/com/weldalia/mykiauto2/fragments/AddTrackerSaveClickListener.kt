/*
 * Saves a new tracker from the add-tracker dialog. The id, nickname and password fields are read;
 * the first empty one gets an error and ends the click, otherwise TrackerApi.addNewTracker is
 * called. On success, a main-looper handler moves the picture kept under
 * "picture_of_tracker_temp_pic" to the key for the new id, resets the temporary key, sets
 * Utils.refresh, registers the Firebase user and closes the dialog. On error only a HandToast is
 * shown, so the dialog and its input remain for another try.
 */
package com.weldalia.mykiauto2.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.EditText
import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.util.HandToast
import com.weldalia.mykiauto2.util.Preferences
import com.weldalia.mykiauto2.util.Utils
import org.json.JSONObject

class AddTrackerSaveClickListener(private val outer: BaseSettingsItemClickListener) : View.OnClickListener {
    override fun onClick(v: View) {
        val trackerId = (outer.fragment.dialog!!.findViewById<View>(R.id.add_tr_id) as EditText).text.toString()
        val nickname = (outer.fragment.dialog!!.findViewById<View>(R.id.add_tr_tracker_nickname) as EditText).text.toString()
        val password = (outer.fragment.dialog!!.findViewById<View>(R.id.info_et_tracker_pass) as EditText).text.toString()
        // Checks run in the order id, nickname, password, and only the first missing field is
        // marked.
        if (trackerId.isEmpty()) {
            (outer.fragment.dialog!!.findViewById<View>(R.id.add_tr_id) as EditText).error = "Add info"
            return
        }
        if (nickname.isEmpty()) {
            (outer.fragment.dialog!!.findViewById<View>(R.id.add_tr_tracker_nickname) as EditText).error = "Add info"
            return
        }
        if (password.isEmpty()) {
            (outer.fragment.dialog!!.findViewById<View>(R.id.info_et_tracker_pass) as EditText).error = outer.fragment.resources.getString(R.string.enter_your_password_to_confirm)
            return
        }
        // The request goes through a new TrackerApi with its own Preferences built from the view's
        // context, not through fragment.prefs.
        TrackerApi(Preferences(outer.fragment.myView.context), true).addNewTracker(trackerId, nickname,
                "000", password, object: TrackerApi.ApiResult {
            override fun onError(errorMsg: String) {
                HandToast(outer.fragment.myView.context, errorMsg, HandToast.ERROR)
            }

            override fun onSuccess(response: JSONObject) {
                object : Handler(Looper.getMainLooper()) {
                    override fun handleMessage(msg: Message) {
                        // move the temporary picture over to the new tracker
                        if (outer.fragment.prefs != null)
                            // For tracker id "T1" the key written is "picture_of_T1"; if no
                            // temporary picture was stored, the value "empty" is copied instead.
                            outer.fragment.prefs!!.putString("picture_of_" + trackerId,
                                    outer.fragment.prefs?.getString("picture_of_tracker_temp_pic", "empty") ?: "empty")
                        if (outer.fragment.prefs != null)
                            // Resetting the temporary key means a later add without a new picture
                            // copies "empty" rather than this tracker's picture.
                            outer.fragment.prefs!!.putString("picture_of_tracker_temp_pic", "empty")
                        Utils.refresh = true
                        Utils.registerFirebaseUser(outer.fragment.activity)
                        if (outer.fragment.dialog != null && outer.fragment.dialog!!.isShowing()) {
                            outer.fragment.dialog!!.dismiss()
                        }
                    }
                }.sendEmptyMessage(1)
            }
        })
    }
}
