/*
 * Waits for a deferred to complete, then pauses one second before returning.
 */
package com.deque.mobile.devtools.internal

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

private suspend fun CompletableDeferred<*>.awaitThenDelay() {
    // A failed deferred rethrows here, so the one-second delay is skipped.
    await()
    delay(1000L)
}
