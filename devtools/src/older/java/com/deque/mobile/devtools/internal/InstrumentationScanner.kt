/*
 * Runs an accessibility scan of the active window from an instrumentation test. The scan checks
 * dashboard authentication, probes rotation by rotating the device and comparing root-window
 * bounds, then captures the root accessibility node and a screenshot. It runs text recognition on
 * the screenshot into the shared MlKitConfig map and feeds the node, device metrics and image to
 * Axe. `instrumentation` must be set before `scan`, because the helpers dereference it with `!!`.
 * `rotateAndWait` installs a temporary accessibility listener that completes a deferred, and
 * removes it when done.
 */
package com.deque.mobile.devtools.internal

import android.annotation.SuppressLint
import android.app.Instrumentation
import android.app.UiAutomation
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.test.uiautomator.UiDevice
import com.deque.axe.android.Axe
import com.deque.axe.android.AxeConf
import com.deque.axe.android.AxeContext
import com.deque.axe.android.AxeDevice
import com.deque.axe.android.AxeViewImpl
import com.deque.axe.android.config.MlKitConfig
import com.deque.axe.android.config.RuleRunnerConfig
import com.deque.axe.android.wrappers.AxeRect
import com.deque.axe.android.wrappers.TextBoundsInScreen
import com.deque.mobile.devtools.ScanResultHandler
import com.deque.mobile.devtools.extensions.BitmapAxeImage
import com.deque.mobile.devtools.extensions.LogcatAxeLogger
import com.deque.mobile.devtools.utils.UsageSetup
import com.deque.networking.AxeLogger
import com.deque.networking.analytics.AmplitudeEventProps
import com.deque.networking.analytics.AmplitudeEventType
import com.deque.networking.analytics.AnalyticsService
import com.deque.networking.usageservice.UsageServiceEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File

/**
 * Scan to run Android Instrumentation Tests
 */
class InstrumentationScanner {
    /**
     * Filled in `init` from the simple names of the rule classes; being a set, duplicate simple
     * names collapse to one entry.
     */
    private val ruleClassNames: MutableSet<String> = hashSetOf()
    /**
     * `scan` returns null while this is unset, and every later use inside the scan assumes it is
     * non-null.
     */
    var instrumentation: Instrumentation? = null
    /**
     * Overwritten by `scan` with the target context, which then supplies the capture output
     * directory.
     */
    var context: Context? = null
    /**
     * When non-empty at scan time, these classes are reported to analytics by simple name and
     * appended to `config.customRules`.
     */
    private val customRuleClasses: MutableList<Class<*>> = mutableListOf()
    /**
     * A single configuration shared by every scan this instance runs.
     */
    private val config = AxeConf()

    init {
        // Installed at construction so the AxeLogger calls made during `scan` reach this logger.
        AxeLogger.setLogger(LogcatAxeLogger())

        /** Track rule names. */
        RuleRunnerConfig.axeRuleClasses.forEach {
            this.ruleClassNames.add(it.simpleName)
        }
        customRuleClasses.forEach {
            this.ruleClassNames.add(it.simpleName)
        }
    }

