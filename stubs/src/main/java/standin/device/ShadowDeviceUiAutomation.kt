// Stand-in for the device side of UiAutomation that Robolectric (the host) lacks: a Robolectric
// shadow that tests and the example name in @Config(shadows = ...). It keeps the accessibility
// event listener (tests hand it the events the system would send) and the accessibility service
// info the library reads and restores, reports the device idle once the main looper has run, and
// answers screen queries made off the main thread (the auto scan's worker) on the main looper, as a
// device would answer them from any thread. It turns the screen: a rotation lays the windows out at
// the new size and tells the listener their bounds changed, unless the foreground activity fixes its
// orientation, whose window keeps its size.
package standin.device

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.UiAutomation
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.WindowManagerGlobal
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowUiAutomation
import org.robolectric.shadows.ShadowViewRootImpl

@Implements(UiAutomation::class)
class ShadowDeviceUiAutomation : ShadowUiAutomation() {
    private var serviceInfo = AccessibilityServiceInfo()
    private var listener: UiAutomation.OnAccessibilityEventListener? = null

    @Implementation
    protected fun setOnAccessibilityEventListener(listener: UiAutomation.OnAccessibilityEventListener?) {
        this.listener = listener
    }

    /** Hands the listener an event, as the system does when the screen changes. */
    fun dispatch(event: AccessibilityEvent) {
        listener?.onAccessibilityEvent(event)
    }

    @Implementation
    protected fun getServiceInfo(): AccessibilityServiceInfo = serviceInfo

    /**
     * This only stores the info. UiAutomation hands it to the system, whose event types then
     * filter what arrives; here dispatch passes every event to the listener whatever the info
     * says.
     */
    @Implementation
    protected fun setServiceInfo(info: AccessibilityServiceInfo) {
        serviceInfo = info
    }

    /** The device is idle once the main looper has run what it was given. */
    @Implementation
    protected fun waitForIdle(idleTimeoutMillis: Long, globalTimeoutMillis: Long) {
        if (Looper.myLooper() == Looper.getMainLooper()) ShadowLooper.idleMainLooper()
    }

    /** Turns the screen, as a device's window manager does for the foreground activity. */
    @Implementation
    override fun setRotation(rotation: Int): Boolean = onMain {
        val foreground = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).lastOrNull()
        if (foreground?.requestedOrientation in FIXED_ORIENTATIONS) return@onMain true
        val before = rootBounds()
        super.setRotation(rotation).also {
            WindowManagerGlobal.getInstance().windowViews.forEach { window ->
                window.viewRootImpl?.let { Shadow.extract<ShadowViewRootImpl>(it).callDispatchResized() }
            }
            ShadowLooper.idleMainLooper()
            if (rootBounds() != before) {
                dispatch(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOWS_CHANGED).apply {
                    windowChanges = AccessibilityEvent.WINDOWS_CHANGE_BOUNDS
                })
            }
        }
    }

    private fun rootBounds() = super.getRootInActiveWindow()?.let { Rect().apply(it::getBoundsInScreen) }

    @Implementation
    override fun getRootInActiveWindow(): AccessibilityNodeInfo? = onMain { super.getRootInActiveWindow() }

    @Implementation
    override fun getRootInActiveWindow(prefetchingStrategy: Int): AccessibilityNodeInfo? =
        onMain { super.getRootInActiveWindow(prefetchingStrategy) }

    @Implementation
    override fun takeScreenshot(): Bitmap? = onMain { super.takeScreenshot() }

    private fun <T> onMain(query: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return query()
        val task = FutureTask(query)
        Handler(Looper.getMainLooper()).post(task)
        return task.get(60, TimeUnit.SECONDS)
    }

    private companion object {
        val FIXED_ORIENTATIONS = setOf(
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_LOCKED,
        )
    }
}
