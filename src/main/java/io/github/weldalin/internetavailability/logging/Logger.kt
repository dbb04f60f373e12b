/*
 * Sends debug messages and throwables to android.util.Log under one fixed tag.
 */
package io.github.weldalin.internetavailability.logging

import android.util.Log

internal object Logger {

    private const val TAG = "InternetAvailability"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun e(throwable: Throwable) {
        Log.e(TAG, throwable.message, throwable)
    }
}
