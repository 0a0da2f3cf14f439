/*
 * Event turns one device history entry, given as a Unix time with a tz value, a type code and meta
 * text, into display strings. The timeString property formats the time through Utils with a
 * locale-chosen pattern. The text property maps the type code to a localized message from the
 * Context, and only zone events add devName and meta.
 */
package com.weldalia.mykiauto2.datatype

import android.content.Context
import android.text.format.DateFormat
import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.util.Utils
import java.util.Locale

class Event(private val time: Int, private val tz: Int, type: String,
			meta: String, private val devName: String, private val context: Context) {

	companion object {
		private const val ALARM_TAMPER = "alarm-tamper"
		private const val ALARM_VIBRATION = "alarm-vibration"
		private const val ARM_ON = "arm-on"
		private const val ARM_OFF = "arm-off"
		private const val ZONE_IN = "zone-in"
		private const val ZONE_OUT = "zone-out"
		private const val LOW_BATTERY = "low-battery"
		private const val ARM_MOVING = "arm-moving"
	}

	val type = type
	private val meta = meta

	 val timeString: String
		get() {
			// The skeleton "MMMdHHmm" asks for abbreviated month, day and 24-hour time, and the
			// default locale decides the order and separators.
			val format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMdHHmm")
			return Utils.dateTimeUnixTzToString(time, tz, format)
		}

	val text: String
		get() {
			var txt = ""
			// A type that matches no constant leaves txt as the empty string.
			when (type) {
				ALARM_TAMPER -> txt = context.getString(R.string.alarm_tamper)
				ALARM_VIBRATION -> txt = context.getString(R.string.alarm_vibrations)
				ARM_ON -> txt = context.getString(R.string.event_history_arm_on)
				ARM_OFF -> txt = context.getString(R.string.event_history_arm_off)
				// Zone messages are devName, the resource text and meta joined by single spaces.
				ZONE_IN -> txt = devName + " " + context.getString(R.string.event_history_zone_in) + " " + meta
				ZONE_OUT -> txt = devName + " " + context.getString(R.string.event_history_zone_out) + " " + meta
				LOW_BATTERY -> txt = context.getString(R.string.low_battery)
				ARM_MOVING -> txt = context.getString(R.string.arm_moving)
			}

			return txt
		}

}
