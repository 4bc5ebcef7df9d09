// Stand-in for the networking library (com.deque.networking), which no registry serves: clients that
// talk HTTP to the URL the caller gives (the stand-in results server in tests and the example).
package com.deque.networking.models.devtools.serializable

import com.deque.axe.android.AxeResult

data class AxeDevToolsResultKey(
    val v2_scanId: String?,
    val userId: String?,
    val packageName: String?,
    val resultId: String?,
    val uuid: String?,
)

class AxeDevToolsResult(
    val axeResult: AxeResult?,
    val axeDevToolsResultKey: AxeDevToolsResultKey?,
    val message: String? = null,
)
