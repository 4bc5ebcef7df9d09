package com.deque.mobile.devtools.rules

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ScrollView
import android.widget.Spinner
import com.deque.axe.android.AxeView
import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps
import com.deque.mobile.devtools.AxeDevToolsRule
import com.deque.mobile.devtools.R
import com.deque.mobile.devtools.extensions.AxeDevToolsView
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.max
import kotlin.math.min

open class HiddenItemFocus : AxeDevToolsRule {
    /**
     * The `FocusHelper` class contains data and helper methods for the rule
     */
    companion object FocusHelper {

        /**
         * Dictionary data structure that maps AxeDevToolsView IDs to their respective [HiddenItemFocusView] info data
         */
        private val hashMap = HashMap<String, HiddenItemFocusView>()

        /**
         * Position on the view hierarchy
         */
        private var position = 0

        /**
         * Collects the information of all views in the hierarchy of the given view
         */
        fun collectHiddenItems(axeDevToolsView: AxeDevToolsView) {
            // The map lives in the companion object and is shared by every instance, so it is
            // cleared before each collection to drop entries from an earlier hierarchy. position
            // is not reset; isLayeredBelow only compares positions recorded in the same pass.
            hashMap.clear()
            axeDevToolsView.forEachRecursive(::processHiddenView)
        }

        /**
         * Processes a view.
         * Maps a view to its respective AxeDevToolsView ID into the dictionary data structure `hashMap`
         */
        private fun processHiddenView(axeView: AxeView?): AxeView? {
            if (axeView == null)
                throw NullPointerException("null cannot be cast to non-null type com.deque.mobile.devtools.extensions.AxeDevToolsView")

            // Every AxeView visited must be an AxeDevToolsView; any other subtype throws
            // ClassCastException here.
            val view = axeView as AxeDevToolsView

            // Content root, axe overlay views, status bar and navigation bar backgrounds
            if (view.view.id != android.R.id.content && view.view.id != R.id.axe_overlay_view && view.view.id != R.id.deque_results_button
                && view.view.id != R.id.result_key_container && view.view.id != R.id.deque_axe_person
                && view.view.id != android.R.id.statusBarBackground && view.view.id != android.R.id.navigationBarBackground) {

                // Condition to filter out views whose first child is a toolbar
                if (view.view is ViewGroup? && ((view.view as ViewGroup).getChildAt(0) is androidx.appcompat.widget.Toolbar
                        || (view.view as ViewGroup).getChildAt(0) is android.widget.Toolbar)
                ) {
                    // Views skipped here or below are left out of the map. runRule later requires
                    // the id to be present.
                    return view
                }
                // Condition to filter out views that are a toolbar
                if (view.view is androidx.appcompat.widget.Toolbar?|| view.view is android.widget.Toolbar?) {
                    return view
                }

                // Hint of a text input layout
                if (view.view.parent?.parent?.javaClass?.simpleName?.contains("TextInputLayout") == true)
                    // Only the grandparent is checked, by a substring of its simple class name.
                    return view

                // Spinner elements
                var parent = view.view.parent
                // Any Spinner ancestor excludes the view, however deep it is nested.
                var isSpinner = false
                while (parent != null) {
                    if (parent is Spinner) {
                        isSpinner = true
                        break
                    }
                    parent = parent.parent
                }
                if (isSpinner)
                    return view

                // Only views that are visible are recorded
                if ( view.view.visibility == View.VISIBLE && view.isVisibleToUser )
                {
                    // Maps view to its respective AxeDevToolsView ID into a dictionary data structure
                    val axeViewId = view.axeViewId

                    // Determine the element type
                    val position = FocusHelper.position++
                    val type = when {
                        // The branch order matters: a clickable view that is not important for
                        // accessibility is NEITHER, not INTERACTIVE.
                        !view.isImportantForAccessibility -> ElementType.NEITHER
                        view.isClickable -> ElementType.INTERACTIVE
                        else -> ElementType.INFORMATIVE
                    }
                    // The values are copied into a new Rect, so the stored bounds are a separate
                    // object from the one boundsInScreen returned.
                    val bounds = view.boundsInScreen.let { Rect(it.left, it.top, it.right, it.bottom) }
                    val elevation = view.view.elevation

                    var parent = view.view.parent
                    var isChildOfRecyclerView = false
                    while (parent != null) {
                        val parentName = parent.javaClass.simpleName
                        // The match is by a substring of the simple class name, so any ancestor
                        // whose class name contains "RecyclerView" counts.
                        if (parentName.contains("RecyclerView")) {
                            isChildOfRecyclerView = true
                            break
                        }
                        parent = parent.parent
                    }

                    parent = view.view.parent
                    var isChildOfScrollView = false
                    while (parent != null) {
                        // Only ScrollView and its subclasses count here.
                        if (parent is ScrollView) {
                            isChildOfScrollView = true
                            break
                        }
                        parent = parent.parent
                    }

                    var curr: ViewParent? = view.view.parent
                    // Counts every ViewParent up to the top, including the non-View root. For
                    // example, a direct child of the decor view gets depth 2.
                    var depth = 0
                    while (curr != null) {
                        curr = curr.parent
                        depth++
                    }

                    val descendants = collectDescendantIds(view)
                    val parents = mutableListOf<String>()
                    var currParent = view.view.parent
                    // Stops before the topmost ViewParent, which has no parent, so only the
                    // ancestors below it are cast to View.
                    while (currParent != null && currParent.parent != null) {
                        val currAxeView = AxeDevToolsView(currParent as View)
                        parents.add(currAxeView.axeViewId)
                        currParent = currAxeView.view.parent
                    }

                    // A repeated id overwrites the earlier entry.
                    hashMap[axeViewId] = HiddenItemFocusView(position, type, bounds, elevation, isChildOfRecyclerView, isChildOfScrollView, depth, descendants, parents)
                }
            }

            return view
        }

        /**
         * Fetches all descendants ids from a given view, returns an array of ids
         */
        private fun collectDescendantIds(view: AxeDevToolsView): MutableList<String> {
            val descendantIds = mutableListOf<String>()
            // The lambda returns each view unchanged. The starting view is excluded, so only its
            // descendants are listed.
            view.forEachRecursive { axeView ->
                if (axeView != null && view != axeView) {
                    descendantIds.add(axeView.axeViewId)
                }
                axeView
            }

            return descendantIds
        }

        /**
         * Determine if one HiddenItemFocusView view is layered below another HiddenItemFocusView view
         */
        private fun isLayeredBelow(view1: HiddenItemFocusView, view2: HiddenItemFocusView): Boolean {
            // At equal elevation, the view recorded earlier in traversal is treated as below.
            // Elevations are compared with exact float equality.
            return if (view1.elevation == view2.elevation) {
                view1.position < view2.position
            } else {
                view1.elevation < view2.elevation
            }
        }
    }

