/*
 * Authenticates an API key against an axe account server and returns a network handler only when
 * both the session validation and the enterprise-settings lookup succeed; otherwise it returns
 * null. The handler authenticates first, then the validation response is read from AuthSession and
 * the enterprise settings are fetched for its enterprise id. The usage service may then be
 * configured, a LOGIN event is sent and user analytics are reported.
 */
package com.deque.mobile.devtools.utils

import com.deque.axe.android.AxeNetworkHandler
import com.deque.mobile.devtools.configs.UserAnalytics
import com.deque.networking.account.AxeEnterpriseSettingsAuth
import com.deque.networking.session.AuthSession
import com.deque.networking.usageservice.UsageService
import com.deque.networking.usageservice.UsageServiceConfig
import com.deque.networking.usageservice.UsageServiceEvent
import kotlinx.coroutines.runBlocking

internal class Authenticator(val usageService: UsageService) {

    fun createNetworkHandler(apiKey: String, projectId: String, axeAccountUrl: String) =
        authenticate(apiKey, projectId, axeAccountUrl)

    fun authenticate(
        apiKey: String,
        projectId: String,
        axeAccountUrl: String,
    ): AxeNetworkHandler? {
        val axeNetworkHandler = AxeNetworkHandler(projectId)
        axeNetworkHandler.authenticate(apiKey, axeAccountUrl)

        // A null validation response ends the method with null before any enterprise lookup or
        // event is sent.
        val validationResponse = AuthSession.getValidationResponse()
            ?: return null

        // runBlocking holds the calling thread until the settings request returns, so callers must
        // not be on a thread that cannot block.
        val enterpriseSettings = runBlocking {
            AxeEnterpriseSettingsAuth(axeAccountUrl).getEnterpriseSettings(
                validationResponse.enterpriseId,
                apiKey
            )
        }
        if (enterpriseSettings == null) {
            return null
        }

        if (enterpriseSettings.isUsageServiceEnabled) {
            // Configuration runs only when the usage service is enabled and both URL and
            // organization are non-null; if either is null the usage service keeps whatever
            // configuration it had.
            enterpriseSettings.usageServiceUrl?.let {usageServiceUrl ->
                enterpriseSettings.usageServiceOrganization?.let {usageServiceOrganization ->
                    usageService.configure(
                        UsageServiceConfig(
                            "auth",
                            validationResponse.userId,
                            validationResponse.userEmail,
                            usageServiceOrganization,
                            usageServiceUrl
                        )
                    )
                }

            }
        }
        // LOGIN is sent whenever both lookups succeeded, even if configure was skipped above.
        usageService.sendEvent(
            UsageServiceEvent.LOGIN
        )
        UserAnalytics(validationResponse.userId, validationResponse.orgName).report()
        return axeNetworkHandler
    }
}
