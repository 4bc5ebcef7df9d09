/*
 * Flags Compose nodes with the image-button role that expose neither text nor a content
 * description. collectProps copies the role, text and content description from the view into the
 * props map. isApplicable and runRule read only those entries, so they rely on collectProps having
 * filled the same map first.
 */
package com.deque.mobile.devtools.rules.compose

import androidx.compose.runtime.internal.StabilityInferred
import com.deque.axe.android.constants.AxeImpact
import com.deque.axe.android.wrappers.AxeProps
import com.deque.mobile.devtools.AxeDevToolsComposeRule
import com.deque.mobile.devtools.AxeDevToolsComposeView
import com.deque.mobile.devtools.wrappers.ComposeProps
import com.deque.mobile.devtools.wrappers.get
import com.deque.mobile.devtools.wrappers.set

@StabilityInferred(parameters = 0)
class ComposeIconButtonName : AxeDevToolsComposeRule(
  "WCAG 2.0",
  AxeImpact.CRITICAL.value,
  "Icon/Image buttons must be paired with a content description or text indicating its purpose.",
  false,
) {

  override fun collectProps(
    axeDevToolsComposeView: AxeDevToolsComposeView,
    axeProps: AxeProps,
  ) {
    axeProps[ComposeProps.ROLE] = getRole(axeDevToolsComposeView)
    axeProps[ComposeProps.TEXT] = axeDevToolsComposeView.text
    axeProps[ComposeProps.CONTENT_DESCRIPTION] =
      axeDevToolsComposeView.contentDescription
  }

  override fun isApplicable(axeProps: AxeProps): Boolean {
    return axeProps[ComposeProps.ROLE] as String == "ImageButton"
  }

  override fun runRule(axeProps: AxeProps): String {
    // isNullOrBlank treats whitespace-only values as missing, so text "  " with a null description
    // yields "FAIL".
    val text = axeProps[ComposeProps.TEXT] as String?
    val contentDesc = axeProps[ComposeProps.CONTENT_DESCRIPTION] as String?
    return if ((text.isNullOrBlank()) && (contentDesc.isNullOrBlank())) {
      "FAIL"
    } else {
      "PASS"
    }
  }
}
