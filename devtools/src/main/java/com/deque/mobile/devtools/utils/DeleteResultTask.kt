/*
 * Deletes one stored result through the dashboard service, logs any failure together with its key,
 * and returns the Result unchanged so callers still see success or failure.
 */
package com.deque.mobile.devtools.utils

import com.deque.networking.AxeLogger
import com.deque.networking.models.devtools.serializable.AxeDevToolsResultKey

internal class DeleteResultTask(
    private val service: DashboardUtil,
    private val resultKey: AxeDevToolsResultKey,
) {
    suspend fun run(): kotlin.Result<Unit?> {
        return service.dashboardService.deleteResult(resultKey).also { result ->
            result.exceptionOrNull()?.let {
                AxeLogger.deleteResultFailure(resultKey, it)
            }
        }
    }
}
