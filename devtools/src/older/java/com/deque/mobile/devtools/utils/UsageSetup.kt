/*
 * Holds the results dashboard service together with shared mutable state, a usage service and a
 * session id, that the helper classes in this package use. initUsageService fetches user info and,
 * when the org is non-empty, creates the usage service and sends device and user info.
 */
package com.deque.mobile.devtools.utils

import com.deque.mobile.devtools.configs.UserAnalyticsInfo
import com.deque.networking.interfaces.ResultsDashboard
import com.deque.networking.usageservice.UsageService
import com.deque.networking.usageservice.UsageServiceConfig
import kotlinx.coroutines.runBlocking

internal class UsageSetup(
    val dashboardService: ResultsDashboard
) {
    var usageService: UsageService? = null
    var sessionId: String? = null

    /**
     * Initializes the usage service for the current session.
     */
    fun initUsageService() {
        // The calling thread waits here until the suspending user-info request finishes.
        val userInfo = runBlocking {
            dashboardService.getUserInfo()
        }
        if (userInfo.isSuccess) {
            with(
                userInfo.getOrThrow()
            ) {
                // A failed request or an empty org leaves usageService as it was, which is null
                // unless an earlier call set it.
                if (usageServiceOrg != "") {
                    UserAnalyticsInfo(
                        userId = userId,
                        email = email,
                        usageServiceOrg = usageServiceOrg
                    ).also {
                        usageService = UsageService(
                            UsageServiceConfig(
                                "auth",
                                userId,
                                email,
                                usageServiceOrg
                            )
                        )
                        // This runs only after usageService has been assigned.
                        it.sendDeviceAndUserInfo()
                    }
                }
            }
        }
    }
}
