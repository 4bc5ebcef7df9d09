/*
 * Checks that the visible text of a non-clickable view that is not important for accessibility
 * appears within its parent's speakable text. collectProps gathers the text, the flags and the
 * parent's text into AxeProps. isApplicable filters on those values, and runRule does a substring
 * test.
 */
package com.deque.mobile.devtools.rules

import com.deque.axe.android.AxeView
import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps
import com.deque.mobile.devtools.AxeDevToolsRule
import com.deque.mobile.devtools.extensions.AxeDevToolsView

class NestedElementName(
    standard: String? = "WCAG 2.0",
    impact: Int = AxeImpact.CRITICAL.value,
    summary: String? = "Text within a focusable view must have all visible text be read out by TalkBack.",
    experimental: Boolean = true
) : AxeDevToolsRule(standard, impact, summary, experimental) {
    /**
     * Keys shared by collectProps and runRule for the parent's speakable text and resource id.
     */
    private val PARENT_SPEAKABLE_TEXT_PROP = "ParentSpeakableText"
    private val PARENT_VIEW_ID = "ParentViewId"

    override fun collectProps(axeDevToolsView: AxeDevToolsView?, axeProps: AxeProps?) {
        // Text and flags come only through a cast to AxeView; any other view stores null for them.
        axeProps?.put("Visible Text", (axeDevToolsView as? AxeView)?.text)
        axeProps?.put("isImportantForAccessibility", (axeDevToolsView as? AxeView)?.isImportantForAccessibility)
        axeProps?.put(PARENT_SPEAKABLE_TEXT_PROP, axeDevToolsView?.parentSpeakableText())
        axeProps?.put(PARENT_VIEW_ID, axeDevToolsView?.parentViewResourceId())
        axeProps?.put("isActive", (axeDevToolsView as? AxeView)?.isClickable)
    }

    override fun isApplicable(axeProps: AxeProps?): Boolean {
        if (axeProps == null) {
            return false
        }
        val isActive = axeProps.get("isActive") as Boolean
        val isImportantForAccessibility = axeProps.get("isImportantForAccessibility") as Boolean
        val hasVisibleText = axeProps.get("Visible Text") != null

        return super.isApplicable(axeProps) && !isImportantForAccessibility && hasVisibleText && !isActive
    }

    override fun runRule(axeProps: AxeProps?): String {
        if (axeProps == null) {
            // Null props return INAPPLICABLE before the base rule is consulted.
            return "INAPPLICABLE"
        }

        var status = super.runRule(axeProps)
        if (status.isNotEmpty()) {
            return status
        }

        // A missing parent speakable text is an immediate FAIL.
        var parentSpeakableText =  axeProps.get(PARENT_SPEAKABLE_TEXT_PROP) as String? ?: return "FAIL"
        // The visible text is then looked for as a case-sensitive substring: parent "Save changes"
        // with visible text "Save" passes, while "save" fails.
        val visibleText =  axeProps.get("Visible Text") as String

        // If the visible text is not a part of the parentSpeakableText
        // Then it is a fail

        if (!parentSpeakableText.contains(visibleText)) {
            status = "FAIL"
        } else {
            status = "PASS"
        }

        return status
    }
}
