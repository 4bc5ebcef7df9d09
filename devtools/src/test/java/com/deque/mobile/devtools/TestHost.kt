/*
 * Gives the devtools tests a fresh results server and a visible screen. withServer signs out of
 * AuthSession and clears Axe.tags and Axe.scanName, because these are process-wide and would
 * otherwise leak from one test into the next. It then starts a server with one account (KEY owning
 * PROJECT) and the access token TOKEN, runs the test, and closes the server. show builds a
 * started, resumed, visible activity from view factories.
 */
package com.deque.mobile.devtools

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.test.platform.app.InstrumentationRegistry
import com.deque.axe.android.Axe
import com.deque.networking.session.AuthSession
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.server.ResultsServer

/** What the app's test would have: a results server on loopback and a screen on the device. */
object TestHost {
    const val KEY = "test-key"
    const val PROJECT = "project-1"
    const val TOKEN = "test-token"

    /**
     * This is lateinit, so reading server or serverUrl before the first withServer call throws
     * UninitializedPropertyAccessException. After a test ends, it still points at the closed
     * server.
     */
    lateinit var server: ResultsServer
    val serverUrl get() = server.url

    /** Runs the test against a fresh server, signed out and with no scan name or tags. */
    fun withServer(test: () -> Unit) {
        AuthSession.disconnect()
        Axe.tags = emptySet()
        Axe.scanName = null
        server = ResultsServer(
            listOf(ResultsServer.Account(KEY, "user-1", "user@example.org", "Example Org", "ent-1", setOf(PROJECT))),
            accessTokens = setOf(TOKEN),
        ).start()
        // use closes the server even when the test throws.
        server.use { test() }
    }

    val instrumentation get() = InstrumentationRegistry.getInstrumentation()

    /** Shows the views in a started, visible activity. */
    fun show(vararg views: (Activity) -> View): Activity {
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val activity = controller.get()
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Each factory receives the activity as its context, and the views stack vertically in
            // argument order.
            views.forEach { addView(it(activity)) }
        })
        controller.start().resume().visible()
        // Idling runs the main-looper tasks the lifecycle calls queued, so the views are attached
        // before anyone scans them.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }
}
