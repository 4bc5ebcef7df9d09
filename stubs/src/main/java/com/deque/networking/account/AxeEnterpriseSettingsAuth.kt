// Stand-in for the networking library (com.deque.networking), which no registry serves: clients that
// talk HTTP to the URL the caller gives (the stand-in results server in tests and the example).
package com.deque.networking.account

import com.deque.networking.AxeLogger
import com.deque.networking.Http

class EnterpriseSettings(
    val isUsageServiceEnabled: Boolean,
    val usageServiceUrl: String?,
    val usageServiceOrganization: String?,
)

class AxeEnterpriseSettingsAuth(private val url: String) {
    /** The enterprise's settings, or null when they cannot be had. */
    suspend fun getEnterpriseSettings(enterpriseId: String, apiKey: String): EnterpriseSettings? = runCatching {
        Http.read(Http.call("GET", "$url/hub/v1/enterprises/$enterpriseId/settings", apiKey), EnterpriseSettings::class.java)
    }.onFailure { AxeLogger.networkError(it) }.getOrNull()
}
