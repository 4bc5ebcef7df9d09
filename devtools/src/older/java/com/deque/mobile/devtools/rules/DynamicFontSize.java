/*
 * Checks text views that use uniform auto text sizing. On API 26 and up, collectProps records
 * whether the view is a TextView, whether its auto-size type is uniform, and its min and max auto
 * sizes. isApplicable admits only uniform auto-sizing text views, and runRule compares the two
 * sizes.
 */
package com.deque.mobile.devtools.rules;

import android.os.Build;
import android.widget.TextView;

import com.deque.axe.android.constants.AxeImpact;
import com.deque.axe.android.wrappers.AxeProps;
import com.deque.mobile.devtools.AxeDevToolsRule;
import com.deque.mobile.devtools.extensions.AxeDevToolsView;

/**
 * WCAG 2.1
 * Checks that text views using uniform auto text sizing can scale to at least
 * twice their minimum text size.
 */

public class DynamicFontSize extends AxeDevToolsRule {
  private static String PROP_IS_TEXT_VIEW = "IsTextView";
  private static String PROP_SUPPORTS_AUTO_SIZING = "SupportsAutoTextSize";
  private static String PROP_MAX_TEXT_SIZE = "MaxTextSize";
  private static String PROP_MIN_TEXT_SIZE = "MinTextSize";

  public DynamicFontSize() {
    super(
        "WCAG 2.1",
        AxeImpact.SERIOUS.getValue(),
        "Ensure Auto Text Sizing is configured properly to scale at least 200 percent.",
        false);
  }

  @Override
  public void collectProps(AxeDevToolsView viewInfo, AxeProps props) {
    boolean isTextView = viewInfo.view instanceof TextView;
    props.put(PROP_IS_TEXT_VIEW, isTextView);
    if (isTextView) {
      TextView textView = (TextView) viewInfo.view;
      boolean supportAutoSizeText = false;
      // Below API 26 the min and max props are never stored and auto sizing stays false, so
      // isApplicable rejects the view and runRule never reads the missing sizes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
        int autoSizeTextType = textView.getAutoSizeTextType();
        supportAutoSizeText = (autoSizeTextType == TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        props.put(PROP_MIN_TEXT_SIZE, textView.getAutoSizeMinTextSize());
        props.put(PROP_MAX_TEXT_SIZE, textView.getAutoSizeMaxTextSize());
      }
      props.put(PROP_SUPPORTS_AUTO_SIZING, supportAutoSizeText);
    }
  }

  @Override
  public boolean isApplicable(AxeProps props) {
    boolean isTextView = props.get(PROP_IS_TEXT_VIEW, Boolean.class);
    // Only text views store the auto sizing prop, so it is read only for them.
    return isTextView && props.get(PROP_SUPPORTS_AUTO_SIZING, Boolean.class);
  }

  @Override
  public String runRule(AxeProps props) {
    String inherentProperty = super.runRule(props);
    // Any non-empty result from the inherited chain, such as "IGNORED", takes precedence over the
    // size check.
    if (!inherentProperty.isEmpty()) {
      return inherentProperty;
    }

    int min = props.get(PROP_MIN_TEXT_SIZE, Integer.class);
    int max = props.get(PROP_MAX_TEXT_SIZE, Integer.class);
    // Integer division truncates: max 24 and min 12 give 2 and "PASS", while max 23 and min 12
    // give 1 and "FAIL".
    return max / min >= 2 ? "PASS" : "FAIL";
  }
}
