/*
 * Checks that clickable Compose buttons expose a name, in three steps that share one axeProps map.
 * collectProps fills it from the view's merged and unmerged semantics nodes, isApplicable picks
 * the nodes to check, and runRule grades them. The private helpers only write flags into axeProps
 * and the decision methods only read them, so collectProps must run first on the same map. Buttons
 * that are toggleable, selectable or editable are skipped. Buttons without their own text whose
 * merged children supply text are marked compound and skipped too.
 */
package com.deque.mobile.devtools.rules.compose

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps
import com.deque.mobile.devtools.AxeDevToolsComposeRule
import com.deque.mobile.devtools.AxeDevToolsComposeView
import com.deque.mobile.devtools.wrappers.ComposeProps
import com.deque.mobile.devtools.wrappers.ComposeProps.*
import com.deque.mobile.devtools.wrappers.get
import com.deque.mobile.devtools.wrappers.set

@StabilityInferred(parameters = 0)
class ComposeButtonName : AxeDevToolsComposeRule(
    "WCAG 2.0",
    AxeImpact.CRITICAL.value,
    "Buttons should have an associated Name",
    false) {

    /*
        A button whose merged children carry text is marked as a compound view
     */
    private fun checkForCompoundViews(
        axeDevToolsComposeView: AxeDevToolsComposeView,
        axeProps: AxeProps
    ) {
        // Every merged child carrying a Text property sets the flag. The flag is only ever written
        // as true, so a missing key means no such child, which is what isCompoundView relies on.
        for (child in axeDevToolsComposeView.mergedSemanticsNode.children) {
            if (child.config.contains(SemanticsProperties.Text)){
                axeProps[IS_COMPOUND_VIEW.name] = true
            }
        }
    }

    @ExperimentalComposeUiApi
    private fun checkForImageInChildrenAndInvisibleChildren (
        axeDevToolsComposeView: AxeDevToolsComposeView,
        axeProps: AxeProps
    ) {
        // Both flags are only ever set to true here. When no child matches, the keys stay unset,
        // and runRule's null checks read that as false.
        for (unmergedChild in axeDevToolsComposeView.unmergedSemanticsNode.children) {
            if (unmergedChild.childContainsTextAndInvisibleToUser()) {
                axeProps[ComposeProps.CONTAINS_CHILD_INVISIBLE_TO_USER] = true
            }

            if (unmergedChild.childContainsImage()) {
                axeProps[CONTAINS_IMAGE] = true
            }
        }
    }

    /**
     * Roles are compared through their string form. A node with no Role property returns false
     * before that comparison runs.
     */
    private fun SemanticsNode.childContainsImage(): Boolean {
        return this.config.contains(SemanticsProperties.Role) &&
                (this.config.getOrNull(SemanticsProperties.Role).toString() ==
                        Role.Image.toString())
    }

    @ExperimentalComposeUiApi
    private fun SemanticsNode.childContainsTextAndInvisibleToUser(): Boolean {
        // Both properties must sit on the same child. Hidden non-text content in one child and
        // visible text in another do not count.
        return this.config.contains(SemanticsProperties.InvisibleToUser) &&
                this.config.contains(SemanticsProperties.Text)
    }

    private fun isRoleButton(axeProps: AxeProps): Boolean {
        return axeProps[ROLE] == Role.Button.toString()
    }

    private fun isClickable(axeProps: AxeProps): Boolean {
        return axeProps[IS_CLICKABLE] == true
    }

    private fun isCompoundView(axeProps: AxeProps): Boolean {
        // Tests key presence, not value, which matches checkForCompoundViews storing only true
        // under IS_COMPOUND_VIEW.name.
        return axeProps.containsKey(IS_COMPOUND_VIEW.name)
    }

    private fun isToggleableSelectableOrEditText(axeProps: AxeProps): Boolean {
        return axeProps[IS_SELECTABLE.name] == true

                || axeProps[IS_TOGGLEABLE.name] == true
                || axeProps[IS_EDIT_TEXT.name] == true
    }

    @ExperimentalComposeUiApi
    override fun collectProps(axeDevToolsComposeView: AxeDevToolsComposeView, axeProps: AxeProps) {
        super.collectProps(axeDevToolsComposeView, axeProps)

        val configuration: SemanticsConfiguration =
            axeDevToolsComposeView.mergedSemanticsNode.config

        axeProps[ROLE] = getRole(axeDevToolsComposeView)

        axeProps[IS_TOGGLEABLE] = configuration
            .contains(SemanticsProperties.ToggleableState)
        axeProps[IS_SELECTABLE] = configuration
            .contains(SemanticsProperties.Selected)
        axeProps[IS_EDIT_TEXT] = configuration
            .contains(SemanticsProperties.EditableText)

        axeProps[CONTENT_DESCRIPTION] = axeDevToolsComposeView.contentDescription
        axeProps[TEXT] = axeDevToolsComposeView.text
        axeProps[IS_CLICKABLE] = axeDevToolsComposeView.isClickable

        // Compound detection runs only when the view has null text of its own. A button with its
        // own text is never marked compound, so it stays applicable.
        if (axeDevToolsComposeView.text == null) {
            //without own text, look for text in the merged children
            checkForCompoundViews(axeDevToolsComposeView, axeProps)
        }
        //check for images and invisible to user text in unmerged child
        checkForImageInChildrenAndInvisibleChildren(axeDevToolsComposeView, axeProps)
    }

    override fun isApplicable(axeProps: AxeProps?): Boolean {
        // Null props, or no recorded role, make the node not applicable.
        if (axeProps == null || axeProps[ROLE.name] == null) return false
        // Example: a clickable Role.Button with ToggleableState is excluded. So is one with null
        // own text whose merged child has Text.
        return isRoleButton(axeProps) && isClickable(axeProps) &&
                !isCompoundView(axeProps) &&
                !isToggleableSelectableOrEditText(axeProps)
    }

    override fun runRule(axeProps: AxeProps?): String {
        // A non-empty result from the base rule is returned unchanged; only an empty string lets
        // this rule grade.
        val result = super.runRule(axeProps)
        if (result.isNotEmpty()) return result

        val text = (if (axeProps?.get(TEXT) != null) axeProps[TEXT] as String else "")
        val contentDescription =
            (if (axeProps?.get(CONTENT_DESCRIPTION) != null) axeProps[CONTENT_DESCRIPTION] as String else "")
        val containsImage = axeProps?.get(CONTAINS_IMAGE) != null
        val containsChildInvisibleToUser =
            axeProps?.get(CONTAINS_CHILD_INVISIBLE_TO_USER) != null

        // Order decides the outcome: own text passes first. With empty text, description "Close"
        // and an image child give PASS. An empty description with no hidden-text child gives FAIL.
        // Description "Close" without an image, or a hidden-text child with an empty description,
        // falls to INCOMPLETE.
        return when {
            text.isNotEmpty() -> "PASS"
            contentDescription.isNotEmpty() && containsImage -> "PASS"
            contentDescription.isEmpty() && !containsChildInvisibleToUser -> "FAIL"
            else -> "INCOMPLETE"
        }
    }
}
