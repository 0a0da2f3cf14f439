/*
 * Rechecks connectivity with Utils.checkInternetConnection on every broadcast, logs the result,
 * and passes the boolean to each registered subscriber. The subscribers live in a companion set
 * shared by all receiver instances.
 */
package com.weldalia.mykiauto2.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.weldalia.mykiauto2.interfaces.IHasInternetConnection
import com.weldalia.mykiauto2.util.MyLog
import com.weldalia.tcpp.helpers.Utils

import java.util.HashSet

class InternetConnectionStateChangeReceiver : BroadcastReceiver() {

    companion object {
        /**
         * A set, so a subscriber added twice is notified only once; it stays referenced until
         * unsubscribe is called.
         */
        private val subscribers = HashSet<IHasInternetConnection>()
        fun subscribe(iHasInternetConnection: IHasInternetConnection) {
            subscribers.add(iHasInternetConnection)
        }
        fun unsubscribe(iHasInternetConnection: IHasInternetConnection) {
            subscribers.remove(iHasInternetConnection)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The state is checked again here rather than read from the intent.
        val hasConnection = Utils.checkInternetConnection(context)
        MyLog.inf(if (hasConnection) "Internet connection available" else "NO internet connection available")
        for (subscriber in subscribers) {
            subscriber.hasConnection(hasConnection)
        }
    }

}
