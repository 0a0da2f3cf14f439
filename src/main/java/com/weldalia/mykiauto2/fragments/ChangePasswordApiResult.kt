package com.weldalia.mykiauto2.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.util.HandToast
import org.json.JSONObject

/**
 * Result of the password change: an error keeps the dialog open for another attempt, success
 * closes it and confirms.
 */
class ChangePasswordApiResult(private val outer: ChangePasswordSaveClickListener) : TrackerApi.ApiResult {
    override fun onError(errorMsg: String) {
        HandToast(outer.outer.fragment.myView.context, errorMsg, HandToast.ERROR)
    }

    override fun onSuccess(response: JSONObject) {
        // The dialog is touched only on the main thread, whatever thread calls onSuccess.
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (outer.outer.fragment.dialog != null && outer.outer.fragment.dialog!!.isShowing)
                    outer.outer.fragment.dialog!!.dismiss()
                HandToast(outer.outer.fragment.myView.context, "Updated", HandToast.INFO)
            }
        }.sendEmptyMessage(1)
    }
}
