/*
 * Suspends until the deferred completes, then waits a further 1000 ms before execute returns.
 */
package com.deque.mobile.devtools.internal

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

internal class DeferredWaitTask(
    private val deferred: CompletableDeferred<*>,
    private val service: AndroidInstrumentationProvider,
) {
    suspend fun execute() {
        deferred.await()
        delay(1000L)
    }
}
