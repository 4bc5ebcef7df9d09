// Stand-in for the axe accessibility rule engine (com.deque.axe.android), which no registry serves:
// a small working replacement written from the library's calls.
package com.deque.axe.android.conf

import com.deque.axe.android.AxeConf
import com.deque.axe.android.AxeRule
import com.deque.axe.android.rules.ActiveViewName
import com.deque.axe.android.rules.AxeRuleName
import com.deque.axe.android.rules.ImageViewName
import com.deque.axe.android.rules.ScreenOrientation
import com.deque.axe.android.rules.TouchSizeWcag

/** Which rules a scan runs and which it skips; found with ServiceLoader. */
interface RuleRunnerConfig {
    val axeRuleClasses: MutableMap<AxeRuleName, Class<out AxeRule>>
    val customRuleClasses: MutableSet<String>
    val ignoredRules: MutableSet<AxeRuleName>
    val ignoreByViewIdResourceName: MutableMap<String, Set<AxeRuleName>>
    var axeConf: AxeConf
    fun configureRuleData()
}

/** The engine's own configuration, registered in META-INF/services. */
class AxeRuleRunnerConfig : RuleRunnerConfig {
    override val axeRuleClasses = LinkedHashMap<AxeRuleName, Class<out AxeRule>>()
    override val customRuleClasses = HashSet<String>()
    override val ignoredRules = HashSet<AxeRuleName>()
    override val ignoreByViewIdResourceName = HashMap<String, Set<AxeRuleName>>()
    override var axeConf = AxeConf()

    init {
        configureRuleData()
    }

    override fun configureRuleData() {
        axeRuleClasses[AxeRuleName.ACTIVE_VIEW_NAME] = ActiveViewName::class.java
        axeRuleClasses[AxeRuleName.IMAGE_VIEW_NAME] = ImageViewName::class.java
        axeRuleClasses[AxeRuleName.SCREEN_ORIENTATION] = ScreenOrientation::class.java
        axeRuleClasses[AxeRuleName.TOUCH_SIZE_WCAG] = TouchSizeWcag::class.java
    }
}
