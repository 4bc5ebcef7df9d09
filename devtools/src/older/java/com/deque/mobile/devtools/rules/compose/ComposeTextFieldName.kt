/*
 * Checks that an editable Compose text field has a label. collectProps stores the merged node's
 * action names, editable text, text, content description and an image flag in AxeProps.
 * isApplicable selects nodes that are editable by their actions or by their content. runRule then
 * combines visible text, description and the image flag into PASS or FAIL.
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

class ComposeTextFieldName :
    AxeDevToolsComposeRule(
        "WCAG 2.0",
        AxeImpact.SERIOUS.value,
        """Add Labels to describe this field's purpose""",
        false
    ) {

    /**
     * Returns the plain string of the merged EditableText property, or null when it is absent, so
     * the indexed get only runs for a key known to exist.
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
        axeProps[ComposeProps.EDITABLE_TEXT] = axeDevToolsComposeView.editableText()
        axeProps[ComposeProps.TEXT] = axeDevToolsComposeView.text
        axeProps[ComposeProps.CONTENT_DESCRIPTION] = axeDevToolsComposeView.contentDescription
        axeProps[ComposeProps.CONTAINS_IMAGE] = axeDevToolsComposeView.containsImage()
    }

    override fun isApplicable(axeProps: AxeProps): Boolean {
        val actions = axeProps[ComposeProps.ACTIONS] as List<String>
        val hasEditableText =
            actions.contains(SemanticsActions.SetText.name) &&
                actions.contains(SemanticsActions.OnLongClick.name)
        val hasEditableVisibleText =
            axeProps[ComposeProps.EDITABLE_TEXT] != null

        // Either both the SetText and OnLongClick actions or present editable text is enough. No
        // content description is needed for a node to be checked.
        return hasEditableText || hasEditableVisibleText
    }

    override fun runRule(axeProps: AxeProps): String {
        val baseValue = super.runRule(axeProps)
        if (baseValue.isNotEmpty()) {
            return baseValue
        }

        val text = axeProps[ComposeProps.TEXT] as String?
        val contentDesc = axeProps[ComposeProps.CONTENT_DESCRIPTION] as String?
        val containsImage = axeProps[ComposeProps.CONTAINS_IMAGE] as Boolean
        // Null and whitespace-only strings both count as missing, here and for the description
        // below.
        val noVisibleText = text.isNullOrBlank()
        val isEmptyContentDesc = contentDesc.isNullOrBlank()
        val hasImageNoLabel = containsImage && !isEmptyContentDesc && noVisibleText
        val hasLabel = !noVisibleText && isEmptyContentDesc
        val noLabel = noVisibleText && isEmptyContentDesc
        // hasText is true whenever there is no visible text and no image, whatever the description
        // holds.
        val hasText = noVisibleText && !containsImage

        // Cases in order: text "Email" with no description passes via hasLabel. An image with
        // description "Search" and no text passes via hasImageNoLabel. No text and no description
        // fails, and so does description "Search" with no text and no image, via hasText. Text and
        // description both present fall through to the final PASS.
        return when {
            hasLabel || hasImageNoLabel -> {
                "PASS"
            }
            // no label
            noLabel || hasText -> {
                "FAIL"
            }
            else -> {
                "PASS"
            }
        }
    }
}
