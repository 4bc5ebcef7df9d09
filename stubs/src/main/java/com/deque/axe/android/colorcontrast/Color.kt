// Stand-in for the axe accessibility rule engine (com.deque.axe.android), which no registry serves:
// a small working replacement written from the library's calls.
package com.deque.axe.android.colorcontrast

import com.deque.axe.android.wrappers.AxeRect
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

interface AxeImage {
    fun frame(): AxeRect
    fun pixel(x: Int, y: Int): AxeColor
}

open class AxeColor(val argb: Int) {
    private fun channel(shift: Int): Double {
        val c = ((argb shr shift) and 0xff) / 255.0
        return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }

    /** WCAG relative luminance. */
    fun luminance() = 0.2126 * channel(16) + 0.7152 * channel(8) + 0.0722 * channel(0)

    /** WCAG contrast ratio, from 1 to 21. */
    fun contrast(other: AxeColor): Double {
        val a = luminance()
        val b = other.luminance()
        return (max(a, b) + 0.05) / (min(a, b) + 0.05)
    }

    override fun equals(other: Any?) = other is AxeColor && other.argb == argb
    override fun hashCode() = argb
    override fun toString() = String.format("#%06X", argb and 0xffffff)
}

class AxeColorImpl(argb: Int) : AxeColor(argb)

class ColorAnalysis(
    val mostLikelyBackgroundColor: AxeColor?,
    val mostLikelyTextColor: AxeColor?,
    val confidence: String,
)

/**
 * Finds the two dominant colours of a rectangle of a screenshot: the most frequent one is the
 * background, and of the others that cover a real share of the rest, the one contrasting most
 * with it is the text.
 */
class ColorContrastHelper(private val image: AxeImage, private val rect: AxeRect) {
    private val counts = HashMap<Int, Int>()

    fun gatherColorData() {
        counts.clear()
        val frame = image.frame()
        for (y in max(rect.top, frame.top) until min(rect.bottom, frame.bottom)) {
            for (x in max(rect.left, frame.left) until min(rect.right, frame.right)) {
                val argb = image.pixel(x, y).argb or (0xff shl 24)
                counts[argb] = (counts[argb] ?: 0) + 1
            }
        }
    }

    fun gatherMlTextColorData() = gatherColorData()

    fun colorAnalyzerOnMlText() = colorAnalyzer()

    fun colorAnalyzer(): ColorAnalysis {
        val total = counts.values.sum()
        val background = counts.maxByOrNull { it.value } ?: return ColorAnalysis(null, null, "None")
        val bg = AxeColorImpl(background.key)
        val rest = total - background.value
        val text = counts.filter { it.key != background.key && it.value * 20 >= rest }
            .maxByOrNull { bg.contrast(AxeColorImpl(it.key)) }
            ?: return ColorAnalysis(bg, null, "None")
        val share = text.value.toDouble() / total
        val confidence = when {
            background.value * 2 >= total && share >= 0.02 -> "High"
            share >= 0.01 -> "Mid"
            else -> "Low"
        }
        return ColorAnalysis(bg, AxeColorImpl(text.key), confidence)
    }
}
