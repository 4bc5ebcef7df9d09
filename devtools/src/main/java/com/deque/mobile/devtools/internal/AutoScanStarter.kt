package com.deque.mobile.devtools.internal

internal class AutoScanStarter(
    private val owner: ScanController,
) {
    /**
     * Only stops the auto-scan processor from listening. Nothing is started here.
     */
    suspend fun start() {
        owner.autoScanProcessor?.stopListening()
    }
}
