/*
 * Shows how an app's test scans a screen. It starts a results server with one demo account owning
 * demo-project, then shows an activity holding a title, an icon button with no description and a
 * Pay button. Once the screen is visible, it gives AxeDevTools the instrumentation, opens a scan
 * session and scans. It prints the failing and passing rule results, saves the result locally and
 * uploads it. Finally it prints how many results the server holds and where the HTML report and
 * summary went.
 */
package example

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.deque.mobile.devtools.AxeDevTools
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.device.ShadowDeviceUiAutomation
import standin.server.ResultsServer

/**
 * Scans a screen the way an app's instrumentation test does, with Robolectric as the device and the
 * stand-in results server on loopback.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceUiAutomation::class])
class ScanExample {
    @Test
    fun scanTheScreen() = ResultsServer(
        listOf(ResultsServer.Account("demo-key", "demo-user", "demo@example.org", "Demo Org", "demo-enterprise", setOf("demo-project"))),
    ).start().use { server ->
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val activity = controller.get()
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply { text = "Checkout" })
            // An icon button without a description: something to find.
            addView(ImageButton(activity).apply { id = android.R.id.icon; minimumWidth = 96; minimumHeight = 96; setOnClickListener { } })
            addView(Button(activity).apply { text = "Pay"; setOnClickListener { } })
        })
        controller.start().resume().visible()
        // Without idling, tasks the lifecycle queued on the main looper would still be pending
        // when the scan reads the screen.
        shadowOf(Looper.getMainLooper()).idle()

        val axe = AxeDevTools()
        axe.setInstrumentation(InstrumentationRegistry.getInstrumentation())
        axe.startScanSession("demo-key", "demo-project", server.url)
        // scan gives null when the session is not signed in, as SessionTest shows. error turns
        // that null into a failed test.
        val result = axe.scan() ?: error("The scan did not run: see the log")
        // Only FAIL and PASS are printed, so other statuses such as INAPPLICABLE are dropped. A
        // view with no resource id is named by class: the Pay button prints as
        // android.widget.Button, while the icon prints its resource id.
        result.serializedResult.axeRuleResults.filter { it.status == "FAIL" || it.status == "PASS" }
            .forEach { println("${it.status} ${it.ruleId}: ${it.viewIdResourceName ?: it.className}") }
        result.saveResultToLocalStorage("example")
        result.uploadToDashboard()
        // If the server holds no list for demo-project, the count prints as 0.
        println("The server holds ${server.projectResults["demo-project"]?.size ?: 0} result(s) for demo-project")
        println("Report and summary: ${axe.generateHtmlReportAndSummary("Example")}")
    }
}
