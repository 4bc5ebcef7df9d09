// Stand-in for the axe accessibility rule engine (com.deque.axe.android), which no registry serves:
// a small working replacement written from the library's calls.
package com.deque.axe.android.state

import com.deque.axe.android.AxeNodeInfo
import com.deque.axe.android.wrappers.TextBoundsInScreen

class HierarchyReference {
    var nodes: Map<String, AxeNodeInfo> = emptyMap()

    fun setAxeNodeHierarchy(hierarchy: Map<String, AxeNodeInfo>) {
        nodes = hierarchy
    }
}

/** The state of one scan: the node tree and the text recognised on the screenshot. */
class ScanStateManagerImpl(val apiLevel: Int, val text: List<TextBoundsInScreen>) {
    val hierarchyReference = HierarchyReference()
}
