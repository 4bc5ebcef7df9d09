// Stand-in for the axe accessibility rule engine (com.deque.axe.android), which no registry serves:
// a small working replacement written from the library's calls.
package com.deque.axe.android

import com.deque.axe.android.accessibilitynodeutils.AndroidElementRole
import com.deque.axe.android.conf.RuleRunnerConfig
import com.deque.axe.android.rules.AxeRuleName
import com.deque.axe.android.state.ScanStateManagerImpl
import com.deque.axe.android.wrappers.AxeRect
import com.deque.axe.android.wrappers.TextBoundsInScreen

/** A view as the rules see it. */
abstract class AxeView {
    abstract val axeViewId: String
    abstract val className: String?
    abstract val text: String?
    abstract val hintText: String?
    abstract val contentDescription: String?
    abstract val isClickable: Boolean
    abstract val isImportantForAccessibility: Boolean
    abstract val isVisibleToUser: Boolean
    abstract val viewIdResourceName: String?
    abstract val boundsInScreen: AxeRect
    abstract val role: AndroidElementRole
    abstract val isRoot: Boolean
    abstract val labeledBy: AxeView?
    abstract val children: List<AxeView>
    abstract val ignoreRules: Set<AxeRuleName>
    abstract val mlKitIdentifiedTextAndBoundsInScreen: List<TextBoundsInScreen>

    /** What a screen reader says for this view: its description, text, label or children's text. */
    fun speakableText(): String = listOf(contentDescription, text).firstOrNull { !it.isNullOrBlank() }
        ?: labeledBy?.speakableText()?.takeIf { it.isNotBlank() }
        ?: children.joinToString(" ") { it.speakableText() }.trim()

    fun isOffScreen(screenHeight: Int, screenWidth: Int) = boundsInScreen.right <= 0 ||
        boundsInScreen.bottom <= 0 || boundsInScreen.left >= screenWidth || boundsInScreen.top >= screenHeight

    fun forEachRecursive(action: (AxeView) -> Unit) {
        action(this)
        children.forEach { it.forEachRecursive(action) }
    }
}

class AxeViewImpl(node: AxeNodeInfo?, private val impl: ScanStateManagerImpl, private val config: RuleRunnerConfig) :
    AxeView() {
    private val info = requireNotNull(node) { "The node tree has no root" }
    private val nodes get() = impl.hierarchyReference.nodes

    override val axeViewId = info.androidId
    override val className = info.className
    override val text = info.text
    override val hintText = info.hintText
    override val contentDescription = info.contentDescription
    override val isClickable = info.isClickable
    override val isImportantForAccessibility = info.isImportantForAccessibility
    override val isVisibleToUser = info.isVisibleToUser
    override val viewIdResourceName = info.viewIdResourceName
    override val boundsInScreen = info.boundsInScreen
    override val role = info.role
    override val isRoot get() = info.androidId == info.rootId
    override val labeledBy get() = info.labeledById?.let { nodes[it] }?.let { AxeViewImpl(it, impl, config) }
    override val children: List<AxeView> = info.childIds.mapNotNull { nodes[it] }.map { AxeViewImpl(it, impl, config) }
    override val ignoreRules: Set<AxeRuleName>
        get() = info.viewIdResourceName?.let { config.ignoreByViewIdResourceName[it] } ?: emptySet()
    override val mlKitIdentifiedTextAndBoundsInScreen = impl.text.filter { boundsInScreen.contains(it.axeRect) }
}
