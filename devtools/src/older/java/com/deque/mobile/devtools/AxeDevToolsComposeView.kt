/*
 * Wraps an unmerged and a merged Compose semantics node as one AxeView, whose base is built by
 * SemanticsMerger from both. Parent lookups follow the merged node, and a separate accessor
 * follows the unmerged tree.
 */
package com.deque.mobile.devtools

import androidx.annotation.Nullable
import androidx.compose.ui.semantics.SemanticsNode
import com.deque.axe.android.AxeView

class AxeDevToolsComposeView(unmergedSemanticsNode: SemanticsNode, mergedSemanticsNode: SemanticsNode) :
    AxeView(SemanticsMerger.merge(unmergedSemanticsNode, mergedSemanticsNode)) {

    /**
     * Unmerged semantics node
     */
    @Transient
    var unmergedSemanticsNode: SemanticsNode

    /**
     * Merged semantics node
     */
    @Transient
    var mergedSemanticsNode: SemanticsNode

    /**
     * Both nodes are kept because rules read the merged config for the role and search the
     * unmerged descendants for images.
     */
    init {
        this.unmergedSemanticsNode = unmergedSemanticsNode
        this.mergedSemanticsNode = mergedSemanticsNode
    }

    override fun getTreeNode(): AxeView {
        return this
    }

    /**
     * Get merged parent
     */
    @Nullable
    override fun getParent(): Any? {
        return mergedSemanticsNode.parent
    }

    /**
     * Get unmerged parent
     */
    @Nullable
    fun getUnMergedNodeParent(): Any? {
        return unmergedSemanticsNode.parent
    }
}
