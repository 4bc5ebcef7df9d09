package com.deque.mobile.devtools.internal

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.deque.axe.android.wrappers.AxeRect
import com.deque.axe.android.wrappers.AxeRectImpl

internal object AxeNodeHelperUtil {
    fun AccessibilityNodeInfo.generateId(
        nodeHashCode: Int = this.hashCode(),
        bounds: AxeRect = this.convertBoundsToAxeRect()
    ): String {
        // Both hashes are joined without a separator, e.g. 12 and 345 give "12345".
        return "$nodeHashCode${bounds.hashCode()}"
    }

    fun AccessibilityNodeInfoCompat.generateId(
        nodeHashCode: Int = this.hashCode(),
        bounds: AxeRect = this.convertBoundsToAxeRect()
    ): String {
        // Default arguments are evaluated on the compat receiver before unwrapping.
        return this.unwrap().generateId(nodeHashCode, bounds)
    }

    fun AccessibilityNodeInfo.convertBoundsToAxeRect(): AxeRect {
        val rect = Rect()
        this.getBoundsInScreen(rect)
        // AxeRectImpl takes left, right, top, bottom, unlike Rect's left, top, right, bottom
        // order.
        return AxeRectImpl(rect.left, rect.right, rect.top, rect.bottom)
    }

    fun AccessibilityNodeInfoCompat.convertBoundsToAxeRect(): AxeRect {
        return this.unwrap().convertBoundsToAxeRect()
    }
}
