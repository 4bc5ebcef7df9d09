/*
 * A shared function object that returns true on every call.
 */
package com.deque.mobile.devtools.utils

/**
 * The uploads flag where nothing turns uploads off.
 */
object DashboardDefaults : () -> Boolean {
    override fun invoke(): Boolean = true
}