    /**
     * Contains information about a view that is needed to determine if it is hidden
     * @param position The position in the view hierarchy
     * @param type The [ElementType] of the view
     * @param bounds The dimensions of the rectangle of the view
     * @param elevation The stacking order of the view on the z-axis
     * @param isChildOfRecyclerView Whether this view is a child of a view recycler
     * @param isChildOfScrollView Whether this view is a child of a scroll view
     * @param depth The depth in the view hierarchy
     * @param descendants A list of ids of all children
     * @param parents A list of ids of all parents
     */
    data class HiddenItemFocusView (
        val position: Int,
        val type: ElementType,
        val bounds: Rect,
        val elevation: Float,
        val isChildOfRecyclerView: Boolean,
        val isChildOfScrollView: Boolean,
        val depth: Int,
        val descendants: List<String>,
        val parents: List<String>
    )

    /**
     * Enum that represents type of the element
     */
    enum class ElementType {
        INFORMATIVE,
        INTERACTIVE,
        NEITHER
    }

    /**
     *  Threshold used for percent overlap calculation
     */
    private val percentOverlapThreshold = 0.25

    /**
     *  Default constructor for the rule
     */
    constructor() : this(
        "Best Practice",
        AxeImpact.SERIOUS.value,
        "",
        true
    )

    constructor(
        standard: String?,
        impact: Int,
        summary: String?,
        experimental: Boolean
    ) : super(standard, impact, summary, experimental)

    override fun collectProps(axeDevToolsView: AxeDevToolsView?, axeProps: AxeProps?) {
        axeProps?.put("axeViewId", axeDevToolsView?.axeViewId)
        axeProps?.put("className", axeDevToolsView?.className)
        axeProps?.put("isImportantForAccessibility", axeDevToolsView?.isImportantForAccessibility)
        axeProps?.put("Speakable Text", axeDevToolsView?.speakableTextRecursive())
        axeProps?.put("isVisibleToUser", axeDevToolsView?.isVisibleToUser)
    }

