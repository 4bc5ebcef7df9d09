/*
 * Deletes one result by key through the owner's dashboard service and logs any failure.
 */
package com.deque.mobile.devtools.utils

import com.deque.networking.AxeLogger
import com.deque.networking.models.devtools.serializable.AxeDevToolsResultKey

internal class DeleteResultLambda(
    private val owner: UsageSetup,
    private val key: AxeDevToolsResultKey,
) {
    suspend fun invoke(): Result<*> {
        // onFailure returns the same Result, so the caller still receives the failure after it is
        // logged.
        return owner.dashboardService.deleteResult(key).onFailure {
            AxeLogger.deleteResultFailure(key, it)
        }
    }
}
