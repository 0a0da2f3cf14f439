/*
 * Handles the save button of the account dialog. It reads the phone and password fields from the
 * dialog held by outer.outer, and rejects an empty phone or an empty password by setting an error
 * on that field. Otherwise it asks TrackerApi to edit the account. On success, a handler on the
 * main looper stores the new phone under "userPhone", sets Utils.refresh and closes the dialog. On
 * failure, a HandToast shows the server's message and the dialog stays open.
 */
package com.weldalia.mykiauto2.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.util.HandToast
import com.weldalia.mykiauto2.util.Utils
import org.json.JSONObject

class AccountSaveClickListener(private val outer: BaseSettingsItemClickListener) : View.OnClickListener {
    override fun onClick(v: View?) {
        // userPhone is written to the shared outer.outer field before validation, so an empty
        // value that is rejected below still replaces what was there.
        outer.outer.userPhone =
            outer.outer.dialog!!.findViewById<EditText>(R.id.aset_phone).text.toString()
        val password = outer.outer.dialog!!.findViewById<EditText>(R.id.info_et_tracker_pass)
            .text.toString()
        // Checks stop at the first empty field, so each click marks at most one error.
        if (outer.outer.userPhone!!.isEmpty()) {
            outer.outer.dialog!!.findViewById<EditText>(R.id.aset_phone).error =
                "Enter valid phone number"
            return
        }

        if (password.isEmpty()) {
            outer.outer.dialog!!.findViewById<TextView>(R.id.info_et_tracker_pass).error =
                "Enter password"
            return
        }

        // The current password is sent as both old and new so only the phone changes
        val api = TrackerApi(outer.outer.prefs, true)
        api.editAcc(
            password,
            password,
            outer.outer.userPhone, object : TrackerApi.ApiResult {
                override fun onSuccess(response: JSONObject) {
                    // The Handler is bound to the main looper, so preferences and the dialog are
                    // updated on the UI thread; the message number 1 carries nothing.
                    object : Handler(Looper.getMainLooper()) {
                        override fun handleMessage(msg: Message) {
                            outer.outer.prefs!!.putString("userPhone",outer.outer.userPhone!!)
                            Utils.refresh = true
                            if (outer.outer.dialog != null && outer.outer.dialog!!.isShowing)
                                outer.outer.dialog!!.dismiss()
                        }
                    }.sendEmptyMessage(1)
                }

                override fun onError(errorMsg: String) {
                    HandToast(outer.outer.myView.context, errorMsg, HandToast.ERROR)
                }

            })
    }
}
