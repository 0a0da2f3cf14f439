package com.weldalia.mykiauto2.datatype

import com.weldalia.mykiauto2.R

/**
 * Class representing information about the tracker modes
 * @param modeID The number of the mode in the MODE array
 * @param icon The addres of the icon representing the mode
 * @param serverCommand The command that has to be send to the server to activate the mode
 * @param isArmPossible A boolean that represents if the mode can be armed
 */

class TrackerMode private constructor(val modeID: Int, val icon: Int, val serverCommand: String, val isArmPossible: Boolean) {

	/**
	 * The private constructor makes MODE hold the only instances.
	 */
	companion object {
		const val TRACKING = 0
		const val GUARD = 1
		const val SLEEP1 = 2
		/**
		 * Each entry's modeID equals its index, so MODE[GUARD] is the guard mode; keep that order.
		 */
		val MODE: List<TrackerMode> = listOf(
			TrackerMode(TRACKING, R.drawable.mode_tracking, "tracking", true),
			TrackerMode(GUARD, R.drawable.mode_guard, "guard", true),
			TrackerMode(SLEEP1, R.drawable.battery_saver, "sleep1", false))
	}
}
