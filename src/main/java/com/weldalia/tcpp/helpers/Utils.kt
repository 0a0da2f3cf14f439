/*
 * Reports whether the active network is connected, and gives false when there is no active
 * network.
 */
package com.weldalia.tcpp.helpers

import android.content.Context
import android.net.ConnectivityManager

object Utils
{
    /** Whether the phone's active network is connected. */
    @JvmStatic
    fun checkInternetConnection(context: Context): Boolean
    {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }
}
