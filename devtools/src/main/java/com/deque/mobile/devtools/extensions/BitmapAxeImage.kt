/*
 * Adapts an Android bitmap to the axe image interface, so color-contrast code can read its bounds
 * and individual pixels, and converts the image to and from Base64 text.
 */
package com.deque.mobile.devtools.extensions

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.deque.axe.android.colorcontrast.AxeColor
import com.deque.axe.android.colorcontrast.AxeColorImpl
import com.deque.axe.android.colorcontrast.AxeImage
import com.deque.axe.android.wrappers.AxeRect
import com.deque.axe.android.wrappers.AxeRectImpl
import java.io.ByteArrayOutputStream
import kotlin.jvm.Transient

class BitmapAxeImage : AxeImage {
    /**
     * Marks the backing field transient, which keeps the bitmap out of JVM serialization of this
     * object.
     */
    @Transient
    val bitmap: Bitmap

    constructor(bitmap: Bitmap) {
        this.bitmap = bitmap
    }

    constructor(base64String: String) {
        val bytes = Base64.decode(base64String, Base64.DEFAULT)
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    override fun frame(): AxeRect = AxeRectImpl(0, bitmap.width, 0, bitmap.height)

    /**
     * Coordinates go straight to getPixel, which throws for any point outside the bitmap.
     */
    override fun pixel(x: Int, y: Int): AxeColor = AxeColorImpl(bitmap.getPixel(x, y))

    fun toBase64Jpeg(): String {
        val baos = ByteArrayOutputStream()
        // Quality 60 of 100 trades fidelity for a smaller payload; NO_WRAP keeps the Base64 output
        // on one line.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos)
        val b = baos.toByteArray()
        return Base64.encodeToString(b, Base64.NO_WRAP)
    }
}
