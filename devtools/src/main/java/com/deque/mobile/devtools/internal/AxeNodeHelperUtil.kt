/*
 * Builds string ids and screen bounds for accessibility nodes; each compat-node overload unwraps
 * to the platform node and delegates to the plain overload, so both node types share one code
 * path.
 */
package com.deque.mobile.devtools.internal

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.deque.axe.android.wrappers.AxeRect
import com.deque.axe.android.wrappers.AxeRectImpl

internal object AxeNodeHelperUtil {
    fun generateId(
        node: AccessibilityNodeInfo,
        nodeHashCode: Int = node.hashCode(),
        bounds: AxeRect = convertBoundsToAxeRect(node)
    ): String {
        // The id is the node hash followed by the bounds hash, both as decimal text, so a node
        // hash of 12 and a bounds hash of 345 give "12345".
        return "$nodeHashCode${bounds.hashCode()}"
    }

    fun generateId(
        node: AccessibilityNodeInfoCompat,
        nodeHashCode: Int = node.hashCode(),
        bounds: AxeRect = convertBoundsToAxeRect(node)
    ): String {
        // Default arguments are evaluated on the compat node before unwrapping.
        return generateId(node.unwrap(), nodeHashCode, bounds)
    }

    fun convertBoundsToAxeRect(node: AccessibilityNodeInfo): AxeRect {
        val rect = Rect()
        node.getBoundsInScreen(rect)
        // The edges are passed in the order left, right, top, bottom.
        return AxeRectImpl(rect.left, rect.right, rect.top, rect.bottom)
    }

    fun convertBoundsToAxeRect(node: AccessibilityNodeInfoCompat): AxeRect {
        return convertBoundsToAxeRect(node.unwrap())
    }
}
