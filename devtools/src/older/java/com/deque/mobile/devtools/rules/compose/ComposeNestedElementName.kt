/*
 * Checks that the text of a Compose element that is neither clickable nor important for
 * accessibility is part of what its parent announces. collectProps copies the element's text and
 * flags into AxeProps, along with its merged parent's joined text and content description.
 * isApplicable selects elements that have text, and runRule compares that text with the parent's.
 * Without a parent only isParentNull is stored, and isApplicable returns false.
 */
package com.deque.mobile.devtools.rules.compose

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps
import com.deque.mobile.devtools.AxeDevToolsComposeRule
import com.deque.mobile.devtools.AxeDevToolsComposeView
import com.deque.mobile.devtools.wrappers.ComposeProps
import com.deque.mobile.devtools.wrappers.get
import com.deque.mobile.devtools.wrappers.set

@StabilityInferred(parameters = 0)
class ComposeNestedElementName : AxeDevToolsComposeRule(
    "WCAG 2.0",
    AxeImpact.CRITICAL.value,
    "Text within a focusable view must have all visible text be read out by TalkBack.",
    true
) {
    // Note: Parent View has to exist
    override fun collectProps(axeDevToolsComposeView: AxeDevToolsComposeView, axeProps: AxeProps) {
        super.collectProps(axeDevToolsComposeView, axeProps)
        val parent = axeDevToolsComposeView.parent
        if (parent == null) {
            axeProps.put("isParentNull", true)
            return
        }
        val mergedSemanticsNodeParent = parent as SemanticsNode
        axeProps[ComposeProps.TEXT] = axeDevToolsComposeView.text
        axeProps[ComposeProps.IS_CLICKABLE] = axeDevToolsComposeView.isClickable
        axeProps[ComposeProps.CONTENT_DESCRIPTION] = axeDevToolsComposeView.contentDescription
        axeProps.put("isImportantForAccessibility", axeDevToolsComposeView.isImportantForAccessibility)
        // joinToString uses ", " as its separator, so a parent with texts "Total" and "5 items"
        // stores "Total, 5 items".
        axeProps[ComposeProps.PARENT_TEXT] =
                mergedSemanticsNodeParent.config.getOrNull(SemanticsProperties.Text)
                    ?.joinToString()
        axeProps[ComposeProps.PARENT_CONTENT_DESCRIPTION] =
            mergedSemanticsNodeParent.config.getOrNull(SemanticsProperties.ContentDescription)
                ?.joinToString()

    }
    override fun isApplicable(axeProps: AxeProps?): Boolean {
        if (axeProps == null || axeProps.containsKey("isParentNull")) return false
        val isClickable = axeProps[ComposeProps.IS_CLICKABLE] as Boolean
        val isImportantForAccessibility = axeProps["isImportantForAccessibility"] as Boolean
        // Text can be null here, because collectProps stores the view's text without turning null
        // into an empty string.
        val hasText = axeProps[ComposeProps.TEXT] != null
        return !isImportantForAccessibility && hasText && !isClickable
    }

    override fun runRule(axeProps: AxeProps?): String {
        val superString = super.runRule(axeProps)
        if (superString.length > 0) return superString
        if (axeProps == null) return "INAPPLICABLE"

        // Parent text takes precedence over the parent's content description; with neither, the
        // result is FAIL.
        val parentDescription =
            axeProps[ComposeProps.PARENT_TEXT]
                ?: axeProps[ComposeProps.PARENT_CONTENT_DESCRIPTION]
                ?: return "FAIL"

        val text = axeProps[ComposeProps.TEXT] as String
        // Any of these symbols, such as !, @, brackets or +, in either string makes the result
        // INCOMPLETE before the substring test is used.
        val charsNotAllowed = Regex("[!@#$%^&*(){}|\\\\\\[\\]<>+-]")
        val isTextIncomplete = charsNotAllowed.containsMatchIn(text)
        val isParentDescriptionIncomplete = charsNotAllowed.containsMatchIn(parentDescription as String)
        val containsParentDescription = parentDescription.contains(text)
        if (isTextIncomplete || isParentDescriptionIncomplete) return "INCOMPLETE"
        // Case-sensitive: element text "5 items" passes under "Total, 5 items", but "5 Items"
        // fails.
        return if (containsParentDescription) "PASS" else "FAIL"
    }
}
