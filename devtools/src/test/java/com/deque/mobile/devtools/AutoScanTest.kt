/*
 * Robolectric tests for the auto scan test runner, its argument and credential handling,
 * duplicate-screen detection, and the runner builder's one-second pause after each test. The
 * companion helpers stand in for the device: contentChanged sends a window-content-changed event
 * through the shadowed UiAutomation, and idleUntil steps the main looper until a condition holds;
 * AppiumTest reuses both. The runner test calls onCreate for real and then performs onStart's
 * steps by hand on the host instrumentation. It checks that a new screen is stored once, that a
 * repeat is logged as a duplicate, and that finish clears the scan name and stops the controller's
 * scope.
 */
package com.deque.mobile.devtools

import android.os.Bundle
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import com.deque.axe.android.Axe
import com.deque.mobile.devtools.TestHost.KEY
import com.deque.mobile.devtools.TestHost.PROJECT
import com.deque.mobile.devtools.internal.AndroidInstrumentationProvider
import com.deque.mobile.devtools.productinterfaces.AxeAutoScan
import com.deque.mobile.devtools.productinterfaces.DevToolsAutoScan
import com.deque.networking.utils.AxeNodeInfoHierarchyParser
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import standin.device.ShadowDeviceUiAutomation

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceUiAutomation::class])
class AutoScanTest {
    companion object {
        /** Plays the device: hands UiAutomation's listener the event the system would send. */
        fun contentChanged(packageName: String) = (Shadow.extract(TestHost.instrumentation.uiAutomation) as ShadowDeviceUiAutomation)
            .dispatch(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { this.packageName = packageName })

        /** Runs the main looper (the debounce, and the worker's screen queries) until [done]. */
        fun idleUntil(done: () -> Boolean) {
            // Gives up after 30 seconds of wall time; the final assert then fails the test with
            // "timed out".
            val end = System.currentTimeMillis() + 30_000
            // Each pass moves the main looper's clock forward by 50 ms, so delayed tasks come due.
            while (!done() && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            assertTrue("timed out", done())
        }
    }

    /**
     * Builds a runner whose arguments are set directly, skipping onCreate, so
     * configureAuthentication can be tested on its own.
     */
    private fun runner(vararg args: Pair<String, String>) = AxeDevToolsTestRunner().apply {
        axeArguments = Bundle().apply { args.forEach { putString(it.first, it.second) } }
    }

    @Test
    fun runnerAutoScanStoresEachNewScreenOnce() = TestHost.withServer {
        val host = InstrumentationRegistry.getInstrumentation()
        val activity = TestHost.show({ Button(it).apply { text = "Pay" } })
        val args = Bundle().apply {
            putString("axeAutoScanMode", "true"); putString("axeMobileApiKey", KEY); putString("axeProjectId", PROJECT)
            putString("axeServerUrl", TestHost.serverUrl)
        }
        val runner = AxeDevToolsTestRunner()
        // onCreate: the runner's own part runs; the host cannot start a real instrumentation after it.
        val monitor = ActivityLifecycleMonitorRegistry.getInstance()
        runCatching { runner.onCreate(args) }
        InstrumentationRegistry.registerInstance(host, Bundle())
        ActivityLifecycleMonitorRegistry.registerInstance(monitor)
        assertEquals(KEY, runner.axeArguments.getString("axeMobileApiKey"))
        // The bundle passed to onCreate was trimmed in place, while axeArguments above kept the
        // key.
        assertFalse(args.containsKey("axeMobileApiKey") || args.containsKey("axeProjectId") || args.containsKey("axeServerUrl"))
        assertEquals(AxeRunnerBuilder::class.java.name, args.getString("runnerBuilder"))

        // onStart's steps, on the host's instrumentation.
        val autoScan = DevToolsAutoScan()
        runner.configureAuthentication(autoScan)
        assertTrue(autoScan.scanner.isAuthenticated)
        val scanController = AxeAutoScan.scanCache
        scanController.environment = AndroidInstrumentationProvider(host, scanController.ruleRunnerConfig)
        // Unlike onStart, no scan cache session is started here, and the activity's package is
        // passed directly.
        scanController.startAutoScan(activity.packageName)
        shadowOf(Looper.getMainLooper()).idle()

        val parser = AxeNodeInfoHierarchyParser()
        contentChanged(activity.packageName)
        idleUntil { parser.storedHierarchyJSONFiles().size == 1 }
        val stored = parser.convertFromJson(parser.storedHierarchyJSONFiles().single().readText())!!
        // The stored tree holds the button's text as "PAY", and a screenshot is kept with it.
        assertTrue(stored.tree.values.any { it.text == "PAY" } && stored.screenshot!!.isNotEmpty())
        contentChanged("com.other.app")
        contentChanged(activity.packageName)
        idleUntil { ShadowLog.getLogsForTag("Auto Scan").any { it.msg == "Scan is a duplicate" } }
        // Neither the other app's event nor the repeated screen added a file.
        assertEquals(1, parser.storedHierarchyJSONFiles().size)

        Axe.scanName = "left over"
        // finish is wrapped because the base runner's own finish cannot complete here; the auto
        // scan cleanup runs before that call, so the checks below still hold.
        runCatching { runner.finish(0, Bundle()) }
        assertEquals(null, Axe.scanName)
        // stopAutoScan left the controller's scope with an inactive job.
        assertTrue(scanController.coroutineScope!!.let { !it.coroutineContext[kotlinx.coroutines.Job]!!.isActive })
    }

    @Test
    fun runnerRefusesMissingCredentials() = TestHost.withServer {
        assertThrows(IllegalArgumentException::class.java) { runner().configureAuthentication(DevToolsAutoScan()) }
        assertThrows(IllegalArgumentException::class.java) {
            // A key with an account URL but no project id is refused as well.
            runner("axeMobileApiKey" to KEY, "axeAccountUrl" to TestHost.serverUrl).configureAuthentication(DevToolsAutoScan())
        }
    }

    class Sample {
        @org.junit.Test fun passes() { times.add(System.nanoTime()) }
        @org.junit.Test fun fails() { times.add(System.nanoTime()); throw IllegalStateException("fails") }
        @After fun after() { times.add(System.nanoTime()) }

        companion object { val times = ArrayList<Long>() }
    }

    @Test
    fun runnerBuilderWaitsASecondAfterEachTestBody() {
        val runner = AxeRunnerBuilder().runnerForClass(Sample::class.java)
        assertTrue(runner is AxeTestClassRunner)
        val result = JUnitCore().run(org.junit.runner.Request.runner(runner))
        assertEquals(2, result.runCount)
        assertEquals(1, result.failureCount)
        // Each body-to-after gap is at least one second (10^9 ns), the failing test included.
        Sample.times.chunked(2).forEach { (body, after) -> assertTrue(after - body >= 1_000_000_000L) }
    }
}
