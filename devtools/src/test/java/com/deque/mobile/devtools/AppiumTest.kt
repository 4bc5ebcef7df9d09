/*
 * Robolectric tests that drive AxeAppium the way the Appium driver does, parsing settings from
 * JSON strings and checking responses as maps. Each test runs inside TestHost.withServer against
 * the test server at TestHost.serverUrl, with one unlabeled, clickable image on screen. The tests
 * cover signing in through a service URL, an account URL or an access token, and how one scan's
 * settings shape its result and where that result goes. They also cover report generation,
 * teardown of global state, and the auto scan lifecycle from start through pause, resume, stop and
 * processing. Uploads are counted from the server's stored results for PROJECT.
 */
package com.deque.mobile.devtools

import android.os.Looper
import android.widget.ImageView
import com.deque.axe.android.Axe
import com.deque.axe.android.constants.Config as AxeConfig
import com.deque.mobile.devtools.AutoScanTest.Companion.contentChanged
import com.deque.mobile.devtools.AutoScanTest.Companion.idleUntil
import com.deque.mobile.devtools.TestHost.KEY
import com.deque.mobile.devtools.TestHost.PROJECT
import com.deque.mobile.devtools.TestHost.TOKEN
import com.deque.mobile.devtools.productinterfaces.appium.AxeAppium
import com.deque.mobile.devtools.productinterfaces.appium.settings.AxeAppiumAutoScanSettings
import com.deque.mobile.devtools.productinterfaces.appium.settings.AxeAppiumReportSettings
import com.deque.mobile.devtools.productinterfaces.appium.settings.AxeAppiumScanSettings
import com.deque.mobile.devtools.productinterfaces.appium.settings.AxeAppiumSessionSettings
import com.deque.networking.utils.AxeNodeInfoHierarchyParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.device.ShadowDeviceUiAutomation

