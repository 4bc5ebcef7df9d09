/*
 * Checks whether the visible text of a control agrees with its content description or with the
 * text of the view that labels it. collectProps copies the view's details into AxeProps under
 * fixed keys. isApplicable picks check boxes, buttons and clickable text views from those props.
 * runRule reads the same keys and returns PASS, FAIL, INCOMPLETE or INAPPLICABLE.
 */
package com.deque.mobile.devtools.rules

import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps
import com.deque.mobile.devtools.AxeDevToolsRule
import com.deque.mobile.devtools.extensions.AxeDevToolsView
import com.deque.mobile.devtools.extensions.TextMatcher

class LabelInName(
        standard: String? = "WCAG 2.1",
        impact: Int = AxeImpact.SERIOUS.value,
        summary: String? = "Ensure AT and non-AT users have the same experience of understanding labels",
        experimental: Boolean = false
) : AxeDevToolsRule(standard, impact, summary, experimental) {
    /**
     * A null view leaves the props empty, which isApplicable then rejects because className is
     * missing.
     */
    override fun collectProps(axeDevToolsView: AxeDevToolsView?, axeProps: AxeProps?) {
        if (axeDevToolsView == null) {
            return
        }
        axeProps?.put("className", axeDevToolsView.className)
        axeProps?.put("Visible Text", axeDevToolsView.text)
        axeProps?.put("labeledBy", axeDevToolsView.labeledBy)
        axeProps?.put("contentDescription", axeDevToolsView.contentDescription)
        axeProps?.put("isActive", axeDevToolsView.isClickable)
    }

    override fun isApplicable(axeProps: AxeProps?): Boolean {
        if (axeProps == null) {
            return false
        }
        // Reading className first returns false for empty props before the Boolean cast on
        // isActive can run.
        val className: String = axeProps.get("className") as String?
                ?: return false
        val isActive = axeProps.get("isActive") as Boolean
        // Because && binds tighter than ||, only TextView needs isActive; any class name
        // containing CheckBox or Button qualifies whether or not it is clickable.
        return super.isApplicable(axeProps) &&
                (
                        className.contains("CheckBox") ||
                                className.contains("Button") ||
                                className.contains("TextView") && isActive
                        )
    }

    override fun runRule(axeProps: AxeProps?): String {
        // Any non-empty status from the base rule is returned as-is, skipping the checks below.
        var status = super.runRule(axeProps)
        if (status.isNotEmpty()) {
            return status
        }

        val className = axeProps?.get("className") as String
        val visibleText = (axeProps?.get("Visible Text") as String?) ?: ""
        val contentDescription = (axeProps?.get("contentDescription") as String?) ?: ""
        // labeledBy holds a view and only its text is compared; a missing view or text counts as
        // empty.
        val labeledByView = axeProps?.get("labeledBy") as AxeDevToolsView?
        val labeledBy = labeledByView?.text ?: ""

        val isVisibleTextEmpty: Boolean = visibleText.isEmpty()
        val isCDEmpty: Boolean = contentDescription.isEmpty()
        val areTheEmpty: Boolean = isVisibleTextEmpty && isCDEmpty
        // True whenever both texts are non-empty; whether they actually match is decided by
        // areTextSimilar.
        val areTheSame = !isVisibleTextEmpty && !isCDEmpty
        val onlyVisibleText = (!isVisibleTextEmpty && isCDEmpty)

        val onlyCDText = (isVisibleTextEmpty && !isCDEmpty)
        val hasLabeledDefined: Boolean = labeledBy.isNotEmpty()
        val areTextSimilar = TextMatcher.matches(contentDescription, visibleText, true)
        // Any listed symbol in the visible text, for example "Save!", turns a comparison into
        // INCOMPLETE instead of PASS or FAIL.
        val hasSpecialChars = Regex("[${'$'}&+=\\\\@#|/<>^*()%!]").containsMatchIn(visibleText)

        if (className.contains("Button") || className.contains("TextView")) {
            if (!isVisibleTextEmpty) {
                /**
                 * Visible Text - true
                 */
                if (areTheSame) {
                    // Compare visible text and content description
                    status = if (hasSpecialChars) {
                        "INCOMPLETE"
                    } else {
                        if (areTextSimilar) "PASS" else "FAIL"
                    }
                } else if (!onlyVisibleText && !onlyCDText) {
                    status = "INAPPLICABLE"
                } else {
                    status = "PASS"
                }
                return status
            } else {
                /**
                 * Visible Text - false
                 */
                return "INAPPLICABLE"
            }
        }

        if (className.contains("CheckBox")) {
            // A check box with labeledBy text passes whenever its visible text is empty, with or
            // without a content description.
            if (hasLabeledDefined && (onlyCDText || areTheEmpty)) {
                return "PASS"
            } else {
                /**
                 * Check visibleText and contentDescription
                 */
                if (!hasLabeledDefined && areTheSame) {
                    return if (hasSpecialChars) {
                        "INCOMPLETE"
                    } else {
                        if (areTextSimilar) {
                            "PASS"
                        } else {
                            "FAIL"
                        }
                    }
                } else if (hasLabeledDefined || !onlyVisibleText) {
                    // Reached with a label plus visible text, or with no label and no visible
                    // text; both are inapplicable.
                    status = "INAPPLICABLE"
                } else {
                    // Only visible text, with no label and no content description.
                    status = "PASS"
                }
            }
            return status
        }

        // Class names matching neither branch end as INCOMPLETE.
        return "INCOMPLETE"
    }


}
