/*
 * Saves a tracker's push-notification switches. On click, it copies each toggle state from the
 * dialog into its BooleanRef holder and builds a map of server keys to "1" or "0". It sends that
 * map with TrackerApi.setNotifications and closes the dialog on success through a main-looper
 * handler. Separately, it sends the continuous movement toggle with editSettingsAlertFlood. The
 * two requests are issued one after the other without waiting, and the second has no callback, so
 * its outcome is not reported.
 */
package com.weldalia.mykiauto2.fragments

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.ToggleButton
import androidx.collection.ArrayMap
import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.util.HandToast
import com.weldalia.mykiauto2.util.MyLog
import com.weldalia.mykiauto2.util.Preferences
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class NotificationsSaveListener(
                                    private val fragment: BaseSettingsFragment,
                                    private val lowBat: Ref.BooleanRef,
                                    private val armMoving: Ref.BooleanRef,
                                    private val armMovingContinuous: Ref.BooleanRef,
                                    private val zoneIn: Ref.BooleanRef,
                                    private val zoneOut: Ref.BooleanRef,
                                    private val alarmVibration: Ref.BooleanRef,
                                    private val alarmTamper: Ref.BooleanRef,
                                    private val ctx: Context,
                                    private val tracker: JSONObject
)
    : View.OnClickListener
{

	override fun onClick(view: View) {
		// Each ref is updated from its toggle before the map is built, because the map reads the
		// refs and not the views.
		lowBat.element = fragment.dialog!!.findViewById<ToggleButton>(R.id.tb_low_bat).isChecked
		armMoving.element = fragment.dialog!!.findViewById<ToggleButton>(R.id.tb_arm_moving).isChecked
		armMovingContinuous.element = fragment.dialog!!.findViewById<ToggleButton>(R.id.tb_arm_moving_rate).isChecked
		zoneIn.element = fragment.dialog!!.findViewById<ToggleButton>(R.id.tb_zone_in).isChecked
		zoneOut.element = fragment.dialog!!.findViewById<ToggleButton>(R.id.tb_zone_out).isChecked
		alarmVibration.element = fragment.dialog!!.findViewById<ToggleButton>(R.id.tb_alarm_vibrations).isChecked
		alarmTamper.element = fragment.dialog!!.findViewById<ToggleButton>(R.id.tb_alarm_tamper).isChecked

		// An anonymous ArrayMap subclass fills itself in its init block. For example, low battery
		// on and zone-in off give "low-battery"="1" and "zone-in"="0". "alarm-sos" is always "1",
		// and armMovingContinuous is not part of the map.
		val notificationsMap = object : ArrayMap<String, String>() {
			init {
				put("low-battery", if (lowBat.element) "1" else "0")
				// The "" + prefix leaves the value unchanged as "1" or "0".
				put("arm-moving", "" + if (armMoving.element) "1" else "0")
				put("zone-in", "" + if (zoneIn.element) "1" else "0")
				put("zone-out", "" + if (zoneOut.element) "1" else "0")
				put("alarm-vibration", if (alarmVibration.element) "1" else "0")
				put("alarm-tamper", if (alarmTamper.element) "1" else "0")
				put("alarm-sos", "1")
			}
		}
		TrackerApi(Preferences(ctx), true).setNotifications(tracker, notificationsMap, object : TrackerApi.ApiResult {
			override fun onError(errorMsg: String) {
				MyLog.err("err" + errorMsg)
				HandToast(ctx, errorMsg, HandToast.ERROR)
			}

			override fun onSuccess(response: JSONObject) {
				object : Handler(Looper.getMainLooper()) {
					override fun handleMessage(msg: Message) {
						if (fragment.dialog != null &&
							fragment.dialog!!.isShowing
						) {
							fragment.dialog!!.dismiss()
						}
					}
				}.sendEmptyMessage(1)
			}
		})

		// continuous movement alerts are set through a separate request
		val trackerApi = TrackerApi(fragment.prefs)
		// A tracker JSON without "id" or "api" sends the fallback strings given here.
		val trackerId = tracker.optString("id", "000")
		val apiToken  = tracker.optString("api", "noooo")
		// The toggle is read again from the dialog, so it normally matches armMovingContinuous set
		// above.
		val continuousScanState = fragment.dialog!!.findViewById<ToggleButton>(R.id.tb_arm_moving_rate).isChecked
		// This TrackerApi is built from fragment.prefs with the one-argument constructor, unlike
		// the request above, and null is passed as its callback.
		trackerApi.editSettingsAlertFlood(trackerId, apiToken, continuousScanState, null)
	}
}