/** Plays the Appium driver: settings from request bodies in, response maps out. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceUiAutomation::class])
class AppiumTest {
    private val url get() = TestHost.serverUrl
    private fun session(json: String) = AxeAppiumSessionSettings.fromJson(json)
    /**
     * Parses the settings once and returns a function that scans any AxeAppium with them and turns
     * the response into a map; the settings default to empty JSON.
     */
    private fun scan(json: String = "{}") = AxeAppiumScanSettings.fromJson(json).let { settings -> { appium: AxeAppium -> appium.scan(settings).toMap() } }
    /**
     * Number of results the server stored under PROJECT, or 0 when there are none.
     */
    private val uploaded get() = TestHost.server.projectResults[PROJECT]?.size ?: 0

    private fun appium(): AxeAppium {
        // An unlabeled, clickable 60x60 image, which the tests expect to fail image-view-name.
        TestHost.show({ ImageView(it).apply { id = android.R.id.icon; minimumWidth = 60; minimumHeight = 60; setOnClickListener { } } })
        return AxeAppium()
    }

    @Test
    fun sessionsForEachWayOfSigningIn() = TestHost.withServer {
        val appium = appium()
        val ok = appium.startSession(session("""{"apiKey":"$KEY","axeServiceUrl":"$url"}""")).toMap()
        assertEquals("Authentication successful", ok["message"])
        // A service-URL session returns a result key with each scan.
        assertNotNull(scan()(appium)["axeResultKey"])
        appium.startSession(session("""{"apiKey":"$KEY","projectId":"$PROJECT","axeServiceUrl":"$url"}"""))
        assertNotNull(scan()(appium)["axeResultKey"])
        // Both service-URL scans reached the dashboard results, whether or not a project id was
        // given.
        assertEquals(2, TestHost.server.dashboardResults.size)

        appium.startSession(session("""{"apiKey":"$KEY","projectId":"$PROJECT","axeAccountURL":"$url"}"""))
        // An account URL with a project returns no result key and stores the result under PROJECT
        // instead.
        assertNull(scan()(appium)["axeResultKey"])
        assertEquals(1, uploaded)
        // An account URL without a project id is refused unless uploads are turned off, as the
        // next session does.
        assertThrows(IllegalArgumentException::class.java) { appium.startSession(session("""{"apiKey":"$KEY","axeAccountURL":"$url"}""")) }
        appium.startSession(session("""{"apiKey":"$KEY","axeAccountURL":"$url","axeUploadResults":false}"""))
        assertNull(scan()(appium)["axeResultKey"])
        appium.startSession(session("""{"accessToken":"$TOKEN","axeAccountURL":"$url"}"""))
        assertNull(scan()(appium)["axeResultKey"])
        // Still 1: neither the upload-off session nor the access-token session uploaded anything.
        assertEquals(1, uploaded)
        // A wrong key fails authentication with IllegalStateException rather than
        // IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { appium.startSession(session("""{"apiKey":"wrong","axeServiceUrl":"$url"}""")) }

        appium.endSession()
        // After endSession, report generation is refused as signed out.
        val signedOut = assertThrows(IllegalStateException::class.java) { appium.generateReport(AxeAppiumReportSettings.fromJson("{}")) }
        assertEquals("User is not authenticated", signedOut.message)
    }

    @Test
    fun scanSettingsReachTheResultAndRouting() = TestHost.withServer {
        val appium = appium()
        appium.startSession(session("""{"apiKey":"$KEY","projectId":"$PROJECT","axeAccountURL":"$url"}"""))
        val result = scan("""{"apiKey":"$KEY","scanName":"Cart","tags":["a","b"],"ignoreRules":["image-view-name"],"ignoreExperimental":true}""")(appium)
        assertEquals("Cart", result["scanName"])
        assertEquals(listOf("a", "b"), result["tags"])
        val ruleIds = { scanned: Map<String, Any?> -> (scanned["axeRuleResults"] as List<*>).map { (it as Map<*, *>)["ruleId"] }.toSet() }
        // With image-view-name ignored and ignoreExperimental set, only these two rules report;
        // touch-size-wcag comes back in the next, plain scan.
        assertEquals(setOf("active-view-name", "screen-orientation"), ruleIds(result))
        assertEquals(1, uploaded)
        // Turning uploadToDashboard off for one scan in this project session throws.
        assertThrows(IllegalStateException::class.java) { scan("""{"uploadToDashboard":false}""")(appium) }
        // The rules one scan ignores run again in the next.
        assertEquals(setOf("active-view-name", "image-view-name", "screen-orientation", "touch-size-wcag"), ruleIds(scan()(appium)))

        val report = appium.generateReport(AxeAppiumReportSettings.fromJson("""{"scanName":"Appium report"}""")).toMap()
        assertEquals(2, (report["reportFiles"] as List<*>).size)
        appium.setProductVersion("appium-2")
        // setProductVersion writes the global Config value; tearDown then clears it along with the
        // global scan name.
        assertEquals("appium-2", AxeConfig.PRODUCT_VERSION)
        appium.tearDown()
        assertNull(AxeConfig.PRODUCT_VERSION)
        assertNull(Axe.scanName)
    }

    @Test
    fun autoScanIsStoredProcessedAndUploaded() = TestHost.withServer {
        val appium = appium()
        val noScan = assertThrows(IllegalStateException::class.java) { appium.pauseAutoScan() }
        assertTrue(noScan.message!!.startsWith("No active auto scan session."))
        assertThrows(IllegalStateException::class.java) { appium.resumeAutoScan() }
        val pkg = TestHost.instrumentation.targetContext.packageName
        val settings = AxeAppiumAutoScanSettings.fromJson("""{"apiKey":"$KEY","projectId":"$PROJECT","axeAccountURL":"$url"}""")
        assertEquals("Auto scan started", appium.startAutoScan(settings, pkg).toMap()["message"])
        // Runs the tasks the start posted to the main looper before any event is sent.
        shadowOf(Looper.getMainLooper()).idle()
        val parser = AxeNodeInfoHierarchyParser()
        contentChanged(pkg)
        // One content-changed event for the target package leads to exactly one stored hierarchy
        // file.
        idleUntil { parser.storedHierarchyJSONFiles().size == 1 }

        assertEquals("Auto scan paused", appium.pauseAutoScan().toMap()["message"])
        assertEquals("Auto scan resumed", appium.resumeAutoScan().toMap()["message"])
        assertEquals(1, appium.stopAutoScan().toMap()["fileCount"])
        val processed = appium.processAutoScanResults().toMap()
        // Processing the one stored screen succeeds, fails none and uploads the result; its report
        // names the failing icon.
        assertEquals(listOf(1, 0, "ok"), listOf(processed["processedCount"], processed["failedCount"], processed["uploadStatus"]))
        assertTrue(processed["scanReport"].toString().contains("FAIL image-view-name on android:id/icon"))
        assertEquals(1, uploaded)
    }
}
