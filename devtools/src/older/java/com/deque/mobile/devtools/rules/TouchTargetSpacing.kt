/*
 * Flags a clickable view when its touch area, padded toward a minimum tap size, overlaps another
 * clickable view in the current scan. collectProps records the dp size, clickability and class
 * name into the props, then picks one of three geometric checks. It stores the first overlapping
 * view's resource name, or null, under OVERLAPPING_VIEW_ID. isApplicable reads the isActive and
 * className props, so collectProps must run first; runRule then maps a null overlap id to PASS and
 * anything else to FAIL.
 */
package com.deque.mobile.devtools.rules

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps
import com.deque.axe.android.wrappers.AxeRect
import com.deque.mobile.devtools.AxeDevToolsRule
import com.deque.mobile.devtools.ScanStateHolder
import com.deque.mobile.devtools.extensions.AxeDevToolsView
import com.google.android.material.slider.Slider
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Checks that clickable views keep clearance from other clickable views as if they were
 * at least [MINIMUM_TAP_AREA_DP] in height and width.
 */
class TouchTargetSpacing : AxeDevToolsRule {
    /**
     * Props key for the resource name of the first overlapping clickable view, or null when none
     * was found; runRule decides pass or fail from it alone.
     */
    val OVERLAPPING_VIEW_ID = "Overlapping View ID"
    /**
     * Minimum tap size in dp; the padded and slider checks use half of it, 12 dp, on each side of
     * a center line.
     */
    private val MINIMUM_TAP_AREA_DP = 24

    constructor(
        standard: String?,
        impact: Int,
        summary: String?,
        experimental: Boolean
    ) : super(standard, impact, summary, experimental)

    constructor() : this(
        "WCAG 2.2",
        AxeImpact.CRITICAL.value,
        "Touch targets smaller than 24dp should still be given clearance between " +
                "it and other clickable views as if it were >= 24dp in height and width.",
        true
    ) {
        // Defaults to WCAG 2.2, critical impact and experimental, and also sets shouldIgnoreRule.
        shouldIgnoreRule = true
    }

    @Suppress("UNCHECKED_CAST")
    private fun getOverlappingViewId(
        axeDevToolsView: AxeDevToolsView,
        axeProps: AxeProps
    ): String? {
        val context = axeDevToolsView.view.context
        // At a density of 2.0 this is 48 px.
        val minimumTapDpPx = convertDpToPixels(context, MINIMUM_TAP_AREA_DP)
        val viewRect = axeDevToolsView.boundsInScreen
        // A substring test against the Material Slider's full class name; a missing className prop
        // counts as not a slider.
        val viewIsSlider = (axeProps["className"] as String?)
            ?.contains(Slider::class.java.name)
            ?: false

        // Sliders are checked first at any size. Views strictly larger than the minimum in both
        // dimensions go to largerViewAreaCheck. All others, including one exactly 48 px square at
        // density 2.0, get the padded-area check.
        return when {
            viewIsSlider -> sliderAreaOverlappedById(axeDevToolsView)

            viewRect.height() > minimumTapDpPx && viewRect.width() > minimumTapDpPx ->
                largerViewAreaCheck(axeDevToolsView, axeProps)

            else -> minimumClickAreaOverlapsWithOtherClickableViewId(axeDevToolsView)
        }
    }

    /**
     * Checks a band of the minimum tap size centered across the slider's track
     * against the other clickable views and returns the first overlapping one.
     */
    private fun sliderAreaOverlappedById(
        axeDevToolsView: AxeDevToolsView
    ): String? {
        val viewRect = axeDevToolsView.boundsInScreen
        val touchAreaDpMin = MINIMUM_TAP_AREA_DP / 2
        val context = axeDevToolsView.view.context
        val touchAreaDpMinPx = convertDpToPixels(context, touchAreaDpMin)
        val yMid = midpoint(viewRect.top, viewRect.bottom)
        val xMid = midpoint(viewRect.left, viewRect.right)
        val otherViewsMap = otherClickableViews(axeDevToolsView)

        // Wider than tall means horizontal, so a square slider takes the vertical branch; in both
        // cases the band spans the full track length.
        val contactDetectionRect = when (viewRect.height() < viewRect.width()) {
            true -> {
                // slider horizontal
                AxeRect(
                    viewRect.left,
                    viewRect.right,

                    // a band of the minimum tap size around the vertical center
                    yMid - touchAreaDpMinPx,
                    yMid + touchAreaDpMinPx
                )
            }
            else -> {
                // slider vertical
                AxeRect(
                    xMid - touchAreaDpMinPx,
                    xMid + touchAreaDpMinPx,

                    viewRect.top,
                    viewRect.bottom
                )
            }
        }

        // The first overlapping view in map iteration order is returned, so at most one id is
        // reported; views with the android.R.id.content id are skipped.
        otherViewsMap.forEach { (key, value) ->
            if (key.id != android.R.id.content) {
                val otherViewRect = value.boundsInScreen
                if (overlap(contactDetectionRect, otherViewRect)) {
                    // If they have an overlap of any kind, we have a violation
                    return value.viewIdResourceName
                }
            }
        }

        return null
    }

