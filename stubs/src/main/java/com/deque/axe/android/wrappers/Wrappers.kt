// Stand-in for the axe accessibility rule engine (com.deque.axe.android), which no registry serves:
// a small working replacement written from the library's calls.
package com.deque.axe.android.wrappers

/** A rectangle in screen pixels; note the (left, right, top, bottom) order. */
open class AxeRect(
    @JvmField val left: Int,
    @JvmField val right: Int,
    @JvmField val top: Int,
    @JvmField val bottom: Int,
) {
    fun width() = right - left
    fun height() = bottom - top
    fun contains(other: AxeRect) =
        other.left >= left && other.right <= right && other.top >= top && other.bottom <= bottom

    override fun equals(other: Any?) = other is AxeRect &&
        left == other.left && right == other.right && top == other.top && bottom == other.bottom

    override fun hashCode() = ((left * 31 + right) * 31 + top) * 31 + bottom
    override fun toString() = "[$left, $top][$right, $bottom]"
}

class AxeRectImpl(left: Int, right: Int, top: Int, bottom: Int) : AxeRect(left, right, top, bottom)

/** A piece of text found on the screenshot, with where it was found. */
class TextBoundsInScreen(@JvmField val axeRect: AxeRect, @JvmField val text: String)

/** The properties a rule collects for one view, by name. */
class AxeProps : LinkedHashMap<String, Any?>()
