/*
 * Fallback rule runner configuration whose rule maps and sets start empty and whose
 * configureRuleData does nothing, so it registers, ignores and customizes no rules.
 */
package com.deque.mobile.devtools.configs

import com.deque.axe.android.AxeConf
import com.deque.axe.android.AxeRule
import com.deque.axe.android.conf.RuleRunnerConfig
import com.deque.axe.android.rules.AxeRuleName

class DefaultRuleRunnerConfig : RuleRunnerConfig {
    override val axeRuleClasses = HashMap<AxeRuleName, Class<out AxeRule>>()
    override val customRuleClasses = HashSet<String>()
    override val ignoredRules = HashSet<AxeRuleName>()
    override val ignoreByViewIdResourceName = HashMap<String, Set<AxeRuleName>>()
    /**
     * Must be assigned before it is read; ScanController sets it right after construction.
     */
    override lateinit var axeConf: AxeConf

    override fun configureRuleData() {
    }
}
