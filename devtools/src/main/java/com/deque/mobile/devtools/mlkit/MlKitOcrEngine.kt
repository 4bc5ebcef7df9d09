/*
 * Runs ML Kit's Latin text recognizer on a bitmap and turns each text block that has a bounding
 * box into a TextBoundsInScreen. One recognizer client is created on first use and kept until
 * tearDown closes it, which AxeBaseTestRunner calls when an auto scan finishes.
 */
package com.deque.mobile.devtools.mlkit

import android.graphics.Bitmap
import android.util.Log
import com.deque.axe.android.wrappers.AxeRectImpl
import com.deque.axe.android.wrappers.TextBoundsInScreen
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds the text on a screenshot with ML Kit's on-device recognizer, for the rules that judge text
 * drawn into images.
 */
object MlKitOcrEngine {
    private var recognizer: TextRecognizer? = null

    val instance: MlKitOcrEngine
        get() = this

    /**
     * No bitmap, or a recognizer that cannot run on this device, gives no text; the scan goes on.
     */
    suspend fun recognizeText(bitmap: Bitmap?): List<TextBoundsInScreen> {
        if (bitmap == null) return emptyList()
        return try {
            withContext(Dispatchers.IO) {
                val client = recognizer ?: TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).also { recognizer = it }
                // Tasks.await blocks the IO thread until ML Kit is done, and rotation 0 treats the
                // bitmap as upright. Blocks without a bounding box are dropped, and AxeRectImpl
                // receives left, right, top and bottom in that order.
                Tasks.await(client.process(InputImage.fromBitmap(bitmap, 0))).textBlocks.mapNotNull { block ->
                    block.boundingBox?.let { TextBoundsInScreen(AxeRectImpl(it.left, it.right, it.top, it.bottom), block.text) }
                }
            }
        } catch (error: Throwable) {
            Log.w("AxeDevTools", "Text recognition is not available, the scan goes on without it.", error)
            emptyList()
        }
    }

    fun tearDown() {
        recognizer?.close()
        recognizer = null
    }
}
