/*
 * Configures and runs accessibility scans over an Android view, and records which rules to skip
 * for given views. Construction adds extra rule classes to the inherited rule list and gathers
 * every built-in and extra rule's simple name into one set, which the ignore-all calls reuse. Each
 * ignore call writes rule names into companion maps shared by every instance, keyed by view id,
 * view hash code or view class, and then sends an analytics event describing the request. A scan
 * captures a screenshot of the wrapped view and window, passes it to the base class, and then runs
 * Axe with the inherited configuration. Text recognition fills a shared map from on-screen bounds
 * to detected text.
 */
package com.deque.mobile.devtools

import android.content.Context
import android.view.View
import android.view.Window
import androidx.annotation.Keep
import com.deque.axe.android.Axe
import com.deque.axe.android.AxeResult
import com.deque.axe.android.AxeRule
import com.deque.axe.android.constants.Constants
import com.deque.axe.android.wrappers.AxeRect
import com.deque.mobile.devtools.configs.UncaughtExceptionHandler
import com.deque.mobile.devtools.extensions.AxeDevToolsView
import com.deque.mobile.devtools.extensions.createAxeImage
import com.deque.mobile.devtools.extensions.getContextForConf
import com.deque.mobile.devtools.extensions.getViewInfo
import com.deque.mobile.devtools.mlkit.textdetection.TextDetector
import com.deque.mobile.devtools.rules.ColorContrast
import com.deque.mobile.devtools.rules.FocusableText
import com.deque.mobile.devtools.rules.HiddenActiveViewFocus
import com.deque.mobile.devtools.rules.HiddenInformativeViewFocus
import com.deque.mobile.devtools.rules.InactiveAccessibleView
import com.deque.mobile.devtools.rules.LabelInName
import com.deque.mobile.devtools.rules.NestedActiveControl
import com.deque.mobile.devtools.rules.NestedElementName
import com.deque.mobile.devtools.rules.ScreenOrientation
import com.deque.mobile.devtools.rules.ScreenTitle
import com.deque.mobile.devtools.rules.TouchTargetSpacing
import com.deque.mobile.devtools.testingconfigs.AxeDevToolsEspressoConfig
import com.deque.networking.AxeLogger
import com.deque.networking.analytics.AmplitudeEventProps
import com.deque.networking.analytics.AmplitudeEventType
import com.deque.networking.analytics.AnalyticsService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.File

open class AxeDevtoolsMain : DevTools<AxeDevToolsView>() {
    /**
     * Delegates to the inherited view property, so reads and writes go straight to the base class
     * state.
     */
    internal var axeDevToolsView: AxeDevToolsView?
        get() = view
        set(value) {
            view = value
        }

    /**
     * Rules the user wants to ignore, stored as rule names and keyed
     * by view id, by view hash code or by view class
     */
    @Keep
    companion object {
        internal val ignoreByViewId: HashMap<Int, Set<String>> = HashMap()
        internal val ignoreByClass: HashMap<Int, Set<String>> = HashMap()
        internal val ignoreByName: HashMap<Class<out View>, Set<String>> = HashMap()
        /**
         * Rule names here are skipped for every view; entries build up across ignoreRules calls
         * until resetIgnoredRules clears them.
         */
        internal val totallyIgnoredRules: HashSet<String> = HashSet()
        /**
         * Holds only the results of the latest processTextRecognition run, because that method
         * clears it before refilling.
         */
        internal val mlKitBoundsToTextMap: HashMap<AxeRect, String> = HashMap()
    }

    /**
     * Filled once during construction. The ignore-all methods store this same set object as the
     * map value, not a copy, so each of those entries holds every collected rule name.
     */
    private val rulesList = HashSet<String>()
    internal var screenTitle: CharSequence = ""
    internal var window: Window? = null
    internal var context: Context? = null
    override var espressoConfig: AxeDevToolsEspressoConfig? = null

