/*
 * Callback that receives whether an internet connection is available.
 */
package com.weldalia.mykiauto2.interfaces

interface IHasInternetConnection {
    fun hasConnection(hasInternet: Boolean)
}
