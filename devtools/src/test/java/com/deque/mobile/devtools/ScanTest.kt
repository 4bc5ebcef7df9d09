/*
 * Robolectric tests of single scans through AxeDevTools with uploading turned off. They cover
 * which rules pass or fail on a known screen, how ignore lists, a scan name and tags shape one
 * scan and are later undone, and the screen-orientation rule. They also cover a pixel-based custom
 * contrast rule, local saving, scans refused without a session or instrumentation, role resolution
 * for range widgets, and the Espresso idling resource config. showProblemScreen pairs an
 * unlabeled, clickable blue image with a labeled button, so the name rules have one failing view
 * and one passing view. Results are read through statuses, filtered to one rule on one view id.
 */
package com.deque.mobile.devtools

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.test.espresso.IdlingRegistry
import com.deque.axe.android.accessibilitynodeutils.AndroidElementRole
import com.deque.axe.android.wrappers.AxeProps
import com.deque.mobile.devtools.TestHost.KEY
import com.deque.mobile.devtools.internal.ElementRoleResolver
import com.deque.mobile.devtools.rules.ColorContrast
import com.deque.mobile.devtools.testingconfigs.AxeDevToolsEspressoConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import standin.device.ShadowDeviceUiAutomation

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceUiAutomation::class])
class ScanTest {
    /**
     * Returns every status for that rule on that view, in result order; an empty list means there
     * was no result at all, which differs from IGNORED.
     */
    private fun statuses(handler: ScanResultHandler, rule: String, viewId: String) = handler.serializedResult.axeRuleResults
        .filter { it.ruleId == rule && it.viewIdResourceName == viewId }.map { it.status }

    private fun showProblemScreen() = TestHost.show(
        { ImageView(it).apply { id = android.R.id.icon; setBackgroundColor(Color.BLUE); minimumWidth = 100; minimumHeight = 100; setOnClickListener { } } },
        { Button(it).apply { id = android.R.id.button1; text = "Send" } },
    )

    /**
     * An empty project id and false start a session with uploading off, as the message checked in
     * the saved-result test confirms.
     */
    private fun localSession(): AxeDevTools = AxeDevTools().apply {
        setInstrumentation(TestHost.instrumentation)
        startScanSession(KEY, "", TestHost.serverUrl, false)
    }

    @Test
    fun scanJudgesTheViewsOnScreen() = TestHost.withServer {
        showProblemScreen()
        val handler = localSession().scan()!!
        assertEquals(listOf("FAIL"), statuses(handler, "active-view-name", "android:id/icon"))
        assertEquals(listOf("FAIL"), statuses(handler, "image-view-name", "android:id/icon"))
        assertEquals(listOf("PASS"), statuses(handler, "active-view-name", "android:id/button1"))
        // Leaving out INAPPLICABLE entries leaves exactly one judged screen-orientation result.
        assertEquals(1, handler.serializedResult.axeRuleResults.count { it.ruleId == "screen-orientation" && it.status != "INAPPLICABLE" })
    }

    @Test
    fun scanConfigurationChangesTheNextScan() = TestHost.withServer {
        showProblemScreen()
        val axe = localSession()
        // An unknown rule id is accepted without error.
        axe.ignoreRules(listOf("image-view-name", "no-such-rule"))
        axe.ignoreByViewIdResourceName("android:id/icon", listOf("active-view-name"))
        axe.ignoreExperimental()
        axe.setScanName("Checkout")
        axe.tagScanAs(setOf("smoke"))
        var handler = axe.scan()!!
        // An ignored rule leaves no result for the view, while the ignored view below still
        // reports IGNORED.
        assertEquals(emptyList<String>(), statuses(handler, "image-view-name", "android:id/icon"))
        assertEquals(listOf("IGNORED"), statuses(handler, "active-view-name", "android:id/icon"))
        // ignoreExperimental removes touch-size-wcag from the results entirely.
        assertTrue(handler.serializedResult.axeRuleResults.none { it.ruleId == "touch-size-wcag" })
        val json = handler.getSerializedResult().toJSON(true)
        // toJSON(true) pretty-prints, which is why a space follows each colon.
        assertTrue(json.contains("\"scanName\": \"Checkout\"") && json.contains("\"smoke\""))

        // resetIgnoredRules and tearDown together undo the ignores and the scan name for the next
        // scan.
        axe.resetIgnoredRules().tearDown()
        handler = axe.scan()!!
        assertEquals(listOf("FAIL"), statuses(handler, "active-view-name", "android:id/icon"))
        assertEquals(listOf("FAIL"), statuses(handler, "image-view-name", "android:id/icon"))
        assertNull(handler.getSerializedResult().scanName)
    }

    @Test
    fun screenOrientationPassesOnlyWhenTheScreenTurns() = TestHost.withServer {
        val activity = TestHost.show({ TextView(it).apply { text = "Turns" } })
        val axe = localSession()
        val orientation = { axe.scan()!!.serializedResult.axeRuleResults.filter { it.ruleId == "screen-orientation" && it.status != "INAPPLICABLE" }.map { it.status } }
        // The activity is free to turn, so the rule passes.
        assertEquals(listOf("PASS"), orientation())
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Once locked to portrait, the screen cannot turn and the same rule fails.
        assertEquals(listOf("FAIL"), orientation())
    }

