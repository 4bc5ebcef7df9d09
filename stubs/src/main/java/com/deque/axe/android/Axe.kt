// Stand-in for the axe accessibility rule engine (com.deque.axe.android), which no registry serves:
// a small working replacement written from the library's calls.
package com.deque.axe.android

import com.deque.axe.android.colorcontrast.AxeImage
import com.deque.axe.android.conf.AxeRuleRunnerConfig
import com.deque.axe.android.conf.RuleRunnerConfig
import com.deque.axe.android.constants.Config
import com.deque.axe.android.results.ScanSummary
import com.deque.axe.android.rules.AxeRuleName
import com.deque.axe.android.state.ScanStateManagerImpl
import com.deque.axe.android.wrappers.AxeProps
import com.deque.axe.android.wrappers.AxeRect
import com.deque.networking.Http

/** Runs the configured rules, and the custom ones, over every view of the context's tree. */
class Axe(private val axeConf: AxeConf, private val provider: InstrumentationProvider, private val config: RuleRunnerConfig) {

    fun run(context: AxeContext, scanType: String, sessionId: String? = null): AxeResult? {
        context.instrumentationProvider = provider
        val rules = LinkedHashMap<String, AxeRule>()
        config.axeRuleClasses.filterKeys { it !in config.ignoredRules }
            .forEach { (name, type) -> rules[name.className] = type.getDeclaredConstructor().newInstance() }
        axeConf.customRules.forEach { type ->
            rules.getOrPut(type.simpleName) { type.getDeclaredConstructor().newInstance() as AxeRule }
        }
        val views = ArrayList<AxeView>()
        context.axeView.forEachRecursive { views.add(it) }
        val names = AxeRuleName.values().associateBy { it.className }
        val results = ArrayList<AxeRuleResult>()
        for ((ruleId, rule) in rules) {
            rule.setup(context, AxeProps())
            for (view in views) {
                val props = AxeProps()
                val status = if (names[ruleId]?.let { it in view.ignoreRules } == true) {
                    "IGNORED"
                } else {
                    rule.collectProps(view, props)
                    if (rule.isApplicable(props)) rule.runRule(props).ifEmpty { "INCOMPLETE" } else "INAPPLICABLE"
                }
                results.add(AxeRuleResult(ruleId, rule.summary, rule.impact, rule.experimental, view.axeViewId,
                    view.className, view.viewIdResourceName, view.boundsInScreen, status, props))
            }
        }
        return AxeResult(context.axeDevice, scanType, sessionId, results, tags, scanName)
    }

    companion object {
        @JvmStatic var tags: Set<String> = emptySet()
        @JvmStatic var scanName: String? = null
    }
}

class AxeRuleResult(
    val ruleId: String,
    val ruleSummary: String?,
    val impact: Int,
    val isExperimental: Boolean,
    val axeViewId: String,
    val className: String?,
    val viewIdResourceName: String?,
    val boundsInScreen: AxeRect,
    val status: String,
    val props: AxeProps,
)

class AxeResult(
    val axeDevice: AxeDevice?,
    val scanType: String,
    var sessionId: String?,
    val axeRuleResults: List<AxeRuleResult>,
    var tags: Set<String>,
    var scanName: String?,
) {
    val axeVersion: String = Config.AXE_VERSION
    val createdAt: Long = System.currentTimeMillis()

    fun toJSON(pretty: Boolean): String = (if (pretty) Http.prettyGson else Http.gson).toJson(this)

    fun toScanSummary() = ScanSummary(
        scanName, scanType, axeRuleResults.groupingBy { it.status }.eachCount(),
        axeRuleResults.filter { it.status == "FAIL" }.map { "${it.ruleId} on ${it.viewIdResourceName ?: it.className}" },
    )
}

/** Runs the engine over a stored auto-scan screen. */
class AxeRunner(private val scanData: AxeScanData, private val conf: AxeConf) {
    fun run(image: AxeImage?): AxeResult? {
        val config = AxeRuleRunnerConfig().also { it.axeConf = conf }
        val state = ScanStateManagerImpl(scanData.deviceMetaData.apiLevel, scanData.textRecognition)
        state.hierarchyReference.setAxeNodeHierarchy(scanData.tree)
        val view = AxeViewImpl(scanData.tree.getRoot(), state, config)
        // A stored screen cannot be rotated any more: the orientation rule stays incomplete.
        val provider = object : InstrumentationProvider {
            override fun checkCanRotateScreen(): Boolean? = null
        }
        return Axe(conf, provider, config).run(AxeContext(view, scanData.deviceMetaData, image), "AutoScan", scanData.projectId)
    }
}
