package com.deque.mobile.devtools

/**
 * Posts the same serialized result again, suspending until the dashboard call returns.
 */
internal suspend fun ScanResultHandler.PostScanResultSecondCoroutine() =
    dashboardService.postResult(serializedResult)