    /**
     * The extra rules must be added before collectAllRules runs, or their names would be missing
     * from rulesList and ignore-all entries would not cover them.
     */
    init {
        UncaughtExceptionHandler.getUncaughtExceptionHandler()
        customRules.add(HiddenActiveViewFocus::class.java)
        customRules.add(HiddenInformativeViewFocus::class.java)
        customRules.add(InactiveAccessibleView::class.java)
        customRules.add(LabelInName::class.java)
        customRules.add(ScreenTitle::class.java)
        customRules.add(ScreenOrientation::class.java)
        customRules.add(NestedElementName::class.java)
        customRules.add(NestedActiveControl::class.java)
        customRules.add(FocusableText::class.java)
        customRules.add(TouchTargetSpacing::class.java)
        customRules.add(ColorContrast::class.java)
        collectAllRules()
    }

    /**
     * Keys by simpleName, so two rule classes with the same simple name in different packages end
     * up as one entry.
     */
    private fun collectAllRules() {
        Constants.AXE_RULE_CLASSES.forEach { v ->
            rulesList.add(v.simpleName)
        }
        customRules.forEach { c ->
            rulesList.add(c.simpleName)
        }
    }

    /**
     * Walks view, then its context, then the app-specific external files directory. If any link is
     * null, it returns a File with an empty path instead of null.
     */
    public override fun getExternalFile(): File {
        return axeDevToolsView?.view?.context?.getExternalFilesDir(null) ?: File("")
    }

    /**
     * Sets the Espresso testing config and registers its idling resource
     */
    fun setTestingConfig(config: AxeDevToolsEspressoConfig) {
        // The config is stored before its idling resource is registered, so espressoConfig is
        // already set when registration happens.
        espressoConfig = config
        espressoConfig?.registerIdlingResource()
    }

    @Deprecated(
        message = "Use ignoreByViewId(viewId: Int, ruleList: List<Class<out AxeRule>>) instead. Method to be removed in future releases",
        level = DeprecationLevel.WARNING
    )
    /**
     * A view id that is already present has its rule set replaced, not merged. The rules set
     * collects the union across all ids so the event can list them once.
     */
    fun ignoreByViewId(viewIdRulesMap: Map<Int, Set<Class<out AxeRule>>>) {
        val eventProps = LinkedHashMap<Int, List<String>>()
        val rules = LinkedHashSet<String>()
        for (viewId in viewIdRulesMap.keys) {
            val ruleName = HashSet<String>()
            // The lookup uses a key taken from the map's own key set, so it finds the entry as
            // long as the map is not changed during the loop.
            for (rule in viewIdRulesMap[viewId]!!) {
                ruleName.add(rule.simpleName)
            }
            rules.addAll(ruleName)
            ignoreByViewId[viewId] = ruleName
            // LinkedHashMap keeps insertion order, so the event string lists ids in the order the
            // caller's map yielded them.
            eventProps[viewId] = ruleName.toList()
        }
        AnalyticsService.sendEvent(
            AmplitudeEventType.RULE_IGNORE_VIEW_ID_DEPRECATED,
            AmplitudeEventProps(
                ignoreByElementId = eventProps.toString(),
                errorMessage = "Use ignoreByViewId(viewId: Int, ruleList: List<Class<out AxeRule>>) instead.",
                ignoreRules = rules.toList()
            )
        )
    }

    /**
     * A repeat call for the same id replaces the earlier set. For example, ignoring ScreenTitle
     * and then LabelInName for id 42 leaves only LabelInName.
     */
    fun ignoreByViewId(viewId: Int, ruleList: List<Class<out AxeRule>>) {
        val ruleNames = HashSet<String>()
        for (rule in ruleList) {
            ruleNames.add(rule.simpleName)
        }
        ignoreByViewId[viewId] = ruleNames
        AnalyticsService.sendEvent(
            AmplitudeEventType.RULE_IGNORE_VIEW_ID,
            AmplitudeEventProps(
                ignoreByElementId = mapOf(viewId to ruleNames.toList()).toString(),
                ignoreRules = ruleNames.toList()
            )
        )
    }

