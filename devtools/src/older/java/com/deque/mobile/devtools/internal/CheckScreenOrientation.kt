/*
 * Reports the result of the bounds-change wait for the orientation check, or null when the
 * ScreenOrientation rule is ignored.
 */
package com.deque.mobile.devtools.internal

import com.deque.axe.android.config.RuleRunnerConfig

private suspend fun InstrumentationScanner.checkScreenOrientation(): Boolean? {
    // Null means the rule is ignored; the bounds wait is skipped entirely.
    if (RuleRunnerConfig.totallyIgnoredRules.contains("ScreenOrientation")) {
        return null
    }

    return waitForBoundsChange()
}
