/*
 * Checks how AxeDevTools signs in, scans, uploads and signs out against a loopback results server.
 * Each test runs inside TestHost.withServer, which signs out, clears the Axe tags and scan name,
 * and serves one account whose KEY owns only PROJECT. The tests then read the server's
 * projectResults, dashboardResults and accounts. AuthSession is global, so several tests read it
 * directly.
 */
package com.deque.mobile.devtools

import android.widget.ImageView
import com.deque.mobile.devtools.TestHost.KEY
import com.deque.mobile.devtools.TestHost.PROJECT
import com.deque.networking.session.AuthSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.device.ShadowDeviceUiAutomation

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceUiAutomation::class])
class SessionTest {
    /**
     * Each call builds a fresh AxeDevTools over a newly shown activity. That activity holds one
     * clickable image with no text or description, which gives every scan a view to judge.
     */
    private fun axe() = AxeDevTools().apply {
        TestHost.show({ ImageView(it).apply { setOnClickListener { } } })
        setInstrumentation(TestHost.instrumentation)
    }

    @Test
    fun developerHubSessionUploadsTheBundleToTheProject() = TestHost.withServer {
        val axe = axe().startScanSession(KEY, PROJECT, TestHost.serverUrl)
        val handler = axe.scan()!!
        val uploaded = handler.uploadToDashboard()
        // A null message on the upload outcome is what counts as success here.
        assertNull(uploaded.message)
        // The single() call fails unless exactly one bundle reached PROJECT. Matching createdAt
        // ties that bundle to this scan.
        val held = TestHost.server.projectResults[PROJECT]!!.single()
        assertTrue(held.contains("\"createdAt\":${handler.serializedResult.createdAt}"))
        // The session is checked again before each scan: a key revoked meanwhile ends it.
        TestHost.server.accounts.clear()
        assertNull(axe.scan())
        assertFalse(axe.isUserAuthenticated())
    }

    @Test
    fun developerHubSessionRefusals() = TestHost.withServer {
        // The project id is a single space, so it counts as blank. It must throw before any
        // sign-in, with the message prefix checked below.
        val blank = assertThrows(IllegalArgumentException::class.java) { axe().startScanSession(KEY, " ", TestHost.serverUrl) }
        assertTrue(blank.message!!.startsWith("Uploading results requires a 'projectId'."))
        // A wrong key throws nothing: the session simply stays signed out, and scan gives null.
        val axe = axe().startScanSession("wrong-key", PROJECT, TestHost.serverUrl)
        assertFalse(axe.isUserAuthenticated())
        assertNull(axe.scan())
        // KEY is valid, but its account holds only PROJECT, so asking for "other-project" leaves
        // the global AuthSession signed out.
        axe().startScanSession(KEY, "other-project", TestHost.serverUrl)
        assertFalse(AuthSession.isAuthenticated())
    }

    @Test
    fun legacyDashboardPostsFetchesAndDeletesResults() = TestHost.withServer {
        @Suppress("DEPRECATION")
        val axe = axe().startSession(KEY, PROJECT, TestHost.serverUrl)
        assertTrue(axe.isUserAuthenticated())
        assertNotNull(AuthSession.sessionId)
        val handler = axe.scan()!!
        assertEquals(AuthSession.sessionId, handler.serializedResult.sessionId)
        // The returned key is how getResult and deleteResult find this upload again.
        val key = handler.uploadToDashboard().axeDevToolsResultKey!!
        @Suppress("DEPRECATION")
        val stored = axe.getResult(key)!!
        assertEquals(handler.serializedResult.createdAt, stored.axeResult!!.createdAt)
        @Suppress("DEPRECATION")
        val readBack = handler.uploadToDashboard(uploadOnly = false)!!
        assertEquals(handler.serializedResult.createdAt, readBack.axeResult!!.createdAt)
        assertEquals(2, TestHost.server.dashboardResults.size)
        @Suppress("DEPRECATION")
        axe.deleteResult(key)
        assertEquals(1, TestHost.server.dashboardResults.size)
        @Suppress("DEPRECATION")
        assertNull(axe.getResult(key))

        axe.disconnect()
        assertFalse(axe.isUserAuthenticated())
        assertNull(axe.scan())
    }

    @Test
    fun loginWithApiKeyChecksTheUrlBeforeTheKey() = TestHost.withServer {
        @Suppress("DEPRECATION")
        assertThrows(IllegalArgumentException::class.java) { axe().loginWithApiKey(KEY, "not a url") }
        @Suppress("DEPRECATION")
        val axe = axe().loginWithApiKey(KEY, TestHost.serverUrl)
        assertTrue(axe.isUserAuthenticated())
        assertNotNull(axe.scan())
    }
}
