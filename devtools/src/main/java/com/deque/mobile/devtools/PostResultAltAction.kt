/*
 * Posts the handler's serialized result through its dashboard service, exactly like
 * PostResultAction.
 */
package com.deque.mobile.devtools

class PostResultAltAction(private val handler: ScanResultHandler) {
    suspend fun run() =
        handler.dashboardService.postResult(handler.serializedResult)
}
