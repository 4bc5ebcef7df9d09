/*
 * Checks that AxeDevTools' HTML report and text summary cover every scan in a session, and that no
 * files are produced before any scan.
 */
package com.deque.mobile.devtools

import android.widget.ImageView
import com.deque.mobile.devtools.TestHost.KEY
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.device.ShadowDeviceUiAutomation

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceUiAutomation::class])
class ReportTest {
    @Test
    fun reportListsEveryCachedScan() = TestHost.withServer {
        TestHost.show({ ImageView(it).apply { id = android.R.id.icon; minimumWidth = 60; minimumHeight = 60; setOnClickListener { } } })
        val axe = AxeDevTools()
        // With no scans yet, no report paths come back.
        assertEquals(emptyList<String>(), axe.generateHtmlReportAndSummary("Nothing yet"))
        axe.setInstrumentation(TestHost.instrumentation)
        // An empty project id and false start a local session with uploading turned off.
        axe.startScanSession(KEY, "", TestHost.serverUrl, false)
        axe.setScanName("First").scan()
        axe.setScanName("Second").scan()
        // The two returned paths are read as the HTML report and then the summary.
        val (html, summary) = axe.generateHtmlReportAndSummary("Release check").map { File(it).readText() }
        assertTrue(html, html.contains("Scan 1: ") && html.contains("Scan 2: "))
        // Each rule result is one table row: the rule id, the view id plus any further text, and
        // the status.
        assertTrue(Regex("<tr><td>image-view-name</td><td>android:id/icon [^<]*</td><td>FAIL</td></tr>").containsMatchIn(html))
        assertTrue(summary, summary.startsWith("Scans: 2"))
    }
}
