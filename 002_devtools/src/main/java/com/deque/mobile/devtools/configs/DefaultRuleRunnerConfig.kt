package com.deque.mobile.devtools.configs

import com.deque.axe.android.AxeConf
import com.deque.axe.android.conf.RuleRunnerConfig

/**
 * Used when no config is registered: every rule collection starts empty and configureRuleData adds
 * nothing.
 */
class DefaultRuleRunnerConfig : RuleRunnerConfig {
    override val axeRuleClasses = HashMap<String, Collection<String>>()
    override val customRuleClasses = HashSet<String>()
    override val ignoredRules = HashSet<String>()
    override val ignoreByViewIdResourceName = HashMap<String, Set<IgnoredRuleResourceBean>>()
    /**
     * Must be assigned before it is read, or access throws UninitializedPropertyAccessException.
     */
    override lateinit var axeConf: AxeConf

    override fun configureRuleData() {
    }
}