    /**
     * An overlapping view is accepted only when both its horizontal and vertical offsets into this
     * view exceed the full minimum tap size in pixels.
     */
    private fun largerViewAreaCheck(
        axeDevToolsView: AxeDevToolsView,
        axeProps: AxeProps
    ): String? {
        val context = axeDevToolsView.view.context
        val touchAreaDpMinPx = convertDpToPixels(context, MINIMUM_TAP_AREA_DP)

        val otherViewsMap = otherClickableViews(axeDevToolsView)
        val viewRect = axeDevToolsView.boundsInScreen
        otherViewsMap.forEach { (key, value) ->
            if (key.id != android.R.id.content) {
                val otherViewRect = value.boundsInScreen
                if (overlap(viewRect, otherViewRect)) {
                    var deltaLeft = 0
                    var deltaBottom = 0

                    val rightX = otherViewRect.right
                    val leftX = otherViewRect.left
                    val topY = otherViewRect.top
                    val bottomY = otherViewRect.bottom
                    val viewRight = viewRect.right
                    val viewLeft = viewRect.left
                    val viewTop = viewRect.top
                    val viewBottom = viewRect.bottom

                    // Each flag is true when one edge of the other view lies strictly inside this
                    // view's span on that axis.
                    val xRightOverlap = leftX < viewRight && leftX > viewLeft
                    val xLeftOverlap = rightX < viewRight && rightX > viewLeft
                    val yTopOverlap = bottomY < viewBottom && bottomY > viewTop
                    val yBottomOverlap = topY < viewBottom && topY > viewTop

                    // When both x flags hold, the later assignment wins; for a view spanning
                    // 0..200 and another spanning 50..100, deltaLeft ends as 50.
                    if (xLeftOverlap) {
                        deltaLeft = viewRight - rightX
                    }
                    if (xRightOverlap) {
                        deltaLeft = leftX - viewLeft
                    }
                    if (yTopOverlap) {
                        deltaBottom = viewBottom - bottomY
                    }
                    if (yBottomOverlap) {
                        deltaBottom = topY - viewTop
                    }

                    // At 48 px, offsets of 50 and 60 pass, while 50 and 30 return the other view's
                    // id; an axis where no edge falls inside leaves its offset at 0, which always
                    // fails.
                    if (!(deltaBottom > touchAreaDpMinPx && deltaLeft > touchAreaDpMinPx)) {
                        return value.viewIdResourceName
                    }
                }
            }
        }

        return null
    }

    private fun minimumClickAreaOverlapsWithOtherClickableViewId(
        axeDevToolsView: AxeDevToolsView
    ): String? {
        val otherViewsMap = otherClickableViews(axeDevToolsView)

        otherViewsMap.forEach { (key, value) ->
            if (key.id != android.R.id.content) {
                val otherViewRect = value.boundsInScreen
                // The padded rectangle depends only on this view, not on the other one.
                val minimumClickArea = getMinimumAcceptableClickPaddedArea(axeDevToolsView)

                if (overlap(minimumClickArea, otherViewRect)) {
                    return value.viewIdResourceName
                }
            }
        }

        return null
    }

    private fun otherClickableViews(
        axeDevToolsView: AxeDevToolsView
    ) : Map<View, AxeDevToolsView> {
        // toMap copies the shared scan map, so this loop works on a snapshot of currentViewMap.
        val viewsMap = ScanStateHolder.currentViewMap.toMap()
        val otherViewsMap = mutableMapOf<View, AxeDevToolsView>()
        viewsMap
            .forEach {
                // The view under test is excluded by equality, and non-clickable views are
                // dropped.
                if (it.value.isClickable && it.value != axeDevToolsView) {
                    otherViewsMap[it.key] = it.value
                }
            }
        return otherViewsMap
    }

