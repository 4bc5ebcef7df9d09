package com.deque.mobile.devtools.internal

internal class RefreshTask(
    private val service: AndroidInstrumentationProvider,
    private val refresh: Boolean,
) {
    /**
     * Suspends until the provider's rotation wait returns; refresh is passed through unchanged.
     */
    suspend fun run() {
        service.awaitScreenRotation(refresh)
    }
}
