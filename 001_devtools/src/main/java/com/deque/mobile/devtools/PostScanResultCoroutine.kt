package com.deque.mobile.devtools

/**
 * Posts the already serialized result and suspends until the dashboard call returns.
 */
private suspend fun ScanResultHandler.PostScanResultCoroutine() =
    dashboardService.postResult(serializedResult)
