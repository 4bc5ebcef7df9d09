/*
 * Flags button views that neither have a click listener nor report themselves clickable. The props
 * gathered for each view feed isApplicable and runRule, and runRule yields "FAIL" only when both
 * flags are false.
 */
package com.deque.mobile.devtools.rules;

import com.deque.axe.android.constants.AxeImpact;
import com.deque.axe.android.wrappers.AxeProps;
import com.deque.mobile.devtools.AxeDevToolsRule;
import com.deque.mobile.devtools.extensions.AxeDevToolsView;

/**
 * This rule checks that buttons have an OnClickListener or are clickable
 */

public class ButtonClickListeners extends AxeDevToolsRule {

  private static String PROP_HAS_CLICK_LISTENER = "hasOnClickListeners";

  public ButtonClickListeners() {
    super(
        "Best Practice",
        AxeImpact.CRITICAL.getValue(),
        "Buttons must have an onClickListener.",
        false);
  }

  @Override
  public void collectProps(AxeDevToolsView viewInfo, AxeProps props) {
    props.put("className", viewInfo.className);
    props.put(PROP_HAS_CLICK_LISTENER, viewInfo.hasOnClickListeners);
    props.put("isActive", viewInfo.isClickable);
    props.put("contentDescription", viewInfo.contentDescription);
  }

  @Override
  public boolean isApplicable(AxeProps props) {
    // Matching is a substring test on the class name, so names such as ImageButton or RadioButton
    // also qualify.
    return props.get("className", String.class).contains("Button") && super.isApplicable(props);
  }

  @Override
  public String runRule(AxeProps props) {
    String result = super.runRule(props);
    // A non-empty result from the inherited chain, such as "IGNORED", is returned before the
    // listener check.
    if (!result.isEmpty()) {
      return result;
    }
    boolean hasOnClickListener = props.get(PROP_HAS_CLICK_LISTENER, Boolean.class);
    boolean isClickable = props.get("isActive", Boolean.class);
    String retVal = "PASS";
    // Either flag alone passes: a clickable button with no listener, or a listener on a
    // non-clickable one, gives "PASS".
    if (!hasOnClickListener && !isClickable) {
      retVal = "FAIL";
    }

    return retVal;
  }
}
