/*
 * Writes error and info logs, each suffixed with the caller's stack frame so the message points at
 * where it was logged; the one-argument overloads use a fixed tag.
 */
package com.weldalia.mykiauto2.util

import android.util.Log

class MyLog {
    companion object {
        private const val TAG = "MyKiAuto"
        /**
         * Global switch: when false, every method logs nothing.
         */
        var isDebuggable = true

        fun err(tag: String, text: String) {
            if (isDebuggable) {
                Log.e(tag, text + " --> " + Throwable().stackTrace[1])
            }
        }

        fun err(text: String) {
            if (isDebuggable) {
                Log.e(TAG, text + " --> " + Throwable().stackTrace[1])
            }
        }

        fun inf(tag: String, text: String) {
            if (isDebuggable) {
                Log.i(tag, text + " --> " + Throwable().stackTrace[1])
            }
        }

        fun inf(text: String) {
            if (isDebuggable) {
                Log.i(TAG, text + " --> " + Throwable().stackTrace[1])
            }
        }
    }
}