    @Deprecated(
        message = "Use instead List<Class<out View>>. Method to be removed in future releases.",
        level = DeprecationLevel.WARNING
    )
    fun ignoreAllByViewId(viewIds: Set<Int>) {
        viewIds.forEach {
            // Each id is mapped to the shared rulesList object, which overwrites any narrower set
            // stored earlier for that id.
            ignoreByViewId[it] = rulesList
        }
        AnalyticsService.sendEvent(
            AmplitudeEventType.RULE_IGNORE_VIEW_ID_DEPRECATED,
            AmplitudeEventProps(
                ignoreAllViewIds = true,
                ignoreAllByElementId = viewIds.map {
                    it.toString()
                },
                errorMessage = "Use ignoreAllByViewId(viewIds: List<Init>) instead."
            )
        )
    }

    fun ignoreAllByViewId(viewIds: List<Int>) {
        viewIds.forEach {
            // Same behaviour as the Set overload, except for the event type and the missing
            // deprecation message.
            ignoreByViewId[it] = rulesList
        }
        AnalyticsService.sendEvent(
            AmplitudeEventType.RULE_IGNORE_VIEW_ID,
            AmplitudeEventProps(
                ignoreAllViewIds = true,
                ignoreAllByElementId = viewIds.map {
                    it.toString()
                }
            )
        )
    }

    @Deprecated(
        message = "Use ignoreByView(view: View, ruleList: List<Class<out AxeRule>>) instead. Method to be removed in future releases",
        level = DeprecationLevel.WARNING
    )
    fun ignoreByView(viewList: Map<View, Set<Class<out AxeRule>>>) {
        val ignoreByViewEventProp = LinkedHashMap<String, List<String>>()
        val rules = LinkedHashSet<String>()
        for (key in viewList.keys) {
            val ruleName = HashSet<String>()
            for (rule in viewList[key]!!) {
                ruleName.add(rule.simpleName)
            }
            rules.addAll(ruleName)
            // Keyed by the view's hashCode, so two views with equal hash codes share one entry,
            // and the later write wins.
            ignoreByClass[key.hashCode()] = ruleName
            // getViewInfo supplies the readable label for the event, while the stored key stays
            // the hash code.
            ignoreByViewEventProp[key.getViewInfo()] = ruleName.toList()
        }
        AnalyticsService.sendEvent(
            AmplitudeEventType.RULE_IGNORE_VIEW_DEPRECATED,
            AmplitudeEventProps(
                ignoreByView = ignoreByViewEventProp.toString(),
                errorMessage = "Use ignoreByView(view: View, ruleList: List<Class<out AxeRule>>) instead.",
                ignoreRules = rules.toList()
            )
        )
    }

    fun ignoreByView(view: View, ruleList: List<Class<out AxeRule>>) {
        val ruleNames = HashSet<String>()
        for (rule in ruleList) {
            ruleNames.add(rule.simpleName)
        }
        // Replaces any earlier set for this hash code, including one written by ignoreAllByView.
        ignoreByClass[view.hashCode()] = ruleNames
        AnalyticsService.sendEvent(
            AmplitudeEventType.RULE_IGNORE_VIEW,
            AmplitudeEventProps(
                ignoreByView = mapOf(
                    view.getViewInfo() to
                            ruleList.map { rl -> rl.simpleName }
                ).toString(),
                ignoreRules = ruleNames.toList()
            )
        )
    }

