// Stand-in for the axe accessibility rule engine (com.deque.axe.android), which no registry serves:
// a small working replacement written from the library's calls.
package com.deque.axe.android.mlkit.textdetection

import android.graphics.Bitmap
import com.deque.axe.android.wrappers.TextBoundsInScreen

/** Plain stand-in: the on-device text recognizer cannot run on this host, so no text is found. */
class TextRecognitionRunner {
    suspend fun process(image: Bitmap): List<TextBoundsInScreen> = emptyList()
}
