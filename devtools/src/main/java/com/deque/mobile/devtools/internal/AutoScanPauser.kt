/*
 * Pauses auto scanning by telling the owner's auto scan processor, if there is one, to stop
 * listening.
 */
package com.deque.mobile.devtools.internal

internal class AutoScanPauser(
    private val owner: ScanController,
) {
    /**
     * Stops the auto-scan processor from listening.
     */
    suspend fun pause() {
        owner.autoScanProcessor?.stopListening()
    }
}
