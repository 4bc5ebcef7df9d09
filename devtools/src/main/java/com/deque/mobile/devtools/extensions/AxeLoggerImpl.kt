/*
 * Routes AxeLogger calls to Logcat under the "AxeDevTools" tag, adding the stack trace when an
 * error is given.
 */
package com.deque.mobile.devtools.extensions

import android.util.Log
import com.deque.networking.AxeLogger

/**
 * Writes the library's messages to Logcat.
 */
class AxeLoggerImpl : AxeLogger {
    override fun log(priority: Int, message: String, error: Throwable?) {
        Log.println(priority, "AxeDevTools", error?.let { "$message\n${Log.getStackTraceString(it)}" } ?: message)
    }
}
