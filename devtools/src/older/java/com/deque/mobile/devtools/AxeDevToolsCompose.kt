package com.deque.mobile.devtools

import com.deque.networking.AxeLogger
import com.deque.networking.analytics.AmplitudeEventProps
import com.deque.networking.analytics.AmplitudeEventType
import com.deque.networking.analytics.AnalyticsService
import com.deque.networking.interfaces.DashboardService
import com.deque.networking.usageservice.UsageServiceEvent

/**
 * A class for accessibility and analytics of a composable.
 */
open class AxeDevToolsCompose : AxeDevToolsBase() {

    // triggers scan and sends analytics and usage events
    final override fun scan(): ScanResultHandler? {
        if (axeDevToolsComposeView != null) {
            // When not connected, only a log entry is written and null is returned: no rules run
            // and no analytics or usage events are sent.
            if (!DashboardService.isConnected()) {
                AxeLogger.notAuthenticatedAtScan()
                return null
            }

            // Time is kept in seconds as a Double, so loadTime covers only runRuleOnView; 1500 ms
            // gives 1.5.
            val scanStartTime = System.currentTimeMillis() / 1000.0

            val axeResult = runRuleOnView()

            // send analytics event
            AnalyticsService.sendEvent(
                AmplitudeEventType.SCAN_CREATE,
                AmplitudeEventProps(
                    loadTime = System.currentTimeMillis() / 1000.0 - scanStartTime,
                    framework = "Declarative"
                )
            )

            // A null usageService skips the usage event.
            usageService?.sendEvent(UsageServiceEvent.SCAN)

            // clear stashed devtools data
            ScanStateHolder.clearDevToolsStashedData()

            // handle the result and return it
            return handleResult(axeResult)
        } else {
            // Thrown only when axeDevToolsComposeView is null.
            throw IllegalAccessError("No View initialized, did you call AxeDevToolsCompose.setComposeTestRule()?")
        }
    }

}
