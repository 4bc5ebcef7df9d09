/*
 * Holds the scan controller, cache processor and hierarchy parser shared by the Appium entry
 * point. It implements the auto scan controls, cached report generation and the reset of global
 * settings. autoScanActive gates pausing and resuming. stopAutoScan clears that flag and lists the
 * stored hierarchy files without deleting them, so processAutoScanResults can still read them.
 */
package com.deque.mobile.devtools.productinterfaces.appium

import com.deque.axe.android.Axe
import com.deque.axe.android.constants.Config
import com.deque.mobile.devtools.internal.ScanController
import com.deque.mobile.devtools.mlkit.MlKitOcrEngine
import com.deque.mobile.devtools.productinterfaces.appium.settings.AxeAppiumReportSettings
import com.deque.mobile.devtools.utils.DashboardUtil
import com.deque.networking.AxeLogger
import com.deque.networking.utils.AxeNodeInfoHierarchyParser
import com.deque.reports.ScanCacheProcessor

abstract class AxeAppiumInternal {
    protected val scanCacheProcessor = ScanCacheProcessor()
    /**
     * The controller is given the same cache processor that generateReport reads from.
     */
    protected val scanController = ScanController(scanCacheProcessor)
    protected val hierarchyParser = AxeNodeInfoHierarchyParser()

    var uploadAutoScanResults = true
    protected var autoScanActive = false

    init {
        // Runs on construction, so every new instance sets the global version.
        Config.AXE_VERSION = "9.2.0"
    }

    internal abstract val dashboardUtil: DashboardUtil

    fun setProductVersion(productVersion: String?) {
        Config.PRODUCT_VERSION = productVersion
    }

    fun stopAutoScan(): AxeAppiumStopAutoScanResponse {
        autoScanActive = false
        scanController.stopAutoScan()
        val dataDirectory = hierarchyParser.storageDirectory.absolutePath
        val dataFiles = hierarchyParser.storedHierarchyJSONFiles().map { it.absolutePath }
        return AxeAppiumStopAutoScanResponse(dataDirectory, dataFiles)
    }

    fun pauseAutoScan(): AxeAppiumSessionResponse {
        if (!autoScanActive) {
            throw IllegalStateException(
                "No active auto scan session. Start one with the \"mobile: axeStartAutoScanSession\" " +
                    "command before pausing or resuming."
            )
        }
        scanController.pauseAutoScan()
        return AxeAppiumSessionResponse(message = "Auto scan paused")
    }

    fun resumeAutoScan(): AxeAppiumSessionResponse {
        if (!autoScanActive) {
            throw IllegalStateException(
                "No active auto scan session. Start one with the \"mobile: axeStartAutoScanSession\" " +
                    "command before pausing or resuming."
            )
        }
        // Resuming is done by triggering the auto scan again.
        scanController.triggerAutoScan()
        return AxeAppiumSessionResponse(message = "Auto scan resumed")
    }

    fun generateReport(settings: AxeAppiumReportSettings): AxeAppiumReportResponse {
        return if (dashboardUtil.isAuthenticated) {
            // A report failure is logged and yields an empty file list instead of an exception. A
            // missing scanName falls back to a default name.
            AxeAppiumReportResponse(
                runCatching {
                    scanCacheProcessor.generateReportFromCache(
                        settings.scanName ?: "AxeAccessibilityReport"
                    )
                }.getOrElse { exception ->
                    AxeLogger.htmlReportFailure(exception)
                    emptyList()
                }
            )
        } else {
            throw IllegalStateException("User is not authenticated")
        }
    }

    fun tearDown() {
        // Resets the global scan name, tags and product version so they do not carry over into a
        // later session.
        Axe.tags = setOf()
        Axe.scanName = null
        MlKitOcrEngine.instance.tearDown()
        Config.PRODUCT_VERSION = null
    }
}
