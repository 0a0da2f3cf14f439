/*
 * Tracker API callback: errors are shown through HandToast with the ERROR style, and success
 * dismisses the fragment's dialog on the main thread.
 */
package com.weldalia.mykiauto2.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.util.HandToast
import org.json.JSONObject

class DismissOnSuccessResult(private val outer: ListTrackerPickListener) : TrackerApi.ApiResult {
    override fun onError(errorMsg: String) {
        HandToast(outer.outer.fragment.myView.context, errorMsg, HandToast.ERROR)
    }

    override fun onSuccess(response: JSONObject) {
        // The Handler bound to the main looper runs dismissal on the UI thread, whatever thread
        // delivered the result.
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if ((outer.outer.fragment.dialog != null) && (outer.outer.fragment.dialog!!.isShowing())) {
                    outer.outer.fragment.dialog!!.dismiss()
                }
            }
        }.sendEmptyMessage(1)
    }
}