    @Deprecated(
        message = "Use instead List<Class<out View>>. Method to be removed in future releases.",
        level = DeprecationLevel.WARNING
    )
    fun ignoreAllByView(viewSet: Set<View>) {
        viewSet.forEach {
            // Every view in the set gets the full shared rule name set under its hash code.
            ignoreByClass[it.hashCode()] = rulesList
        }
        AnalyticsService.sendEvent(
            AmplitudeEventType.RULE_IGNORE_VIEW_DEPRECATED,
            AmplitudeEventProps(
                ignoreAllViews = true,
                ignoreAllByView = viewSet.map { it.getViewInfo() },
                errorMessage = "Use ignoreAllByView(viewSet: List<Class<out View>>) instead.",
            )
        )
    }

    fun ignoreAllByView(viewSet: List<View>) {
        viewSet.forEach {
            ignoreByClass[it.hashCode()] = rulesList
        }
        AnalyticsService.sendEvent(
            AmplitudeEventType.RULE_IGNORE_VIEW,
            AmplitudeEventProps(
                ignoreAllViews = true,
                ignoreAllByView = viewSet.map { it.getViewInfo() },
            )
        )
    }

    @Deprecated(
        message = "Use ignoreByClassName(view: View, ruleList: List<Class<out AxeRule>>) instead. Method to be removed in future releases",
        level = DeprecationLevel.WARNING
    )
    fun ignoreByClassName(viewClassNameRulesMap: Map<Class<out View>, Set<Class<out AxeRule>>>) {
        val classNameRuleList = LinkedHashMap<String, List<String>>()
        val rules = LinkedHashSet<String>()
        for (clazz in viewClassNameRulesMap.keys) {
            val ruleName = HashSet<String>()
            for (rule in viewClassNameRulesMap[clazz]!!) {
                ruleName.add(rule.simpleName)
            }
            rules.addAll(ruleName)
            // Keyed by the Class object, so an entry matches that exact class only, not
            // subclasses, unless the lookup code does more.
            ignoreByName[clazz] = ruleName
            classNameRuleList[clazz.simpleName] = ruleName.toList()
        }
        AnalyticsService.sendEvent(
            AmplitudeEventType.RULE_IGNORE_CLASS_NAME_DEPRECATED,
            AmplitudeEventProps(
                ignoreByClassName = classNameRuleList.toString(),
                errorMessage = "Use ignoreByClassName(view: View, ruleList: List<Class<out AxeRule>>) instead.",
                ignoreRules = rules.toList()
            )
        )
    }

    fun ignoreByClassName(view: Class<out View>, ruleList: List<Class<out AxeRule>>) {
        val ruleNames = HashSet<String>()
        for (rule in ruleList) {
            ruleNames.add(rule.simpleName)
        }
        // A repeat call for the same class replaces its earlier rule set.
        ignoreByName[view] = ruleNames
        AnalyticsService.sendEvent(
            AmplitudeEventType.RULE_IGNORE_CLASS_NAME,
            AmplitudeEventProps(
                ignoreByClassName = mapOf(view.simpleName to ruleNames.toList()).toString(),
                ignoreRules = ruleNames.toList()
            )
        )
    }

    @Deprecated(
        message = "Use instead List<Class<out View>>. Method to be removed in future releases.",
        level = DeprecationLevel.WARNING
    )
    fun ignoreAllByClassName(classNames: Set<Class<out View>>) {
        classNames.forEach {
            // Stores the shared rulesList object for each class, as the view-id and view variants
            // do.
            ignoreByName[it] = rulesList
        }
        AnalyticsService.sendEvent(
            AmplitudeEventType.RULE_IGNORE_CLASS_NAME_DEPRECATED,
            AmplitudeEventProps(
                ignoreAllByClassName = true,
                ignoreAllByClassNameList = classNames.map { it.simpleName },
                errorMessage = "Use ignoreAllByClassName(classNames: List<Class<out View>>) instead.",
            )
        )
    }

