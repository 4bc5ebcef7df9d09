/*
 * Checks that views which respond to clicks can be reached and announced by accessibility
 * services. collectProps records the view's state into AxeProps, isApplicable reads those values
 * to pick which views to judge, and runRule turns them into PASS or FAIL. collectProps must run
 * first, because the other two methods throw NullPointerException when a key they read is missing.
 */
package com.deque.mobile.devtools.rules

import android.view.ViewGroup
import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps
import com.deque.mobile.devtools.AxeDevToolsRule
import com.deque.mobile.devtools.extensions.AxeDevToolsView

class InactiveAccessibleView : AxeDevToolsRule {
    /**
     * Default constructor for the rule
     */
    constructor() : this(
        "WCAG 2.0",
        AxeImpact.CRITICAL.value,
        "Clickable views should include text and or a content description. They should also be accessibility focusable.",
        true
    )

    constructor(
        standard: String?,
        impact: Int,
        summary: String?,
        experimental: Boolean
    ) : super(standard, impact, summary, experimental)

    /**
     * Returns false when there is no parent; otherwise returns the parent's own clickable flag,
     * read through a ViewGroup cast.
     */
    private fun isParentClickable(axeDevToolsView: AxeDevToolsView?): Boolean {
        val parent = axeDevToolsView?.parent ?: return false
        return (parent as ViewGroup).isClickable
    }

    override fun collectProps(axeDevToolsView: AxeDevToolsView?, axeProps: AxeProps?) {
        // The view is active when it is clickable or has click listeners. For example, a
        // non-clickable view with a listener still counts as active.
        val listeners = axeDevToolsView!!.hasOnClickListeners
        val clickable = axeDevToolsView.isClickable
        val isActive = listeners || clickable

        axeProps?.put("className", axeDevToolsView.className)
        axeProps?.put("isImportantForAccessibility", axeDevToolsView.isImportantForAccessibility)
        axeProps?.put("Speakable Text", axeDevToolsView.speakableTextRecursive())
        axeProps?.put("isActive", isActive)
        axeProps?.put("isParentClickable", isParentClickable(axeDevToolsView))
    }

    /**
     * Only active views are judged, and only when the class name lacks "ScrollView" and the parent
     * is not clickable. A null axeProps returns false before any keys are read.
     */
    override fun isApplicable(axeProps: AxeProps?): Boolean {
        if (axeProps == null) {
            return false
        }
        val isActive = axeProps.get("isActive") as Boolean?
            ?: throw  NullPointerException("null cannot be cast to non-null type kotlin.Boolean")
        val className = axeProps.get("className") as String?
            ?: throw  NullPointerException("null cannot be cast to non-null type kotlin.String")
        val isParentClickable = axeProps.get("isParentClickable") as Boolean?
            ?: throw  NullPointerException("null cannot be cast to non-null type kotlin.Boolean")
        return super.isApplicable(axeProps)
                && isActive
                && !className.contains("ScrollView")
                && !isParentClickable
    }

    override fun runRule(axeProps: AxeProps?): String {
        // A non-empty message from the base rule is returned as the result unchanged.
        val message = super.runRule(axeProps)
        if (message.isNotEmpty()) {
            return message
        }

        val isImportantForAccessibility = axeProps?.get("isImportantForAccessibility") as Boolean?
            ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Boolean")
        val speakableText = axeProps!!.get("Speakable Text") as String?
            ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
        // Both conditions are needed, so a view with text that is not important for accessibility
        // still fails.
        return if (isImportantForAccessibility && speakableText.isNotEmpty()) {
            "PASS"
        } else {
            "FAIL"
        }
    }
}
