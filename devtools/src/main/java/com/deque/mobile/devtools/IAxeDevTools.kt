package com.deque.mobile.devtools

import androidx.annotation.Keep
import com.deque.axe.android.AxeRule

/**
 * Developer interface for interacting with the Dev Tools.
*/
internal interface IAxeDevTools {
    fun addCustomRule(customClass: Class<out AxeRule>): AxeDevTools

    /**
     * Keeps the companion object from being stripped by code shrinking.
     */
    @Keep
    companion object
}
