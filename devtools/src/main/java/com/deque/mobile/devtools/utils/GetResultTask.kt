/*
 * Fetches one result through the dashboard service, logs any failure as a network error, and
 * returns the response, or null when the request failed.
 */
package com.deque.mobile.devtools.utils

import com.deque.networking.AxeLogger
import com.deque.networking.models.devtools.serializable.AxeDevToolsResultKey

internal class GetResultTask(
    private val service: DashboardUtil,
    private val resultKey: AxeDevToolsResultKey,
) {
    suspend fun run(): AxeDevToolsResultResponse? {
        return service.dashboardService.getResult(resultKey).also { result ->
            result.exceptionOrNull()?.let {
                AxeLogger.networkError(it)
            }
        }.getOrNull()
    }
}
