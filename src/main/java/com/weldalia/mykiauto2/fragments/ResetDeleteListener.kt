/*
 * Resets a tracker after the user confirms with the password from et_sec_code; an empty password
 * only sets an error. Unlike the delete listeners, this one closes the dialog before the request
 * is sent. On success, a main-looper handler sets Utils.refresh and shows an "OK" toast; on
 * failure, a HandToast shows the message.
 */
package com.weldalia.mykiauto2.fragments

import android.content.Context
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

class ResetDeleteListener(private val fragment: BaseSettingsFragment, private val ctx : Context, private val tracker : JSONObject): View.OnClickListener {

    override fun onClick(v: View?) {

        val pass : String = fragment.dialog!!.findViewById<EditText>(R.id.et_sec_code).text.toString()

        if(pass.isEmpty()){
            fragment.dialog!!.findViewById<EditText>(R.id.et_sec_code).error = fragment.resources.getString(R.string.enter_your_password_to_confirm)
        }else{

            // Because the dialog is dismissed first, a failed reset leaves no dialog to retry
            // from, and the password must be entered again.
            if(fragment.dialog !=null){
                if(fragment.dialog!!.isShowing){
                    fragment.dialog!!.dismiss()
                }
            }

            // The confirming password is passed as the last argument, after the callback.
            TrackerApi(Preferences(ctx), true).resetTracker(tracker, object: TrackerApi.ApiResult{
                override fun onError(errorMsg: String) {
                    HandToast(ctx, errorMsg, HandToast.ERROR)
                }

                override fun onSuccess(response: JSONObject) {

                    object : Handler(Looper.getMainLooper()) {
                        override fun handleMessage(msg: Message) {
                            Utils.refresh = true
                            HandToast(ctx, "OK", HandToast.INFO)
                        }
                    }.sendEmptyMessage(1)
                }

            }, pass)

        }
    }

}
