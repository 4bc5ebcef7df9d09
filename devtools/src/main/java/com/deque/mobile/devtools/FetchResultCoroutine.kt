package com.deque.mobile.devtools

import com.deque.axe.android.AxeResult
import com.deque.networking.models.devtools.serializable.AxeDevToolsResultKey
import kotlin.jvm.internal.Ref

/**
 * @property key after uploading results or getting a result key from the db
 * @property uploadOnly skip a network call to fetch newly uploaded data
 * @property ref a container for the uploaded results
 */
internal class FetchResultCoroutine(
    val key: AxeDevToolsResultKey?,
    val uploadOnly: Boolean,
    val ref: Ref.ObjectRef<AxeResult>,
    val handler: ScanResultHandler,
) {
    suspend fun fetch() {
        // Returns without touching ref when the key is null or uploadOnly is set. A failed
        // getResult stores null.
        val key = key?.takeIf { !uploadOnly } ?: return
        ref.element = handler.dashboardService.getResult(key).getOrNull()?.axeResult
    }

}
