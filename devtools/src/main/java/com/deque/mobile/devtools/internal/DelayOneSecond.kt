/*
 * Suspends the caller for exactly one second.
 */
package com.deque.mobile.devtools.internal

import kotlinx.coroutines.delay

internal suspend fun delayOneSecond() {
    // Fixed one-second pause; cancelling the caller ends it early.
    delay(1000L)
}
