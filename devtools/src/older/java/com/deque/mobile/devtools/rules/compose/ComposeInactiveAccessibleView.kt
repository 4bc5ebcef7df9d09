/*
 * Grades interactive Compose nodes that hide text from accessibility. collectProps records the
 * role, clickable, selectable and toggleable flags, text, description, a hidden-text flag and
 * whether the parent handles clicks. isApplicable keeps nodes with a non-empty role that are
 * clickable, selectable or toggleable. runRule passes nodes without the hidden-text flag and
 * otherwise decides by the parent's click action and the node's own state. isApplicable and
 * runRule cast stored values directly, so collectProps must fill the same axeProps first.
 */
package com.deque.mobile.devtools.rules.compose

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties

import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps
import com.deque.mobile.devtools.AxeDevToolsComposeRule
import com.deque.mobile.devtools.AxeDevToolsComposeView
import com.deque.mobile.devtools.wrappers.ComposeProps.*
import com.deque.mobile.devtools.wrappers.get
import com.deque.mobile.devtools.wrappers.set

@StabilityInferred(parameters = 0)
class ComposeInactiveAccessibleView : AxeDevToolsComposeRule("WCAG 2.0",
    AxeImpact.CRITICAL.value,
    "Inactive view with meaningful information should not be marked as invisibleToUser",
    true) {

    private fun isInvisibleToUser(axeProps: AxeProps): Boolean {
        // Casts without a default, so it needs the Boolean that collectProps always stores under
        // this key.
        return axeProps[CONTAINS_CHILD_INVISIBLE_TO_USER] as Boolean
    }

    /**
     * A non-null parent must be a SemanticsNode for the cast to succeed. The parent counts as
     * clickable only if its config holds an OnClick action.
     */
    private fun isParentClickable(parent: Any?): Boolean {
        return when (parent) {
            null -> false
            else -> (parent as SemanticsNode).config.contains(SemanticsActions.OnClick)
        }
    }

    private fun checkForInvisibleToUserAndTextInChildren(
        view: AxeDevToolsComposeView
    ): Boolean {
        // A view not important for accessibility returns true at once, without looking at its
        // children. It is then flagged the same way as a view with a hidden text child.
        if (!view.isImportantForAccessibility) return true

        val unmergedChildren = view.unmergedSemanticsNode.children
        if (unmergedChildren.isNotEmpty()) {
            for (unmergedChild in unmergedChildren) {
                // InvisibleToUser and Text must sit on the same unmerged child; the first such
                // child returns true.
                if (unmergedChild.config.contains(SemanticsProperties.InvisibleToUser) &&
                        unmergedChild.config.contains(SemanticsProperties.Text)) return true
            }
        }
        return false
    }

    override fun collectProps(axeDevToolsComposeView: AxeDevToolsComposeView, axeProps: AxeProps) {
        super.collectProps(axeDevToolsComposeView, axeProps)
        val configuration: SemanticsConfiguration =
            axeDevToolsComposeView.mergedSemanticsNode.config
        val parent = axeDevToolsComposeView.parent

        axeProps[ROLE] = getRole(axeDevToolsComposeView)
        axeProps[IS_CLICKABLE] = axeDevToolsComposeView.isClickable
        axeProps[IS_SELECTABLE] = configuration.contains(SemanticsProperties.Selected)
        axeProps[IS_TOGGLEABLE] = configuration.contains(SemanticsProperties.ToggleableState)

        axeProps[TEXT] = axeDevToolsComposeView.text
        axeProps[CONTENT_DESCRIPTION] = axeDevToolsComposeView.contentDescription
        axeProps[CONTAINS_CHILD_INVISIBLE_TO_USER] =
            checkForInvisibleToUserAndTextInChildren(axeDevToolsComposeView)
        axeProps["isParentClickable"] = isParentClickable(parent)
    }

    override fun isApplicable(axeProps: AxeProps): Boolean {
        // Expects collectProps to have stored a non-null role string; an empty one makes the node
        // not applicable.
        var role = ((axeProps[ROLE]) as String)

        if (role.isEmpty()) return false

        val selectable =(axeProps[IS_SELECTABLE] as Boolean)
        val clickable = (axeProps[IS_CLICKABLE] as Boolean)
        val toggleable = (axeProps[IS_TOGGLEABLE] as Boolean)

        return (clickable || selectable || toggleable)
    }

    override fun runRule(axeProps: AxeProps): String {
        val result = super.runRule(axeProps)
        if (result.isNotEmpty()) return result

        val text: String = (axeProps[TEXT] as String? ?: "")
        val contentDescription: String = (axeProps[CONTENT_DESCRIPTION] as String? ?: "")
        val selectable: Boolean = (axeProps[IS_SELECTABLE] as Boolean)
        val toggleable: Boolean = (axeProps[IS_TOGGLEABLE] as Boolean)

        val parentIsClickable: Boolean = (axeProps["isParentClickable"] as Boolean)

        // Example: with the hidden-text flag set and a non-clickable parent, a selectable node
        // gives FAIL. A plain node with no text and no description gives PASS, and one with text
        // "Save" gives FAIL. A clickable parent gives INCOMPLETE, and an unset flag gives PASS.
        return if (isInvisibleToUser(axeProps)) {
            if (!parentIsClickable) {
                if (selectable || toggleable) return "FAIL"
                else if (text.isEmpty() && contentDescription.isEmpty()) return "PASS"
                else if (text.isEmpty() && contentDescription.isEmpty()) return "INCOMPLETE"
                return "FAIL"
            }
            "INCOMPLETE"
        } else {
            "PASS"
        }
    }
}