    override fun isApplicable(axeProps: AxeProps?): Boolean {
        if (super.isApplicable(axeProps)) {
            // A missing prop throws rather than making the rule inapplicable.
            val isImportantForAccessibility = axeProps?.get("isImportantForAccessibility") as Boolean?
                ?: throw  NullPointerException("null cannot be cast to non-null type kotlin.Boolean")
            if (isImportantForAccessibility) {
                val isVisibleToUser = axeProps!!.get("isVisibleToUser") as Boolean?
                    ?: throw  NullPointerException("null cannot be cast to non-null type kotlin.Boolean")
                if (isVisibleToUser) {
                    return true
                }
            }
        }
        return false
    }

    override fun runRule(axeProps: AxeProps?): String {
        val message = super.runRule(axeProps)
        if (message.isNotEmpty()) {
            return message
        }

        val axeViewId = axeProps?.get("axeViewId") as String?
            ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")

        // A view that collectHiddenItems did not record is not judged.
        val h1 = FocusHelper.hashMap[axeViewId] ?: return "INAPPLICABLE"
        // Covered-view checks run only for views at depth 7 or more, and never for NEITHER views.
        if (h1.depth < 7 || h1.type == ElementType.NEITHER) {
            return "INAPPLICABLE"
        }

        // HashMap iteration order is unspecified, so when several views cover h1, the reported key
        // and the returned result can depend on which entry comes first.
        for (entry in FocusHelper.hashMap.entries) {
            val h2 = entry.value

            // percentCovered is only reached after overlap holds. That guarantees a positive
            // intersection and a positive area for h1.
            if (axeViewId != entry.key
                && !h1.descendants.contains(entry.key)
                && !h1.parents.contains(entry.key)
                && FocusHelper.isLayeredBelow(h1, h2)
                && overlap(h1.bounds, h2.bounds)
                && percentCovered(h1.bounds, h2.bounds) >= percentOverlapThreshold) {

                // Property exceptions for the later condition
                when {
                    // Inside a recycler view and covered by a view outside of one
                    h1.isChildOfRecyclerView && !h2.isChildOfRecyclerView -> return "INCOMPLETE"
                    // Inside a scroll view and covered by a view outside of one
                    h1.isChildOfScrollView && !h2.isChildOfScrollView -> return "INCOMPLETE"
                    // High elevation of the covered view
                    h1.elevation >= 16 -> return "INCOMPLETE"
                }

                // Adds an error if the view is hidden

                axeProps!!["axeViewId that was covered"] = entry.key

                // Reached only when none of the exceptions applies. The first qualifying cover
                // ends the loop.
                return "FAIL"
            }
        }

        // PASS means no other recorded view outside h1's own ancestors and descendants, layered
        // above h1, covers at least 25% of it.
        return "PASS"
    }

    /**
     * Helper method to determine whether two rectangles overlap, they can overlap partially or completely.
     * @param r1 Rect for view
     * @param r2 Rect for section of view that is to be reviewed for overlap
     * @return whether r1 overlaps with r2
     */
    private fun overlap(r1: Rect, r2: Rect): Boolean {
        val overlapLeft = max(r1.left, r2.left)
        val overlapRight = min(r1.right, r2.right)
        val overlapTop = max(r1.top, r2.top)
        val overlapBottom = min(r1.bottom, r2.bottom)
        // The strict comparison means touching edges do not count. For example, rects spanning
        // 0..10 and 10..20 give left 10 and right 10, so the result is false.
        return overlapLeft < overlapRight && overlapTop < overlapBottom
    }

    /**
     * Helper method to determine the percentage that a view is covered by another view.
     * @param r1 Rect for view
     * @param r2 Rect for section of view that is to be reviewed for overlap
     * @return percentage r2 covers compared to the total area of r1
     */
    private fun percentCovered(r1: Rect?, r2: Rect?): Double {
        // abs makes the area non-negative even for disjoint rects, so callers check overlap first.
        if (r1 == null || r2 == null) throw IllegalArgumentException("There is no rectangle")
        val overlapLeft = max(r1.left, r2.left)
        val overlapRight = min(r1.right, r2.right)
        val overlapTop = max(r1.top, r2.top)
        val overlapBottom = min(r1.bottom, r2.bottom)
        val intersectionArea =
            Math.abs((overlapRight - overlapLeft).toDouble()) * Math.abs((overlapBottom - overlapTop).toDouble())
        // This is an Int product. A zero-area r1 would divide by zero, but overlap holding already
        // implies r1 has positive width and height.
        val totalArea = r1.height() * r1.width()
        val percentage = intersectionArea / totalArea
        // CEILING rounds up. For example, r1 of 100x100 and an intersection of 50x49 give
        // 2450/10000 = 0.245, which becomes 0.25.
        val bigPercentage = BigDecimal(percentage).setScale(2, RoundingMode.CEILING)
        return bigPercentage.toDouble()
    }
}