    /**
     * On each axis, if half the view's extent is under 12 dp in pixels, the span becomes the
     * midpoint plus or minus that amount; otherwise the original bounds are kept. For example, at
     * density 2.0 a view with top 100 and bottom 120 has a midpoint of 110. Since 10 < 24, the
     * span becomes 86 to 134. Only the top and left are clamped to 0.
     */
    private fun getMinimumAcceptableClickPaddedArea(
        axeDevToolsView: AxeDevToolsView
    ): AxeRect {
        val touchAreaDpMin = MINIMUM_TAP_AREA_DP / 2
        val context = axeDevToolsView.view.context
        val touchAreaDpMinPx = convertDpToPixels(context, touchAreaDpMin)
        val originalRect = axeDevToolsView.boundsInScreen
        val viewRect = originalRect
        val yMid = midpoint(originalRect.top, originalRect.bottom)
        val xMid = midpoint(viewRect.left, viewRect.right)
        var paddedBottom: Int
        var paddedTop: Int
        var deltaRight = viewRect.right
        var deltaLeft = viewRect.left

        if (yMid - viewRect.top < touchAreaDpMinPx) {
            paddedBottom = yMid + touchAreaDpMinPx
            paddedTop = yMid - touchAreaDpMinPx

            if (paddedTop < 0) {
                paddedTop = 0
            }
        } else {
            paddedBottom = viewRect.bottom
            paddedTop = viewRect.top
        }

        if (xMid - viewRect.left < touchAreaDpMinPx) {
            deltaRight = xMid + touchAreaDpMinPx
            deltaLeft = xMid - touchAreaDpMinPx

            if (deltaLeft < 0) {
                deltaLeft = 0
            }
        }

        return AxeRect(deltaLeft, deltaRight, paddedTop, paddedBottom)
    }

    private fun convertPixelsToDp(
        context: Context,
        intValue: Int
    ): Int {
        // The result is rounded to the nearest dp, for example 75 px at density 2.625 is 28.57,
        // which becomes 29.
        return (intValue / context.resources.displayMetrics.density).roundToInt()
    }

    private fun convertDpToPixels(
        context: Context,
        intValue: Int
    ): Int {
        return (intValue * context.resources.displayMetrics.density).roundToInt()
    }

    private fun midpoint(
        start: Int,
        end: Int
    ) : Int {
        // Integer division truncates, so the midpoint of 101 and 120 is 110.
        return (start + end) / 2
    }

    private fun overlap(
        rect1: AxeRect,
        rect2: AxeRect
    ): Boolean =
        max(rect1.left, rect2.left) < min(rect1.right, rect2.right) &&
        max(rect1.top, rect2.top) < min(rect1.bottom, rect2.bottom)

    /**
     * Props are written in order, and the overlap id comes last because getOverlappingViewId reads
     * the className stored just before it.
     */
    override fun collectProps(axeDevToolsView: AxeDevToolsView?, axeProps: AxeProps?) {
        if (axeDevToolsView == null) return
        if (axeProps != null) {
            val context = axeDevToolsView.view.context
            // The measured size is stored in dp, so the value depends on screen density.
            axeProps["height - density pixels"] = convertPixelsToDp(context, (axeDevToolsView.measuredHeight))
        }

        if (axeProps != null) {
            val context = axeDevToolsView.view.context
            axeProps["width - density pixels"] = convertPixelsToDp(context, (axeDevToolsView.measuredWidth))
        }

        if (axeProps != null) {
            axeProps["isActive"] = axeDevToolsView.view.isClickable
        }

        if (axeProps != null) {
            axeProps["className"] = axeDevToolsView.className
        }

        if (axeProps != null) {
            axeProps[OVERLAPPING_VIEW_ID] = getOverlappingViewId(axeDevToolsView, axeProps)
        }
    }

    // Also applies to sliders, and only to views that are clickable.
    @SuppressLint("MissingSuperCall")
    override fun isApplicable(
        axeProps: AxeProps
    ): Boolean {
        // This relies on collectProps having stored isActive as a Boolean.
        val isActive = axeProps["isActive"] as Boolean
        val viewIsSlider = (axeProps["className"] as String?)
            ?.contains(Slider::class.java.name)
            ?: false
        // Sliders are included even when the base check rejects them, but every included view must
        // be clickable.
        return (super.isApplicable(axeProps) || viewIsSlider) && isActive
    }

    override fun runRule(axeProps: AxeProps): String {
        // A non-empty result from the base rule is returned unchanged and skips the overlap
        // verdict.
        var result = super.runRule(axeProps)
        if (result.isNotEmpty()) {
            return result
        }

        result = "FAIL"
        if (axeProps[OVERLAPPING_VIEW_ID] == null) {
            result = "PASS"
        }

        return result
    }
}
