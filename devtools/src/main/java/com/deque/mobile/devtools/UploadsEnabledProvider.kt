/*
 * Exposes devTools.uploadsEnabled as a function, read again on each call.
 */
package com.deque.mobile.devtools

class UploadsEnabledProvider(private val devTools: AxeDevTools) : () -> Boolean {
    override fun invoke(): Boolean {
        return devTools.uploadsEnabled
    }
}
