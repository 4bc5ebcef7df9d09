/*
 * Suspends the calling coroutine for 1000 milliseconds without blocking its thread.
 */
package com.deque.mobile.devtools.internal

import kotlinx.coroutines.delay

internal class OneSecondDelay {
    suspend fun delayOneSecond() = delay(1000)
}
