/*
 * Declares what a scanner offers: rule and ignore configuration, instrumentation setup, scanning,
 * HTML reporting and teardown, with some setters returning AxeDevTools.
 */
package com.deque.mobile.devtools

import android.app.Instrumentation
import com.deque.axe.android.AxeRule

/**
 * What a test author configures and runs a scan with.
 */
interface DevTools {
    fun addCustomRule(customClass: Class<out AxeRule>): AxeDevTools
    fun tearDown()
    fun generateHtmlReportAndSummary(scanName: String): List<String>
    fun ignoreExperimental()
    fun ignoreByViewIdResourceName(viewIdResourceName: String, ruleList: List<String>)
    fun ignoreRules(rulesToIgnore: List<String>)
    fun resetIgnoredRules(): AxeDevTools
    fun setInstrumentation(instrumentation: Instrumentation)
    /**
     * The returned handler is nullable, so callers must check for null before reading results.
     */
    fun scan(): ScanResultHandler?
}
