// Stand-in for the axe accessibility rule engine (com.deque.axe.android), which no registry serves:
// a small working replacement written from the library's calls.
package com.deque.axe.android

import com.deque.axe.android.wrappers.AxeProps

/** Base of every rule; runRule's "" means no verdict yet. */
abstract class AxeRule(
    val standard: String?,
    val impact: Int,
    val summary: String?,
    val experimental: Boolean,
) {
    open fun setup(axeContext: AxeContext?, axeProps: AxeProps?) {}
    open fun collectProps(axeView: AxeView?, axeProps: AxeProps?) {}
    open fun isApplicable(axeProps: AxeProps?): Boolean = true
    open fun runRule(axeProps: AxeProps?): String = ""
}

/** A rule judged on every view of the hierarchy. */
abstract class AxeRuleViewHierarchy(standard: String?, impact: Int, summary: String?, experimental: Boolean) :
    AxeRule(standard, impact, summary, experimental)
