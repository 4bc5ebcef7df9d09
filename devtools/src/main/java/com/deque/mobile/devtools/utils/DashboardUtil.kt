/*
 * Wraps a results dashboard service to log in with an API key, keep the usage service configured
 * from the dashboard's user info, and tear the session down on disconnect. The login with three
 * arguments checks the server URL, authorizes the key, stores a session id in AuthSession when a
 * project id is given, configures the usage service, then sends analytics and usage LOGIN events.
 * startSession, the no-argument login and refreshSession reuse these two paths. The network
 * handler and uploads flag are lambdas, so they are read at call time.
 */
package com.deque.mobile.devtools.utils

import com.deque.axe.android.AxeNetworkHandler
import com.deque.mobile.devtools.configs.UserAnalytics
import com.deque.networking.AxeLogger
import com.deque.networking.analytics.AmplitudeEventProps
import com.deque.networking.analytics.AmplitudeEventType
import com.deque.networking.analytics.AnalyticsService
import com.deque.networking.interfaces.ResultsDashboard
import com.deque.networking.models.HealthCheck
import com.deque.networking.models.auth.ApiKey
import com.deque.networking.session.AuthSession
import com.deque.networking.usageservice.UsageService
import com.deque.networking.usageservice.UsageServiceConfig
import com.deque.networking.usageservice.UsageServiceEvent
import com.deque.networking.usageservice.legacyUsageServiceUrl
import kotlinx.coroutines.runBlocking

internal class DashboardUtil(
    val dashboardService: ResultsDashboard,
    val usageService: UsageService,
    val axeNetworkHandler: () -> AxeNetworkHandler?,
    val uploadsEnabled: () -> Boolean
) {
    fun login(apiKey: String, projectId: String, serverUrl: String) {
        HealthCheck.checkDbUrl(serverUrl)

        val request = ApiKey(apiKey)

        dashboardService.authorize(request, serverUrl)

        // A blank project id leaves AuthSession.sessionId unchanged and only logs, and login still
        // goes on to configure and send events.
        if (projectId.isNotBlank()) {
            runBlocking {
                AuthSession.sessionId = dashboardService.getSessionId(projectId)
            }
        } else {
            AxeLogger.noProjectIdProvided()
        }

        configureUsageService()

        AnalyticsService.sendEvent(
            AmplitudeEventType.LOGIN_API_KEY,
            AmplitudeEventProps(projectId = projectId)
        )
        usageService.sendEvent(
            UsageServiceEvent.LOGIN
        )
    }

    val resultsDashboard: ResultsDashboard
        get() = dashboardService

    val isAuthenticated: Boolean
        get() {
            AnalyticsService.sendEvent(
                AmplitudeEventType.LOGIN_IS_USER_AUTHENTICATED
            )
            // The login may be held by the dashboard or by the shared AuthSession. The event above
            // is sent on every read, even when this is false.
            return dashboardService.isAuthenticated() || AuthSession.isAuthenticated()
        }

    fun startSession(apiKey: String, projectId: String, serverUrl: String) = login(apiKey, projectId, serverUrl)

    fun authorizeServer(key: ApiKey, serverUrl: String) = dashboardService.authorize(key, serverUrl)

    fun login() = configureUsageService()

    fun refreshSession() = configureUsageService()

    fun networkHandlerFactory() = axeNetworkHandler()

    fun disconnect() {
        // Disconnect resets the usage service and the shared AuthSession before the dashboard
        // itself, and sends the analytics event in between.
        usageService.reset()
        AuthSession.disconnect()
        AnalyticsService.sendEvent(AmplitudeEventType.LOGIN_DISCONNECT)
        dashboardService.disconnect()
    }

    fun configureUsageService() {
        // A failed user-info request becomes null through getOrNull, so errors here skip
        // configuration silently.
        val userInfo = runBlocking {
            dashboardService.getUserInfo()
        }.getOrNull()
        val usageServiceOrg = userInfo?.usageServiceOrg
        // Both null and empty organizations skip configuration and analytics, for example
        // usageServiceOrg "" does nothing.
        if (usageServiceOrg != null && usageServiceOrg != "") {
            usageService.configure(UsageServiceConfig(
                "auth",
                userInfo!!.userId,
                userInfo.email,
                usageServiceOrg,
                legacyUsageServiceUrl()
            ))
            UserAnalytics(userInfo.userId, null).report()
        }
    }

}
