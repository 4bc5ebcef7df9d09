/*
 * Looks up a stored scan result by key through the handler's dashboard service and hands it back
 * through a shared reference cell.
 */
package com.deque.mobile.devtools

import com.deque.axe.android.AxeResult
import com.deque.networking.models.devtools.serializable.AxeDevToolsResultKey
import kotlin.jvm.internal.Ref

class FetchScanResultAction(
    private val key: AxeDevToolsResultKey?,
    private val skipFetch: Boolean,
    private val resultRef: Ref.ObjectRef<AxeResult?>,
    private val handler: ScanResultHandler,
) {
    suspend fun run() {
        // A null key or a set skipFetch flag returns before any request, leaving resultRef's
        // current element untouched.
        val k = key ?: return
        if (skipFetch) return
        resultRef.element = handler.dashboardService.getResult(k).getOrNull()?.axeResult
    }
}