    /**
     * Marks the screen rotation complete. The appropriate event varies by OS version.
     */
    @SuppressLint("NewApi")
    private fun CompletableDeferred<Unit>.completeOnRotation(event: AccessibilityEvent) {
        // On API 28 and above, completion needs `windowChanges` to equal exactly
        // WINDOWS_CHANGE_BOUNDS, so an event that carries other change flags too is ignored. Older
        // versions complete on any TYPE_WINDOWS_CHANGED event. Extra completions after the first
        // have no effect on the deferred.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (event.windowChanges == AccessibilityEvent.WINDOWS_CHANGE_BOUNDS) {
                complete(Unit)
            }
        } else {
            @Suppress("DEPRECATION")
            if (event.eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
                complete(Unit)
            }
        }
    }

    /**
     * Rotates the screen and checks whether the bounds of the active root window follow the rotation.
     *
     * @return true when the bounds changed after rotating
     */
    private suspend fun waitForBoundsChange(): Boolean {
        // Read before rotating, since it decides which frozen rotation `rotateAndWait` applies.
        val naturalOrientation = UiDevice.getInstance(instrumentation!!).isNaturalOrientation
        val screenBoundsBeforeRotation = Rect().also {
            instrumentation!!.uiAutomation.rootInActiveWindow.getBoundsInScreen(it)
        }
        rotateAndWait(naturalOrientation)
        val screenBoundsAfterRotation = Rect().also {
            instrumentation!!.uiAutomation.rootInActiveWindow.getBoundsInScreen(it)
        }
        // Any change in width or height counts as rotated. For example, 1080x2340 before and
        // 2340x1080 after returns true after rotating back. `scan` passes the result to
        // AxeViewImpl as `isPortrait`.
        if (screenBoundsBeforeRotation.height() != screenBoundsAfterRotation.height()
            || screenBoundsBeforeRotation.width() != screenBoundsAfterRotation.width()
        ) {
            // Restore the original orientation if the screen rotated
            rotateAndWait(!naturalOrientation)
            return true
        }
        return false
    }

    private suspend fun rotateAndWait(naturalOrientation: Boolean) {
        // A fresh deferred per call, so an earlier rotation's completion cannot satisfy this wait.
        val deferred = CompletableDeferred<Unit>()
        // The listener is registered before rotating so the window-change event cannot arrive
        // unobserved.
        instrumentation!!.uiAutomation.setOnAccessibilityEventListener {
            deferred.completeOnRotation(it)
        }
        when {
            // Natural orientation freezes at 90 degrees; otherwise it freezes at 0, which is how
            // `waitForBoundsChange` restores the device with `!naturalOrientation`.
            naturalOrientation -> instrumentation!!.uiAutomation.setRotation(UiAutomation.ROTATION_FREEZE_90)
            !naturalOrientation -> instrumentation!!.uiAutomation.setRotation(UiAutomation.ROTATION_FREEZE_0)
        }
        try {
            // Waits at most 2000 ms. On timeout the exception is only logged, so callers continue
            // and read the bounds anyway.
            withTimeout(2 * 1000) {
                deferred.await()
            }
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            AxeLogger.screenRotationTimeout(e)
        } finally {
            // Clearing the listener in `finally` stops later events from reaching this deferred,
            // even when the wait is cancelled.
            instrumentation!!.uiAutomation.setOnAccessibilityEventListener(null)
        }
    }

    /**
     * Runs a full scan of the active window.
     *
     * @param dashboardUtil setup used for authentication and usage reporting
     * @return the handler for the scan result, or null when the scan could not run
     */
    fun scan(dashboardUtil: UsageSetup): ScanResultHandler? {
        // Sent on every call, before the authentication result is known.
        AnalyticsService.sendEvent(AmplitudeEventType.LOGIN_IS_USER_AUTHENTICATED)
        if (!dashboardUtil.dashboardService.isAuthenticated()) {
            // Only the log call depends on the terms check; an unauthenticated user always gets
            // null.
            if (dashboardUtil.dashboardService.isTermsAndConditionsAccepted()) {
                AxeLogger.notAuthenticatedAtScan()
            }
            return null
        }
        if (instrumentation == null) {
            AxeLogger.instrumentationRegistryIsNull()
            return null
        }
        runBlocking {
            delayOneSecond()
        }
        // Seconds as a Double; the reported `loadTime` covers rotation, screenshot, text
        // recognition and the Axe run. For example, a start of 100.0 and an end of 103.5 gives
        // 3.5.
        val startTime = System.currentTimeMillis() / 1000.0
        var isPortrait = runBlocking {
            waitForBoundsChange()
        }
        // Read after the rotation probe, so the node reflects the window as restored.
        val nodeInfo = instrumentation!!.uiAutomation.rootInActiveWindow
        val bitmap = instrumentation!!.uiAutomation.takeScreenshot()
        val displayMetrics = instrumentation!!.context.resources.displayMetrics
        context = instrumentation!!.targetContext
        val visionText = runBlocking { bitmap.recognizeText() }
        // The map is global, so it is cleared to keep boxes from a previous scan out of this one.
        MlKitConfig.mlKitBoundsToTextMap.clear()
        visionText?.textBlocks?.forEach {
            it.lines.forEach {
                // Lines without a bounding box are skipped. Each line's rectangle keys a list of
                // its elements' boxes and texts, and elements without a box are left out.
                it.boundingBox?.let { boundingBox ->
                    MlKitConfig.mlKitBoundsToTextMap[AxeRect(
                        boundingBox.left,
                        boundingBox.right,
                        boundingBox.top,
                        boundingBox.bottom
                    )] = ArrayList<TextBoundsInScreen>().apply {
                        it.elements.forEach {
                            it.boundingBox.let { elementBoundingBox ->
                                if (elementBoundingBox != null) {
                                     add(
                                        TextBoundsInScreen(
                                            AxeRect(
                                                elementBoundingBox.left,
                                                elementBoundingBox.right,
                                                elementBoundingBox.top,
                                                elementBoundingBox.bottom
                                            ),
                                            it.text
                                        )
                                    )
                                }
                            }
                        }
                    }.let {
                        // The comparator is applied only when there is something to order.
                        if (it.size > 1) {
                            it.sortWith(LeftEdgeComparator())
                        }
                        it
                    }
                }
            }
        }
        var axeContext: AxeContext? = null
        if (nodeInfo != null) {
            if (customRuleClasses.isNotEmpty()) {
                AnalyticsService.sendEvent(
                    AmplitudeEventType.RULE_CUSTOM,
                    AmplitudeEventProps(
                        customRuleNames = customRuleClasses.map { it.simpleName },
                    )
                )
                config.customRules.addAll(customRuleClasses)
            }
            // Any failure while building the context is caught here, including a null
            // `displayMetrics`. `axeContext` then stays null, and the check after this block
            // returns null.
            runCatching {
                axeContext = AxeContext(
                    AxeViewImpl(
                        AccessibilityNodeInfoCompat.wrap(nodeInfo), false, false,
                        null, isPortrait,
                        null
                    ),
                    AxeDevice(
                        density = displayMetrics!!.density,
                        deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
                        androidVersion = "Android ${Build.VERSION.RELEASE} " +
                                "API Level ${Build.VERSION.SDK_INT}",
                        displayHeight = displayMetrics.heightPixels,
                        displayWidth = displayMetrics.widthPixels
                    ),
                    BitmapAxeImage(bitmap)
                )
            }
                .onFailure {
                // The error is logged and also reported as SCAN_CREATE_ERROR with the throwable's
                // message.
                AxeLogger.errorWhileCreatingAxeContext(Exception(it))
                AnalyticsService.sendEvent(
                    AmplitudeEventType.SCAN_CREATE_ERROR,
                    AmplitudeEventProps(
                        scanFrom = "Instrumentation",
                        message = it.message
                    )
                )
            }
        } else {
            // With no root node there is nothing to scan, so no context is built.
            AxeLogger.nodeInfoIsNull()
            return null
        }
        if (axeContext == null) {
            return null
        }
        // Runs with the shared `config`, including any custom rules added above, and labels the
        // scan source "Instrumentation".
        val axeResult = Axe(config).run(axeContext!!, "Instrumentation")
        val nonNullAxeResult = axeResult
        AnalyticsService.sendEvent(
            AmplitudeEventType.SCAN_CREATE,
            AmplitudeEventProps(
                loadTime = System.currentTimeMillis() / 1000.0 - startTime,
                scanFrom = "Instrumentation"
            )
        )
        // Skipped when the setup has no usage service.
        dashboardUtil.usageService?.sendEvent(UsageServiceEvent.SCAN)
        // Falls back to a File with an empty path when there is no context or no external files
        // directory.
        val captureOutputDir: File = (context?.getExternalFilesDir(null) ?: File(""))
        // Tags the result with the setup's session id before it is handed to the result handler.
        nonNullAxeResult?.sessionId = dashboardUtil.sessionId
        return if (nonNullAxeResult != null) ScanResultHandler(dashboardUtil.dashboardService, nonNullAxeResult, captureOutputDir) else null
    }
}
