/*
 * Adapts an Android Bitmap to AxeImage, so color-contrast code can read its bounds and per-pixel
 * colors from the bitmap, and can encode it as Base64 JPEG text.
 */
package com.deque.mobile.devtools.extensions

import android.graphics.Bitmap
import android.util.Base64
import com.deque.axe.android.colorcontrast.AxeColor
import com.deque.axe.android.colorcontrast.AxeImage
import com.deque.axe.android.wrappers.AxeRect
import java.io.ByteArrayOutputStream

class BitmapAxeImage(@Transient private val bitmap: Bitmap) : AxeImage() {
    override fun frame(): AxeRect {
        return AxeRect(0, bitmap.width, 0, bitmap.height)
    }

    override fun pixel(
        x: Int,
        y: Int,
    ): AxeColor {
        return AxeColor(bitmap.getPixel(x, y))
    }

    fun toBase64Jpeg(): String {
        val outStream = ByteArrayOutputStream()
        // JPEG quality 60 on the 0–100 scale.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outStream)
        // NO_WRAP keeps the Base64 output on one line, without line breaks.
        return Base64.encodeToString(outStream.toByteArray(), Base64.NO_WRAP)
    }
}
