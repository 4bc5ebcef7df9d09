package com.deque.mobile.devtools

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.deque.axe.android.AxeRuleViewHierarchy
import com.deque.axe.android.wrappers.AxeProps

/**
 * Base rule for composables.
 * To use a rule that uses SemanticsConfiguration properties (such as contentDescription), extend this class.
 */
abstract class AxeDevToolsComposeRule(
    standard: String,
    impact: Int,
    summary: String,
    experimental: Boolean
) : AxeRuleViewHierarchy(
    standard,
    impact,
    summary,
    experimental
) {

    /**
     * Recursively collects all descendants of the given node into a flat list.
     *
     * @param semanticsNode
     */
    private fun unwrapNodeChildrenAndFlattenHierarchy(semanticsNode: SemanticsNode): List<SemanticsNode> {
        val semanticsNodes = ArrayList<SemanticsNode>()

        // Each child's descendants are added before the children themselves, and the starting node
        // is never included. Root A with child B, whose child is C, gives [C, B].
        if (semanticsNode.children.isNotEmpty()) {
            for (child in semanticsNode.children) {
                semanticsNodes.addAll(unwrapNodeChildrenAndFlattenHierarchy(child))
            }
        }
        semanticsNodes.addAll(semanticsNode.children)

        return semanticsNodes
    }

    open fun collectProps(axeDevToolsComposeView: AxeDevToolsComposeView, axeProps: AxeProps) {
        // An override replaces this ignore-list entry unless it calls super.
        axeProps["ignoredRulesList"] = axeDevToolsComposeView.ignoreRules
    }

    /**
     * Returns value of SemanticsProperties.Role as String, or "" if none.
     *
     * @param axeDevToolsComposeView A view that represents a composable along with its merged version.
     */
    fun getRole(axeDevToolsComposeView: AxeDevToolsComposeView): String {
        val mergedConfig = axeDevToolsComposeView.mergedSemanticsNode.config
        return if (mergedConfig.contains(SemanticsProperties.Role)) {
            // Role was just checked to be present, so this is its string form and not "null".
            mergedConfig.getOrNull(SemanticsProperties.Role).toString()
        } else {
            ""
        }
    }

    /**
     * Searches the descendants of unmergedSemanticsNode for Image role
     *
     * @receiver A view that represents a composable along with its merged version.
     */
    fun AxeDevToolsComposeView.containsImage(): Boolean {
        // Only descendants of the unmerged node are searched, not the node itself. A
        // case-insensitive substring match on the Role text counts as an image.
        for (node in unwrapNodeChildrenAndFlattenHierarchy(unmergedSemanticsNode)) {
            val unmergedConfig = node.config
            if (unmergedConfig.contains(SemanticsProperties.Role)
                && unmergedConfig.getOrNull(SemanticsProperties.Role).toString().contains("Image", ignoreCase = true)) {
                return true
            }
        }
        return false
    }
}