    @Test
    fun colorContrastCustomRuleJudgesThePixels() = TestHost.withServer {
        TestHost.show(
            { TextView(it).apply { id = android.R.id.text1; text = "Faint"; textSize = 40f; setTextColor(Color.rgb(0xBB, 0xBB, 0xBB)); setBackgroundColor(Color.WHITE) } },
            { TextView(it).apply { id = android.R.id.text2; text = "Clear"; textSize = 40f; setTextColor(Color.BLACK); setBackgroundColor(Color.WHITE) } },
        )
        // Adding the rule twice still gives one result per view, as the single-entry lists below
        // show.
        val axe = localSession().addCustomRule(ColorContrast::class.java).addCustomRule(ColorContrast::class.java)
        axe.scan()
        val handler = axe.scan()!!
        // Text of #BBBBBB on white has a contrast ratio of about 1.9:1, while black on white is
        // 21:1.
        assertEquals(listOf("FAIL"), statuses(handler, "ColorContrast", "android:id/text1"))
        assertEquals(listOf("PASS"), statuses(handler, "ColorContrast", "android:id/text2"))
        // Without a screenshot the rule does not apply, rather than failing.
        assertFalse(ColorContrast().apply { setup(null, null) }.isApplicable(AxeProps()))
    }

    @Test
    fun resultIsSavedLocallyAndUploadIsSkipped() = TestHost.withServer {
        showProblemScreen()
        val axe = localSession()
        axe.setScanName("Saved scan")
        val handler = axe.scan()!!
        handler.saveResultToLocalStorage("mine")
        // The newest "Result saved at" log line gives the file's path.
        val path = ShadowLog.getLogsForTag("AxeDevTools").map { it.msg }.last { it.startsWith("Result saved at ") }.removePrefix("Result saved at ")
        // The file name is the given prefix, a number and "-axe-result.json", under AxeTestCases.
        assertTrue(path, Regex(".*/AxeTestCases/mine-\\d+-axe-result\\.json").matches(path))
        assertTrue(File(path).readText().contains("Saved scan"))
        assertEquals("Results were not uploaded: this session was started with result uploading turned off.", handler.uploadToDashboard().message)
        // The refused upload reached neither of the server's result stores.
        assertTrue(TestHost.server.projectResults.isEmpty() && TestHost.server.dashboardResults.isEmpty())
    }

    @Test
    fun scanWithoutSessionOrInstrumentationReturnsNull() = TestHost.withServer {
        showProblemScreen()
        val axe = AxeDevTools()
        axe.setInstrumentation(TestHost.instrumentation)
        // Instrumentation without a session gives null and logs the sign-in message.
        assertNull(axe.scan())
        val unconfigured = AxeDevTools().startScanSession(KEY, "", TestHost.serverUrl, false)
        // A session without instrumentation also gives null and logs the other message.
        assertNull(unconfigured.scan())
        val logs = ShadowLog.getLogsForTag("AxeDevTools").map { it.msg }
        assertTrue(logs.contains("Not signed in: start a session before scanning."))
        assertTrue(logs.contains("No instrumentation: call setInstrumentation() before scanning."))
    }

    @Test
    fun rangeRolesTellProgressFromSeekControls() {
        TestHost.show(
            { ProgressBar(it, null, android.R.attr.progressBarStyleHorizontal).apply { id = android.R.id.progress; isIndeterminate = false; max = 100; progress = 40 } },
            { android.widget.SeekBar(it).apply { id = android.R.id.input; max = 100; progress = 40 } },
        )
        val root = TestHost.instrumentation.uiAutomation.rootInActiveWindow
        val role = { id: String -> ElementRoleResolver.resolveRole(AccessibilityNodeInfoCompat.wrap(root.findAccessibilityNodeInfosByViewId(id).single())) }
        assertEquals(AndroidElementRole.PROGRESS_BAR, role("android:id/progress"))
        // Both widgets share the same 0 to 100 range at 40, yet resolve to different roles.
        assertEquals(AndroidElementRole.SEEK_CONTROL, role("android:id/input"))
    }

    @Test
    fun espressoConfigRegistersOnceAndCounts() {
        val registry = IdlingRegistry.getInstance()
        val config = AxeDevToolsEspressoConfig(registry)
        config.registerIdlingResource()
        // The second registration is ignored, since single below requires exactly one resource
        // under this name.
        config.registerIdlingResource()
        val resource = registry.resources.single { it.name == "com.deque.mobile.devtools" }
        config.incrementCount()
        // A count above zero reports busy; back at zero, the resource reports idle.
        assertFalse(resource.isIdleNow)
        config.decrementCount()
        assertTrue(resource.isIdleNow)
        config.unregisterIdlingResource()
        assertTrue(registry.resources.none { it.name == "com.deque.mobile.devtools" })
    }
}