    fun ignoreAllByClassName(classNames: List<Class<out View>>) {
        classNames.forEach {
            ignoreByName[it] = rulesList
        }
        AnalyticsService.sendEvent(
            AmplitudeEventType.RULE_IGNORE_CLASS_NAME,
            AmplitudeEventProps(
                ignoreAllByClassName = true,
                ignoreAllByClassNameList = classNames.map { it.simpleName },
            )
        )
    }

    /**
     * This will ignore specific rules
     */
    fun ignoreRules(rulesToIgnore: List<String>) {
        // Adds to the set instead of replacing it, so repeat calls build up and duplicate names
        // are absorbed.
        totallyIgnoredRules.addAll(rulesToIgnore)
        AnalyticsService.sendEvent(
            AmplitudeEventType.RULE_IGNORE,
            AmplitudeEventProps(ignoreRules = rulesToIgnore)
        )
    }

    /**
     * This will flush out the rules you asked us to ignore
     */
    fun resetIgnoredRules(): DevTools<AxeDevToolsView> {
        // Clears all four ignore stores but leaves mlKitBoundsToTextMap untouched. Returns this so
        // calls can be chained.
        ignoreByViewId.clear()
        ignoreByClass.clear()
        ignoreByName.clear()
        totallyIgnoredRules.clear()
        AnalyticsService.sendEvent(
            AmplitudeEventType.RULE_RESET_IGNORED_RULES,
            AmplitudeEventProps(integrationType = "Imperative")
        )
        return this
    }

    override fun tearDown() {
        throw NullPointerException()
    }

    /**
     * Runs on the Default dispatcher. It returns null when screenshot capture throws; otherwise it
     * returns the result of configureRuleRunner.
     */
    internal suspend fun runRuleOnView(): AxeResult? = withContext(Dispatchers.Default) {
        val screenShot = runCatching {
            // If the view or the window is absent, no capture is tried and the scan continues with
            // a null image.
            if (axeDevToolsView?.view != null && window != null) {
                createAxeImage(axeDevToolsView!!.view!!, window!!)
            } else {
                null
            }
        }.onFailure {
            AxeLogger.errorWhileCreatingScreenshot(it)
            AnalyticsService.sendEvent(
                AmplitudeEventType.SCAN_CREATE_ERROR,
                AmplitudeEventProps(
                    integrationType = "Imperative",
                    errorMessage = it.message
                )
            )
            // An exception during capture is logged and reported, and then the whole scan ends
            // with null, so setAxeImage and the rule run are skipped.
            return@withContext null
        }.getOrNull()

        // Called with either the captured image or null, before the rule runner is configured.
        setAxeImage(screenShot)

        // Requires the wrapped view to be non-null here, even when screenshot capture was skipped.
        val contextForConf = axeDevToolsView?.view!!.getContextForConf()
        configureRuleRunner(contextForConf, screenTitle.toString()) {
            // The configuration is wrapped in a new Axe instance on each run, so changes to
            // axeConf made before this call take effect.
            Axe(axeConf).run(it)
        }
    }

    internal fun processTextRecognition(contentView: View) {
        // Blocks the calling thread until detection on the root view finishes.
        val results = runBlocking {
            val textRecognizer = TextDetector(window)
            textRecognizer.process(contentView.rootView)
        }
        // Clearing happens after detection finishes but before the map is refilled, so a null
        // result leaves the map empty.
        mlKitBoundsToTextMap.clear()
        results?.run {
            textBlocks.forEach { textBlock ->
                textBlock.lines.forEach { line ->
                    val bounds = line.boundingBox ?: return@forEach
                    // The arguments go in the order left, right, top, bottom. A line spanning left
                    // 10, top 20, right 110, bottom 40 gives AxeRect(10, 110, 20, 40).
                    val key = AxeRect(bounds.left, bounds.right, bounds.top, bounds.bottom)
                    // Two lines with identical bounds collide, and the later line's text wins.
                    mlKitBoundsToTextMap[key] = line.text
                }
            }
        }
    }
}
