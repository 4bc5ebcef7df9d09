/*
 * Builds the AxeNodeInfo map for one accessibility node with a fresh AxNodeTreeBuilder, using the
 * provider's instrumentation and no scan record, so the dirty-record null return never applies.
 */
package com.deque.mobile.devtools.internal

import android.view.accessibility.AccessibilityNodeInfo
import com.deque.axe.android.AxeNodeInfo

internal class TreeBuildTask(
    private val nodeInfo: AccessibilityNodeInfo,
    private val service: AndroidInstrumentationProvider,
) {
    suspend fun execute(): Map<String, AxeNodeInfo>? {
        return AxNodeTreeBuilder().buildTree(
            root = nodeInfo,
            instrumentation = service.instrumentation,
            activeScanRecord = null
        )
    }
}
