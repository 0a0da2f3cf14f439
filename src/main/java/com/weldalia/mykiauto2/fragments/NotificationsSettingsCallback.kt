/*
 * Receives a tracker's notification settings and shows them in the notifications dialog. onSuccess
 * reads the "pushNotifications" object and turns each of its keys into a boolean held in the
 * matching BooleanRef. It also reads "armAlertFlood" from the top level, sets the dialog's toggles
 * from those refs and posts NotificationsHandler to the main looper to redisplay the dialog.
 * Errors are logged and shown in a HandToast.
 */
package com.weldalia.mykiauto2.fragments

import android.content.Context
import android.os.Looper
import android.widget.ToggleButton
import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.util.HandToast
import com.weldalia.mykiauto2.util.MyLog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class NotificationsSettingsCallback(internal val fragment: BaseSettingsFragment, private val ctx : Context, private val lowBat: Ref.BooleanRef, private val armMoving: Ref.BooleanRef, private val zoneIn: Ref.BooleanRef, private val zoneOut: Ref.BooleanRef, private val alarmVibration: Ref.BooleanRef, private val alarmTamper: Ref.BooleanRef, private val armMovingContinuous: Ref.BooleanRef): TrackerApi.ApiResult {
    override fun onError(errorMsg: String) {
        MyLog.err("err" + errorMsg)
        HandToast(ctx, errorMsg, HandToast.ERROR)
    }

    override fun onSuccess(response: JSONObject) {
        // A missing "pushNotifications" object becomes an empty one, so every push switch below
        // falls back to on.
        val push_notifications = response.optJSONObject("pushNotifications") ?: JSONObject()
        MyLog.err(push_notifications.toString())
        // Only the value 1 counts as on: 1 or a missing key gives true, while 0 or 2 gives false.
        lowBat.element = push_notifications.optInt("low-battery", 1) == 1
        armMoving.element = push_notifications.optInt("arm-moving", 1) == 1
        zoneIn.element = push_notifications.optInt("zone-in", 1) == 1
        zoneOut.element = push_notifications.optInt("zone-out", 1) == 1
        alarmVibration.element = push_notifications.optInt("alarm-vibration", 1) == 1
        alarmTamper.element = push_notifications.optInt("alarm-tamper", 1) == 1
        // armAlertFlood is read from the response root, not from pushNotifications, and defaults
        // to off.
        armMovingContinuous.element = response.optBoolean("armAlertFlood", false)

        // Any exception while setting the toggles, such as a null dialog, is swallowed; the refs
        // still hold the parsed values.
        try {
            fragment.dialog!!.findViewById<ToggleButton>(R.id.tb_arm_moving_rate).isChecked = armMovingContinuous.element
            fragment.dialog!!.findViewById<ToggleButton>(R.id.tb_low_bat).isChecked = lowBat.element
            fragment.dialog!!.findViewById<ToggleButton>(R.id.tb_arm_moving).isChecked = armMoving.element
            fragment.dialog!!.findViewById<ToggleButton>(R.id.tb_zone_in).isChecked = zoneIn.element
            fragment.dialog!!.findViewById<ToggleButton>(R.id.tb_zone_out).isChecked = zoneOut.element
            fragment.dialog!!.findViewById<ToggleButton>(R.id.tb_alarm_vibrations).isChecked =  alarmVibration.element
            fragment.dialog!!.findViewById<ToggleButton>(R.id.tb_alarm_tamper).isChecked = alarmTamper.element
        } catch (e: Exception) {

        }

        // The dialog is redisplayed on the main looper only after the toggles have been set.
        NotificationsHandler(this, Looper.getMainLooper()).sendEmptyMessage(1)
    }
}
