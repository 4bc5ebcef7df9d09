/*
 * Passes the optional bitmap to MlKitOcrEngine.recognizeText and returns its result.
 */
package com.deque.mobile.devtools.internal

import android.graphics.Bitmap
import com.deque.mobile.devtools.mlkit.MlKitOcrEngine

internal class BitmapRecognizeTask(private val bitmap: Bitmap?) {
    suspend fun execute() = MlKitOcrEngine.recognizeText(bitmap)
}
