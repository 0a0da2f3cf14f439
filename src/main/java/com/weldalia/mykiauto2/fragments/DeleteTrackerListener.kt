/*
 * Deletes one tracker after the user types a password into the dialog's et_sec_code field; an
 * empty field gets the enter_your_password_to_confirm error instead. The tracker JSON and the
 * password go to TrackerApi.deleteTracker. On success, a main-looper handler sets Utils.refresh,
 * unregisters Firebase for the tracker's id and closes the dialog; an error only shows a HandToast
 * and leaves the dialog open.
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

internal class DeleteTrackerListener(private val fragment: BaseSettingsFragment,
                                    private val ctx: Context,
                                    private val tracker: JSONObject)
    : View.OnClickListener {

	override fun onClick(view: View) {
		val sec = fragment.dialog!!.findViewById<EditText>(R.id.et_sec_code).text.toString()
		if (!sec.isEmpty()) {
			TrackerApi(
				Preferences(ctx),
				true
			).deleteTracker(tracker, object : TrackerApi.ApiResult {
				override fun onError(errorMsg: String) {
					HandToast(ctx, errorMsg, HandToast.ERROR)
				}

				override fun onSuccess(response: JSONObject) {
					object : Handler(Looper.getMainLooper()) {
						override fun handleMessage(msg: Message) {
							Utils.refresh = true
							// A tracker JSON without an "id" field is unregistered under the
							// fallback "000".
							Utils.unregisterFirebaseDevice(ctx, tracker.optString("id", "000"))
							if (fragment.dialog != null && fragment.dialog!!.isShowing) {
								fragment.dialog!!.dismiss()
							}
						}
					}.sendEmptyMessage(1)
				}
			},sec)
		} else {
			fragment.dialog!!.findViewById<EditText>(R.id.et_sec_code).setError(fragment.resources.getString(R.string.enter_your_password_to_confirm))
		}
	}
}
