/*
 * Checks that a Compose node whose role is Switch has a label. collectProps reads the node's
 * merged and unmerged semantics into the shared AxeProps. isApplicable then gates on the stored
 * role, and runRule reads the same keys back to return PASS, FAIL, INCOMPLETE or INAPPLICABLE.
 * collectProps must therefore run first, or those keys are absent.
 */
package com.deque.mobile.devtools.rules.compose

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps
import com.deque.mobile.devtools.AxeDevToolsComposeRule
import com.deque.mobile.devtools.AxeDevToolsComposeView
import com.deque.mobile.devtools.utils.SemanticsActionNames
import com.deque.mobile.devtools.wrappers.ComposeProps
import com.deque.mobile.devtools.wrappers.get
import com.deque.mobile.devtools.wrappers.set

class ComposeSwitchName :
    AxeDevToolsComposeRule(
        "WCAG 2.0",
        AxeImpact.CRITICAL.value,
        """Switch must be paired with a label indicating its purpose.""",
        false
    ) {

    /**
     * True when the merged semantics carried any ToggleableState value, because collectProps
     * stores null for this key otherwise.
     */
    private fun isToggleable(axeProps: AxeProps) = axeProps[ComposeProps.IS_TOGGLEABLE] != null

    override fun collectProps(axeDevToolsComposeView: AxeDevToolsComposeView, axeProps: AxeProps) {
        super.collectProps(axeDevToolsComposeView, axeProps)

        val mergedSemanticsNodePropertyDump = axeDevToolsComposeView.mergedSemanticsNode.config
        val unmergedSemanticsNodePropertyDump = axeDevToolsComposeView.unmergedSemanticsNode.config

        axeProps[ComposeProps.ROLE] = getRole(axeDevToolsComposeView)
        axeProps[ComposeProps.TEXT] = axeDevToolsComposeView.text
        axeProps[ComposeProps.IS_TOGGLEABLE] =
            mergedSemanticsNodePropertyDump.getOrNull(SemanticsProperties.ToggleableState)
        axeProps[ComposeProps.ACTIONS] =
            SemanticsActionNames(axeDevToolsComposeView.mergedSemanticsNode.config).actionNames()
        // Text is read from the unmerged node only, so text merged in from descendants does not
        // count. Several entries are joined into one comma-separated string, and a node with no
        // Text stores null.
        axeProps[ComposeProps.UNMERGED_SEMANTICS_NODE_TEXT] =
            unmergedSemanticsNodePropertyDump.getOrNull(SemanticsProperties.Text)
                ?.joinToString()
    }

    override fun isApplicable(axeProps: AxeProps?): Boolean {
        val role = axeProps?.get(ComposeProps.ROLE) as String
        return role == "Switch"
    }

    override fun runRule(axeProps: AxeProps?): String {
        // A non-empty result from the base rule takes precedence over every check below.
        val baseValue = super.runRule(axeProps)
        if (baseValue.isNotEmpty()) {
            return baseValue
        }
        if (axeProps == null) {
            return "INAPPLICABLE"
        }

        val text = axeProps[ComposeProps.UNMERGED_SEMANTICS_NODE_TEXT]
        val content = axeProps[ComposeProps.TEXT]
        val isToggleable = isToggleable(axeProps)
        val actions = axeProps[ComposeProps.ACTIONS] as List<String>

        // Missing text of either kind fails outright. A switch with both text values passes only
        // if it is toggleable and exposes both the OnClick and GetTextLayoutResult actions. Any
        // other switch yields INCOMPLETE.
        return when {
            text == null || content == null -> {
                "FAIL"
            }
            isToggleable &&
                actions.containsAll(mutableSetOf(
                    SemanticsActions.OnClick.name,
                    SemanticsActions.GetTextLayoutResult.name)
                ) -> {
                "PASS"
            }
            else -> {
                "INCOMPLETE"
            }
        }
    }
}
