/*
 * Checks whether a text field's content description includes its visible text. collectProps stores
 * the merged node's action names, text, content description and editable text in AxeProps.
 * isApplicable and runRule read only those keys back, so collectProps must run before either of
 * them.
 */
package com.deque.mobile.devtools.rules.compose

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties

import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps
import com.deque.mobile.devtools.AxeDevToolsComposeRule
import com.deque.mobile.devtools.AxeDevToolsComposeView
import com.deque.mobile.devtools.utils.SemanticsActionNames
import com.deque.mobile.devtools.wrappers.ComposeProps
import com.deque.mobile.devtools.wrappers.get
import com.deque.mobile.devtools.wrappers.set

class ComposeTextFieldLabelInName :
    AxeDevToolsComposeRule(
        "WCAG 2.1",
        AxeImpact.SERIOUS.value,
        """Ensure AT and non-AT users have the same experience of understanding labels""",
        false) {

    /**
     * Returns the plain string of the merged EditableText property, or null when the merged
     * configuration lacks it. The contains check keeps the indexed get from running for an absent
     * key.
     */
    private fun AxeDevToolsComposeView.editableText(): String? {
        val mergedSemanticsNodePropertyDump = mergedSemanticsNode.config
        return if (mergedSemanticsNodePropertyDump.contains(SemanticsProperties.EditableText)) {
            mergedSemanticsNodePropertyDump[SemanticsProperties.EditableText].text
        } else null
    }

    override fun collectProps(axeDevToolsComposeView: AxeDevToolsComposeView, axeProps: AxeProps) {
        super.collectProps(axeDevToolsComposeView, axeProps)
        axeProps[ComposeProps.ACTIONS] =
            SemanticsActionNames(axeDevToolsComposeView.mergedSemanticsNode.config).actionNames()
        axeProps[ComposeProps.TEXT] = axeDevToolsComposeView.text
        axeProps[ComposeProps.CONTENT_DESCRIPTION] = axeDevToolsComposeView.contentDescription
        axeProps[ComposeProps.EDITABLE_TEXT] = axeDevToolsComposeView.editableText()
    }

    override fun isApplicable(axeProps: AxeProps): Boolean {
        val actions = axeProps[ComposeProps.ACTIONS] as List<String>
        val hasEditableText =
            actions.contains(SemanticsActions.SetText.name) &&
                actions.contains(SemanticsActions.OnLongClick.name)
        val hasContentDescription =
            (axeProps[ComposeProps.CONTENT_DESCRIPTION] as String?)?.isNotEmpty()
        val hasEditableVisibleText =
            axeProps[ComposeProps.EDITABLE_TEXT] != null

        // A node qualifies only with a non-empty content description plus either both the SetText
        // and OnLongClick actions or present editable text. Comparing with true also rejects a
        // null description.
        return hasContentDescription == true && (hasEditableText || hasEditableVisibleText)
    }

    override fun runRule(axeProps: AxeProps): String {
        val baseValue = super.runRule(axeProps)
        if (baseValue.isNotEmpty()) {
            return baseValue
        }

        // The match is a case-insensitive substring test: text "Email" with description "Enter
        // email address" matches, while description "Username" does not.
        val textString = axeProps[ComposeProps.TEXT] as String?
        val contentDescription = axeProps[ComposeProps.CONTENT_DESCRIPTION] as String?
        val isContentDescriptionReflectingText =
            textString != null &&
                contentDescription != null &&
                contentDescription.contains(textString, ignoreCase = true)

        // Absent or blank visible text leaves nothing to compare, so it passes. Visible text that
        // is not found in the description yields INCOMPLETE rather than FAIL.
        return when {
            textString == null || textString.isBlank() || isContentDescriptionReflectingText -> {
                "PASS"
            }
            else -> {
                "INCOMPLETE"
            }
        }
    }
}
