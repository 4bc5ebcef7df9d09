/*
 * Checks that plain text views can be reached by TalkBack. collectProps records the view's text,
 * its focus and importance flags, whether it is a TextView other than a Button, EditText or
 * CheckedTextView, and its parent's accessibility and content description. isApplicable limits the
 * check to visible text elements whose text is not empty. runRule passes focusable or important
 * views, leaves text containing special characters INCOMPLETE, and otherwise passes only when an
 * accessible parent's description contains the text.
 */
package com.deque.mobile.devtools.rules

import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.TextView
import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps
import com.deque.mobile.devtools.AxeDevToolsRule
import com.deque.mobile.devtools.extensions.AxeDevToolsView
import com.deque.mobile.devtools.extensions.TextMatcher

class FocusableText(
    standard: String?,
    impact: Int,
    summary: String?,
    experimental: Boolean
) : AxeDevToolsRule(
    standard,
    impact,
    summary,
    experimental
) {
    constructor() : this(
        "WCAG 2.0",
        AxeImpact.CRITICAL.value,
        "All text elements should be TalkBack focusable.",
        true
    )

    override fun collectProps(axeDevToolsView: AxeDevToolsView?, axeProps: AxeProps?) {
        if (axeDevToolsView == null) {
            return
        }
        // A null text is stored as an empty string so that the String cast and the isNotEmpty
        // check in isApplicable hold.
        axeProps?.put("Visible Text", axeDevToolsView.text ?: "")

        axeProps?.put("isImportantForAccessibility", axeDevToolsView.isImportantForAccessibility)
        axeProps?.put("isFocusable", axeDevToolsView.view.isFocusable)
        axeProps?.put("isVisibleToUser", axeDevToolsView.isVisibleToUser)

        val isTextElement = axeDevToolsView.view.let { view ->
            view is TextView && view !is Button && view !is EditText && view !is CheckedTextView
        }
        axeProps?.put("isTextElement", isTextElement)

        val parent = axeDevToolsView.parent as ViewGroup?
        val parentContentDescription = parent?.contentDescription?.toString()
        // With no parent, the view counts as having no accessible parent and an empty description.
        val isParentAccessible = parent?.let {
            parent.isImportantForAccessibility || parent.isFocusable
        } ?: false

        axeProps?.put("isParentAccessible", isParentAccessible)
        axeProps?.put("parentContentDescription", parentContentDescription ?: "")
    }

    override fun isApplicable(axeProps: AxeProps?): Boolean {
        if (axeProps == null) return false

        // These casts assume collectProps already ran on the same props.
        val isTextElement = axeProps.get("isTextElement") as Boolean
        val visibleText = axeProps.get("Visible Text") as String
        val isVisibleToUser = axeProps.get("isVisibleToUser") as Boolean

        return super.isApplicable(axeProps) &&
                visibleText.isNotEmpty() &&
                isTextElement &&
                isVisibleToUser
    }

    override fun runRule(axeProps: AxeProps?): String {
        val result = super.runRule(axeProps)
        if (result.isNotEmpty()) {
            return result
        }

        val isImportantForAccessibility = axeProps?.get("isImportantForAccessibility") as Boolean
        val isFocusable = axeProps!!.get("isFocusable") as Boolean
        val visibleText = axeProps.get("Visible Text") as String
        val isParentAccessible = axeProps.get("isParentAccessible") as Boolean
        val parentContentDescription = axeProps.get("parentContentDescription") as String

        // Text with these special characters cannot be judged automatically
        val containsIgnoredSpecialCharacters = "[\$&+=\\\\@#|/<>^*()%!]".toRegex().containsMatchIn(visibleText)

        // Focus checks come first, so special characters lead to INCOMPLETE only for text that is
        // not otherwise reachable.
        if (isFocusable || isImportantForAccessibility) {
            return "PASS"
        }

        if (containsIgnoredSpecialCharacters) {
            return "INCOMPLETE"
        }
        // Text that the view cannot reach itself still passes when an accessible parent's content
        // description contains it.
        if (TextMatcher.containsText(parentContentDescription, visibleText, false) && isParentAccessible) {
            return "PASS"
        }

        return "FAIL"
    }
}
