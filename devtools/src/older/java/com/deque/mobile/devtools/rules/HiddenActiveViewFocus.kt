/*
 * Narrows the inherited hidden-item check to items that hashMap records as INTERACTIVE.
 */
package com.deque.mobile.devtools.rules

import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps

class HiddenActiveViewFocus(
    standard: String?,
    impact: Int,
    summary: String?,
    experimental: Boolean
) : HiddenItemFocus(
        standard,
        impact,
        summary,
        experimental
) {
    constructor() : this(
        "WCAG 2.0",
        AxeImpact.CRITICAL.value,
        "Views that users can interact with must not be covered by other views.",
        true
    )

    override fun isApplicable(axeProps: AxeProps?): Boolean {
        // The props must carry an axeViewId string, because the cast throws on null. A view
        // missing from hashMap has a null type and is not applicable.
        val axeViewId = axeProps?.get("axeViewId") as String
        val activeItem = hashMap[axeViewId]
        return super.isApplicable(axeProps) && activeItem?.type == HiddenItemFocus.ElementType.INTERACTIVE
    }
}
