/*
 * Flags a clickable view that is not important for accessibility when all of its clickable
 * siblings are not important either. collectProps inspects the view's parent, counts its siblings
 * and clickable siblings, and records the accessibility flags in AxeProps. isApplicable keeps only
 * clickable, non-important views with at least one clickable sibling. runRule then decides from
 * the stored sibling flag.
 */
package com.deque.mobile.devtools.rules

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps
import com.deque.mobile.devtools.AxeDevToolsRule
import com.deque.mobile.devtools.extensions.AxeDevToolsView

class NestedActiveControl(
    standard: String? = "WCAG 2.0",
    impact:  Int = AxeImpact.CRITICAL.value,
    summary: String? = "Active Controls should not be nested together -- they need to be individually focusable by TalkBack.",
    experimental: Boolean = true
) : AxeDevToolsRule(standard, impact, summary, experimental) {
    private fun getClickableSiblings(axeDevToolsView: AxeDevToolsView): List<View> {
        // The parent is cast to ViewGroup; collectProps calls this only after checking that the
        // parent is non-null.
        val parent = axeDevToolsView.parent as ViewGroup
        val clickableSiblings = mutableListOf<View>()
        for (view in parent.children) {
            // Skips only the view itself, so siblings without an id are still counted.
            if (view != axeDevToolsView.view && view.isClickable) clickableSiblings.add(view)
        }

        return clickableSiblings
    }

    private fun isParentClickable(axeDevToolsView: AxeDevToolsView): Boolean {
        val parent = axeDevToolsView.parent as ViewGroup
        return parent.isClickable
    }

    private fun getSiblingCount(axeDevToolsView: AxeDevToolsView): Int {
        val parent = axeDevToolsView.parent as ViewGroup
        // For example, a parent with 3 children gives 2 siblings.
        return parent.childCount - 1 // exclude the view itself
    }

    /**
     * Returns true for an empty list, so collectProps stores the result only when clickable
     * siblings exist.
     */
    private fun areAllClickableSiblingsNotImportantForAccessibility(clickableSiblings: List<View>): Boolean {
        for (sibling in clickableSiblings) {
            val isImportant = sibling.isImportantForAccessibility
            if (isImportant) return false
        }
        return true
    }

    override fun collectProps(axeDevToolsView: AxeDevToolsView?, axeProps: AxeProps?) {
        // A missing view or parent is recorded as isParentNull, which isApplicable rejects before
        // reading any other key.
        if (axeDevToolsView == null || axeDevToolsView.parent == null) {
            axeProps?.put("isParentNull", true)
            return
        }

        val countSiblings = getSiblingCount(axeDevToolsView)
        val clickableSiblings = getClickableSiblings(axeDevToolsView)

        axeProps?.put("isImportantForAccessibility", axeDevToolsView.isImportantForAccessibility)
        // isActive is the view's clickability.
        axeProps?.put("isActive", axeDevToolsView.isClickable)
        axeProps?.put("numberOfClickableSiblings", clickableSiblings.count())
        axeProps?.put("totalNumberOfSiblings", countSiblings)
        axeProps?.put("isParentClickable", isParentClickable(axeDevToolsView))
        if (clickableSiblings.isNotEmpty()) {
            axeProps?.put("areAllClickableSiblingsNotImportantForAccessibility", areAllClickableSiblingsNotImportantForAccessibility(clickableSiblings))
        }
    }

    override fun isApplicable(axeProps: AxeProps?): Boolean {
        if (axeProps === null || axeProps.containsKey("isParentNull")) return false

        val isImportantForAccessibility = axeProps.get("isImportantForAccessibility") as Boolean
        val isActive = axeProps.get("isActive") as Boolean
        val numberOfClickableSiblings = axeProps.get("numberOfClickableSiblings") as Int
        val totalNumberOfSiblings = axeProps.get("totalNumberOfSiblings") as Int

        // Requiring at least one clickable sibling also guarantees that collectProps stored the
        // sibling flag that runRule casts to Boolean.
        return super.isApplicable(axeProps) && !isImportantForAccessibility && isActive && totalNumberOfSiblings > 0 && numberOfClickableSiblings > 0
    }

    override fun runRule(axeProps: AxeProps?): String {
        var status = super.runRule(axeProps)
        // A non-empty status from the base rule is returned unchanged.
        if (status.isNotEmpty()) {
            return status
        }

        // If all clickable siblings are not important for accessibility
        // And the view is an active control
        // And the view is not important for accessibility
        // Then it's a fail

        val allSiblingsNotImportant = axeProps?.get("areAllClickableSiblingsNotImportantForAccessibility") as Boolean
        val isActive = axeProps?.get("isActive") as Boolean
        val isImportantForAccessibility = axeProps?.get("isImportantForAccessibility") as Boolean
        // After isApplicable has passed, isActive and !isImportantForAccessibility already hold,
        // so the outcome follows the sibling flag: FAIL when every clickable sibling is not
        // important, PASS when any one is.
        if (allSiblingsNotImportant && isActive && !isImportantForAccessibility) {
            status = "FAIL"
        } else {
            status = "PASS"
        }

        return status
    }
}
