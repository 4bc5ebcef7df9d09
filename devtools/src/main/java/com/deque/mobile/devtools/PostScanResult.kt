/*
 * Posts the handler's serialized result through its dashboard service, suspending until the call
 * returns.
 */
package com.deque.mobile.devtools

internal suspend fun ScanResultHandler.postScanResult() =
    dashboardService.postResult(serializedResult)
