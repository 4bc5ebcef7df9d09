/*
 * Pairs a provider with a rotation flag, so the provider's screen rotation wait can run later as
 * one suspending call.
 */
package com.deque.mobile.devtools.internal

internal class ScreenRotationTask(
    private val service: AndroidInstrumentationProvider,
    private val shouldStartRotation: Boolean,
) {
    /**
     * Suspends until the provider's rotation wait returns; shouldStartRotation is passed through
     * unchanged.
     */
    suspend fun run() {
        service.awaitScreenRotation(shouldStartRotation)
    }
}
