/*
 * Checks that visible Compose text elements are reachable by TalkBack. collectProps copies the
 * class name, clickability, text, visibility and importance into axeProps. isApplicable keeps only
 * visible nodes with non-empty text whose class name is "TextElement". runRule passes those that
 * are important for accessibility and fails the rest.
 */
package com.deque.mobile.devtools.rules.compose

import androidx.compose.runtime.internal.StabilityInferred

import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps
import com.deque.mobile.devtools.AxeDevToolsComposeRule
import com.deque.mobile.devtools.AxeDevToolsComposeView
import com.deque.mobile.devtools.wrappers.ComposeProps.*
import com.deque.mobile.devtools.wrappers.get
import com.deque.mobile.devtools.wrappers.set

@StabilityInferred(parameters = 0)
class ComposeFocusableText : AxeDevToolsComposeRule(
    "WCAG 2.0",
    AxeImpact.CRITICAL.value,
    "All text elements should be TalkBack focusable.",
    true) {
    override fun collectProps(axeDevToolsComposeView: AxeDevToolsComposeView, axeProps: AxeProps) {
        super.collectProps(axeDevToolsComposeView, axeProps)
        // ROLE holds the class name here, not a semantics Role, and isApplicable compares it to
        // "TextElement".
        axeProps[ROLE] = axeDevToolsComposeView.className
        axeProps[IS_CLICKABLE] = axeDevToolsComposeView.isClickable
        axeProps[TEXT] = axeDevToolsComposeView.text
        axeProps["isVisibleToUser"] = axeDevToolsComposeView.isVisibleToUser
        axeProps["isImportantForAccessibility"] =
            axeDevToolsComposeView.isImportantForAccessibility
    }

    override fun isApplicable(axeProps: AxeProps): Boolean {
        // Missing or null values default to empty or false, so a node with nothing collected is
        // never applicable.
        val role = (axeProps[ROLE] as String? ?: "")
        val text = (axeProps[TEXT] as String? ?: "")
        val visible = (axeProps["isVisibleToUser"] as Boolean? ?: false)

        return visible && text.isNotEmpty() && role == "TextElement"
    }

    override fun runRule(axeProps: AxeProps): String {
        val result = super.runRule(axeProps)
        if (result.isNotEmpty()) return result
        // A missing importance flag counts as false and gives FAIL.
        val visible = (axeProps["isImportantForAccessibility"] as Boolean? ?: false)
        return when (visible) {
            true -> "PASS"
            false -> "FAIL"
        }
    }
}
