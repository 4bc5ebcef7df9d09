// Stand-in for the axe accessibility rule engine (com.deque.axe.android), which no registry serves:
// a small working replacement written from the library's calls.
package com.deque.axe.android.rules

import com.deque.axe.android.AxeContext
import com.deque.axe.android.AxeRuleViewHierarchy
import com.deque.axe.android.AxeView
import com.deque.axe.android.accessibilitynodeutils.AndroidElementRole
import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps

/** The engine's rules, by the id users name them with. */
enum class AxeRuleName(val className: String, val isExperimental: Boolean) {
    ACTIVE_VIEW_NAME("active-view-name", false),
    IMAGE_VIEW_NAME("image-view-name", false),
    SCREEN_ORIENTATION("screen-orientation", false),
    TOUCH_SIZE_WCAG("touch-size-wcag", true),
}

private fun verdict(pass: Boolean) = if (pass) "PASS" else "FAIL"

/** A clickable view must have something a screen reader can say. */
class ActiveViewName : AxeRuleViewHierarchy("WCAG 2.0", AxeImpact.CRITICAL.value, "Active views have a name.", false) {
    override fun collectProps(axeView: AxeView?, axeProps: AxeProps?) {
        axeProps?.set("isClickable", axeView?.isClickable == true && axeView.isVisibleToUser)
        axeProps?.set("speakableText", axeView?.speakableText())
    }

    override fun isApplicable(axeProps: AxeProps?) = axeProps?.get("isClickable") == true
    override fun runRule(axeProps: AxeProps?) = verdict(!(axeProps?.get("speakableText") as String?).isNullOrBlank())
}

/** An image that matters to the user must be described. */
class ImageViewName : AxeRuleViewHierarchy("WCAG 2.0", AxeImpact.CRITICAL.value, "Images have a description.", false) {
    override fun collectProps(axeView: AxeView?, axeProps: AxeProps?) {
        val image = axeView?.role == AndroidElementRole.IMAGE || axeView?.role == AndroidElementRole.IMAGE_BUTTON
        axeProps?.set("isImage", image && axeView!!.isImportantForAccessibility && axeView.isVisibleToUser)
        axeProps?.set("contentDescription", axeView?.contentDescription ?: axeView?.labeledBy?.speakableText())
    }

    override fun isApplicable(axeProps: AxeProps?) = axeProps?.get("isImage") == true
    override fun runRule(axeProps: AxeProps?) = verdict(!(axeProps?.get("contentDescription") as String?).isNullOrBlank())
}

/** The screen must follow the device into landscape; judged once, on the root view. */
class ScreenOrientation : AxeRuleViewHierarchy("WCAG 2.1", AxeImpact.SERIOUS.value, "The screen can rotate.", false) {
    private var context: AxeContext? = null

    override fun setup(axeContext: AxeContext?, axeProps: AxeProps?) {
        context = axeContext
    }

    override fun collectProps(axeView: AxeView?, axeProps: AxeProps?) {
        axeProps?.set("isRoot", axeView?.isRoot == true)
    }

    override fun isApplicable(axeProps: AxeProps?) = axeProps?.get("isRoot") == true

    override fun runRule(axeProps: AxeProps?): String {
        val canRotate = context?.instrumentationProvider?.checkCanRotateScreen() ?: return "INCOMPLETE"
        axeProps?.set("canRotate", canRotate)
        return verdict(canRotate)
    }
}

/** Experimental: a clickable view should be at least 48dp by 48dp. */
class TouchSizeWcag : AxeRuleViewHierarchy("WCAG 2.1", AxeImpact.MODERATE.value, "Touch targets are large enough.", true) {
    private var density = 1f

    override fun setup(axeContext: AxeContext?, axeProps: AxeProps?) {
        density = axeContext?.axeDevice?.density ?: 1f
    }

    override fun collectProps(axeView: AxeView?, axeProps: AxeProps?) {
        axeProps?.set("isClickable", axeView?.isClickable == true && axeView.isVisibleToUser)
        axeView?.boundsInScreen?.let {
            axeProps?.set("widthDp", it.width() / density)
            axeProps?.set("heightDp", it.height() / density)
        }
    }

    override fun isApplicable(axeProps: AxeProps?) = axeProps?.get("isClickable") == true
    override fun runRule(axeProps: AxeProps?) =
        verdict((axeProps?.get("widthDp") as Float) >= 48f && (axeProps["heightDp"] as Float) >= 48f)
}
