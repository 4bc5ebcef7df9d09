/*
 * Adapts Android Instrumentation and UiAutomation to the axe InstrumentationProvider so a scan can
 * read the accessibility tree, take screenshots, report device metrics and test whether the screen
 * rotates. Each screenshot is stored in bitmap, and getAxeView reuses the last stored one for text
 * recognition, so a screenshot call must come first for the scan state to get an image. A rotation
 * check swaps in its own accessibility listener and then clears it, which also removes any
 * listener set through setInstrumentationListeners. Coroutine tasks run under runBlocking, so
 * these calls block the calling thread.
 */
package com.deque.mobile.devtools.internal

import android.app.Instrumentation
import android.app.UiAutomation
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.view.accessibility.AccessibilityEvent
import androidx.test.uiautomator.UiDevice
import com.deque.axe.android.AxeDevice
import com.deque.axe.android.AxeView
import com.deque.axe.android.AxeViewImpl
import com.deque.axe.android.InstrumentationProvider
import com.deque.axe.android.colorcontrast.AxeImage
import com.deque.axe.android.conf.RuleRunnerConfig
import com.deque.axe.android.getRoot
import com.deque.axe.android.state.ScanStateManagerImpl
import com.deque.mobile.devtools.extensions.BitmapAxeImage
import com.deque.networking.AxeLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File

internal class AndroidInstrumentationProvider(
    internal val instrumentation: Instrumentation,
    private val ruleRunnerConfig: RuleRunnerConfig,
) : InstrumentationProvider {
    private val context: Context? = instrumentation.targetContext
    internal var bitmap: Bitmap? = null
        private set
    override val externalFile: File
        get() {
            // Falls back to a File with an empty path when the target context or its external
            // files directory is null.
            return context?.getExternalFilesDir(null) ?: File("")
        }

    override fun checkCanRotateScreen(): Boolean? {
        val device = UiDevice.getInstance(instrumentation)
        val wasNaturalOrientation = device.isNaturalOrientation
        val startingFrame = Rect().also {
            instrumentation.uiAutomation.rootInActiveWindow.getBoundsInScreen(it)
        }

        // From natural orientation this freezes at 90 degrees, otherwise at 0, so the screen
        // always turns away from its starting orientation.
        runBlocking { awaitScreenRotation(wasNaturalOrientation) }

        val endingFrame = Rect().also {
            instrumentation.uiAutomation.rootInActiveWindow.getBoundsInScreen(it)
        }

        // Example: 1080x2400 before and 2400x1080 after gives true; identical bounds mean the
        // rotation had no visible effect on the active window.
        val canRotate = (startingFrame.height() != endingFrame.height()) ||
            (startingFrame.width() != endingFrame.width())
        if (!canRotate) return false

        // Undoes the earlier turn by freezing at the opposite angle to the one awaitScreenRotation
        // chose.
        if (!wasNaturalOrientation) {
            instrumentation.uiAutomation.setRotation(UiAutomation.ROTATION_FREEZE_90)
        } else {
            instrumentation.uiAutomation.setRotation(UiAutomation.ROTATION_FREEZE_0)
        }
        return true
    }

    fun captureScreen(): BitmapAxeImage? {
        // Stored in bitmap so a later getAxeView call can run text recognition on this image.
        bitmap = instrumentation.uiAutomation.takeScreenshot()
        return bitmap?.let { BitmapAxeImage(it) }
    }

    override fun getDeviceMetrics(): AxeDevice {
        val metrics = instrumentation.context.resources.displayMetrics
        return AxeDevice(
            metrics.density,
            "${Build.MANUFACTURER} ${Build.MODEL}",
            "Android ${Build.VERSION.RELEASE} API Level ${Build.VERSION.SDK_INT}",
            metrics.heightPixels,
            metrics.widthPixels
        )
    }

    fun setAccessibilityListener(listener: UiAutomation.OnAccessibilityEventListener?) {
        instrumentation.uiAutomation.setOnAccessibilityEventListener(listener)
    }

    override fun getAxeView(axeDevice: AxeDevice): AxeView? {
        // A null root window means there is no tree to scan, so the failure is logged and no view
        // is returned.
        val rootNode = instrumentation.uiAutomation?.rootInActiveWindow
            ?: run {
                AxeLogger.nodeInfoIsNull()
                return null
            }
        val trees = runBlocking { TreeBuildTask(rootNode, this@AndroidInstrumentationProvider).execute() }
            ?: return null

        val apiLevel = axeDevice.apiLevel
        // This is whatever the last screenshot call stored; it is null if none has been taken.
        val screenImage = bitmap
        val imageText = runBlocking { BitmapRecognizeTask(screenImage).execute() }
        val reference = ScanStateManagerImpl(apiLevel, imageText).apply {
            hierarchyReference.setAxeNodeHierarchy(trees)
        }
        return AxeViewImpl(
            trees.getRoot(),
            impl = reference,
            config = ruleRunnerConfig
        )
    }

    override fun takeAndProcessScreenshot(): AxeImage? {
        bitmap = instrumentation.uiAutomation.takeScreenshot()

        // The recognition result is discarded here; only the stored bitmap is wrapped and
        // returned.
        runBlocking { BitmapRecognizeTask(bitmap).execute() }

        return bitmap?.let { BitmapAxeImage(it) }
    }

    override fun takeScreenshot(): AxeImage? {
        return captureScreen()
    }

    override fun setInstrumentationListeners(listener: Any?) {
        // The cast passes null through, which clears the listener; any other non-listener argument
        // throws ClassCastException.
        val eventListener = listener as UiAutomation.OnAccessibilityEventListener?
        instrumentation.uiAutomation.setOnAccessibilityEventListener(eventListener)
    }

    internal suspend fun awaitScreenRotation(shouldStartRotation: Boolean) {
        // Create a deferred object to track rotation completion
        val rotationComplete = CompletableDeferred<Unit>()

        // Set listener before initiating rotation
        instrumentation.uiAutomation.setOnAccessibilityEventListener { event ->
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // On API 28 and later only a window-bounds change counts as finished; older
                // versions accept any windows-changed event.
                if (event.windowChanges == AccessibilityEvent.WINDOWS_CHANGE_BOUNDS) {
                    rotationComplete.complete(Unit)
                }
            } else if (event.eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
                rotationComplete.complete(Unit)
            }
        }

        // Initiate the rotation
        if (shouldStartRotation) {
            instrumentation.uiAutomation.setRotation(UiAutomation.ROTATION_FREEZE_90)
        } else {
            instrumentation.uiAutomation.setRotation(UiAutomation.ROTATION_FREEZE_0)
        }

        // Wait for completion with timeout
        try {
            // Waits at most 2000 ms; on timeout the error is only logged and the method returns
            // normally, so the caller compares bounds anyway.
            withTimeout(2000){
                DeferredWaitTask(rotationComplete, this@AndroidInstrumentationProvider).execute()
            }
        } catch (e: TimeoutCancellationException) {
            AxeLogger.screenRotationTimeout(e)
        } finally {
            // Runs on success and on timeout, so the temporary listener never outlives the wait.
            instrumentation.uiAutomation.setOnAccessibilityEventListener(null)
        }
    }
}
