// Stand-in for the device side of UiAutomation that Robolectric (the host) lacks: a Robolectric
// shadow that tests and the example name in @Config(shadows = ...). It keeps the accessibility
// event listener (tests hand it the events the system would send) and the accessibility
// service info the library reads and restores, reports the device idle once the main looper has
// run, and answers screen queries made off the main
// thread (the auto scan's worker) on the main looper, as a device would answer them from any thread.
package standin.device

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.UiAutomation
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowUiAutomation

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

    @Implementation
    protected fun setServiceInfo(info: AccessibilityServiceInfo) {
        serviceInfo = info
    }

    /** The device is idle once the main looper has run what it was given. */
    @Implementation
    protected fun waitForIdle(idleTimeoutMillis: Long, globalTimeoutMillis: Long) {
        if (Looper.myLooper() == Looper.getMainLooper()) ShadowLooper.idleMainLooper()
    }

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
}
