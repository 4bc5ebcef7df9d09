/*
 * Checks that a clickable Compose element's content description contains its visible text, so
 * people who hear the description and people who read the screen meet the same label. collectProps
 * reads the view's merged semantics into AxeProps, isApplicable filters on those props, and
 * runRule compares the stored strings. collectProps has to run first, because the other two read
 * its keys and cast them without null checks.
 */
package com.deque.mobile.devtools.rules.compose

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.ExperimentalComposeUiApi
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
class ComposeLabelInName : AxeDevToolsComposeRule(
    "WCAG 2.1",
    AxeImpact.MODERATE.value,
    "Ensure AT and non-AT users have the same experience of understanding labels",
    false
) {
    @ExperimentalComposeUiApi
    private fun childContainsTextAndInvisibleToUser(unmergedSemanticsNode: SemanticsNode): Boolean {
        // Only direct children are checked, so a hidden text node two levels down is not found.
        for (child in unmergedSemanticsNode.children) {
            if ((child.config.contains(SemanticsProperties.InvisibleToUser)
                && child.config.contains(SemanticsProperties.Text))) {
                return true
            }
        }
        return false
    }

    private fun isClickable(axeProps: AxeProps): Boolean {
        // Reads the value collectProps stored from isClickable; the cast relies on that key having
        // been set.
        return axeProps[ComposeProps.IS_CLICKABLE] as Boolean
    }

    private fun getContentDescription(contentDescription: String?): String {
        // Null becomes an empty string, so the later String casts succeed and a missing value
        // reads as length zero.
        if (contentDescription == null) return ""
        return contentDescription
    }

    private fun getText(text: String?): String {
        if (text == null) return ""
        return text
    }

    @ExperimentalComposeUiApi
    override fun collectProps(axeDevToolsComposeView: AxeDevToolsComposeView, axeProps: AxeProps) {
        super.collectProps(axeDevToolsComposeView, axeProps)

        val mergedSemanticsNode = axeDevToolsComposeView.mergedSemanticsNode
        val config = mergedSemanticsNode.config


        axeProps[ComposeProps.TEXT] = getText(axeDevToolsComposeView.text)
        axeProps[ComposeProps.CONTENT_DESCRIPTION] = getContentDescription(axeDevToolsComposeView.contentDescription)
        // Kotlin's toString on a null role gives the text "null", so an element without a role
        // still stores a string here.
        axeProps[ComposeProps.ROLE] = config.getOrNull(SemanticsProperties.Role).toString()
        axeProps[ComposeProps.IS_EDIT_TEXT] = config.contains(SemanticsProperties.EditableText)
        axeProps[ComposeProps.CONTAINS_IMAGE] = containsImage(axeDevToolsComposeView)
        axeProps[ComposeProps.IS_CLICKABLE] = axeDevToolsComposeView.isClickable
        axeProps[ComposeProps.CONTAINS_CHILD_INVISIBLE_TO_USER] =
            childContainsTextAndInvisibleToUser(axeDevToolsComposeView.unmergedSemanticsNode)

    }

    override fun isApplicable(axeProps: AxeProps?): Boolean {
        if (axeProps == null) return false
        // An empty description excludes the element, including one that was null in collectProps;
        // images and editable text are excluded next.
        if((axeProps[ComposeProps.CONTENT_DESCRIPTION] as String).length == 0) return false
        if(axeProps[ComposeProps.CONTAINS_IMAGE] as Boolean) return false
        if (axeProps[ComposeProps.IS_EDIT_TEXT] as Boolean) return false
        if (isClickable(axeProps)) {
            return true
        }
        return false
    }

    override fun runRule(axeProps: AxeProps?): String {
        val superString = super.runRule(axeProps)
        // A non-empty result from the base rule is returned unchanged; only an empty string lets
        // this rule decide.
        if(superString.length > 0) return superString
        if(axeProps == null) return "INCOMPLETE"

        val contentDescription = axeProps[ComposeProps.CONTENT_DESCRIPTION] as String
        val text = axeProps[ComposeProps.TEXT] as String

        if(contentDescription.length > 0 && text.length > 0) {
            // A case-sensitive substring check: description "Submit order" with text "Submit"
            // passes, with text "submit" it fails.
            if (contentDescription.contains(text)) return "PASS"
            else return "FAIL"
        }

        // Reached when either string is empty, for example a button with description "Close" and
        // no text.
        return "INAPPLICABLE"
    }
}
