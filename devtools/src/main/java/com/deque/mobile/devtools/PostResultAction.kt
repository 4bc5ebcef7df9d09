/*
 * Posts the handler's serialized scan result through its dashboard service.
 */
package com.deque.mobile.devtools

class PostResultAction(private val handler: ScanResultHandler) {
    suspend fun run() =
        handler.dashboardService.postResult(handler.serializedResult)
}
