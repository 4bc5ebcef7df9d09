/*
 * Gives every auto scan, and the test runner through AxeAutoScan.scanCache, one shared
 * ScanController built on a ScanCacheProcessor.
 */
package com.deque.mobile.devtools.productinterfaces

import com.deque.mobile.devtools.AutoScanMarker
import com.deque.mobile.devtools.internal.ScanController
import com.deque.reports.ScanCacheProcessor

/**
 * Base of the auto scans started by the test runner; they share one scan controller.
 */
abstract class AxeAutoScan : AutoScanMarker {
    companion object {
        @JvmStatic
        val scanCache = ScanController(ScanCacheProcessor())
    }
}
