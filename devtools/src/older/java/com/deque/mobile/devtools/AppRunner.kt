/*
 * Runs an accessibility scan off the calling thread. The rule runner config is resolved once, when
 * an AppRunner is built. scan moves the work to the Default dispatcher and suspends until
 * scanInBackground returns its nullable result.
 */
package com.deque.mobile.devtools

import android.graphics.Bitmap
import android.util.DisplayMetrics
import android.view.accessibility.AccessibilityNodeInfo
import com.deque.axe.android.AxeResult
import com.deque.axe.android.conf.RuleRunnerConfig
import com.deque.mobile.devtools.configs.DefaultRuleRunnerConfig
import com.deque.networking.AxeLogger
import java.util.ServiceLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AppRunner {
    // Uses the first config registered through ServiceLoader, falling back to the default one.
    internal val ruleRunnerConfig: RuleRunnerConfig =
        try {
            // first() throws when no provider is registered, so an empty loader ends up in the
            // catch block, which logs the error and uses the default config.
            ServiceLoader.load(RuleRunnerConfig::class.java).first()
        } catch (e: Exception) {
            AxeLogger.unableToConfigureRuleRunner(e)
            DefaultRuleRunnerConfig()
        }

    suspend fun scan(
        rootNode: AccessibilityNodeInfo,
        trimmedNodeIds: HashSet<String>,
        screenshot: Bitmap,
        displayMetrics: DisplayMetrics,
        canScreenRotate: () -> Boolean = { true }
    ): AxeResult? =
        withContext(Dispatchers.Default) {
            scanInBackground(rootNode, trimmedNodeIds, screenshot, displayMetrics, canScreenRotate)
        }
}
