package com.deque.mobile.devtools

/**
 * Posts the serialized result for an upload that fetches nothing back, suspending until the
 * dashboard call returns.
 */
internal suspend fun ScanResultHandler.postScanResultOnly() =
    dashboardService.postResult(serializedResult)
