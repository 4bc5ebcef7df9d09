/*
 * Runs text recognition on a bitmap, creating a new TextRecognitionRunner on every call.
 */
package com.deque.mobile.devtools.internal

import android.graphics.Bitmap
import com.deque.axe.android.mlkit.textdetection.TextRecognitionRunner

internal suspend fun Bitmap.recognizeText() = TextRecognitionRunner().process(image = this)
