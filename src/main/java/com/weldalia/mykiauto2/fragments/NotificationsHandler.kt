/*
 * Runs on the given looper to redisplay the notifications dialog of the callback's fragment. It
 * dismisses the dialog if it is showing, then shows it again, swallowing any exception such as a
 * null dialog.
 */
package com.weldalia.mykiauto2.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message

internal class NotificationsHandler(
                                    private val parent: NotificationsSettingsCallback, looper:Looper
) : Handler(looper) {
	override fun handleMessage(msg: Message) {
		try {
			if (parent.fragment.dialog != null && parent.fragment.dialog!!.isShowing) {
				parent.fragment.dialog!!.dismiss()
			}
			parent.fragment.dialog!!.show()
		} catch (e: Exception) {
		}
	}
}
