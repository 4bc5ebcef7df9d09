/*
 * Reports whether the activity hosting the root content view (id android.R.id.content) lets the
 * screen rotate freely. collectProps finds that activity from the view's context, either directly
 * or through one ContextWrapper layer, and stores its requested orientation plus an is-activity
 * flag. Other views only get the content-view flag set to false, which isApplicable uses to skip
 * them. runRule gives "INCOMPLETE" when no activity was found, "PASS" for orientations that follow
 * the user or the sensor, and "FAIL" otherwise.
 */
package com.deque.mobile.devtools.rules;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;

import androidx.appcompat.app.AppCompatActivity;

import com.deque.axe.android.constants.AxeImpact;
import com.deque.axe.android.wrappers.AxeProps;
import com.deque.mobile.devtools.AxeDevToolsRule;
import com.deque.mobile.devtools.extensions.AxeDevToolsView;
import com.deque.networking.AxeLogger;

import java.util.Arrays;
import java.util.List;

/**
 * WCAG 2.1
 * This rule checks that content is not restricted to a single display orientation, i.e. landscape or portrait.
 */

public class ScreenOrientation extends AxeDevToolsRule {

  public ScreenOrientation() {
    super(
        "WCAG 2.1",
        AxeImpact.SERIOUS.getValue(),
        "Ensure that content displays in the orientation (portrait or landscape) preferred by the user.",
        false);
  }

  private static final String SCREEN_ORIENTATION = "ScreenOrientation";
  private static final String PROP_IS_CONTENT_VIEW = "PropIsContentView";
  private static final String PROP_IS_ACTIVITY_OR_APPCOMPAT_ACTIVITY_INSTANCE = "IsActivityInstance";


  /**
   * Only one wrapper layer is unwrapped, so an Activity nested two wrappers deep ends with the
   * flag false and a later "INCOMPLETE".
   */
  private void getContextWrapper(AxeDevToolsView viewInfo, AxeProps props) {
    // Check if context wraps baseContext that has the Activity object.
    Context baseContext = ((ContextWrapper) viewInfo.view.getContext()).getBaseContext();
    boolean isAppCompat;
    // If the AppCompat classes are absent at run time, the instanceof test throws
    // NoClassDefFoundError; the error is logged and the context is treated as not AppCompat.
    try {
      isAppCompat = baseContext instanceof AppCompatActivity;
    } catch (NoClassDefFoundError e) {
      AxeLogger.Companion.noClassDefFoundError("while collecting props at ScreenOrientation",e);
      isAppCompat = false;
    }
    if (isAppCompat) {
      AppCompatActivity activity = (AppCompatActivity) baseContext;
      props.put(SCREEN_ORIENTATION, activity.getRequestedOrientation());
      props.put(PROP_IS_ACTIVITY_OR_APPCOMPAT_ACTIVITY_INSTANCE, true);
    } else if (baseContext instanceof Activity) {
      Activity activity = (Activity) baseContext;
      props.put(SCREEN_ORIENTATION, activity.getRequestedOrientation());
      props.put(PROP_IS_ACTIVITY_OR_APPCOMPAT_ACTIVITY_INSTANCE, true);
    } else {
     props.put(PROP_IS_ACTIVITY_OR_APPCOMPAT_ACTIVITY_INSTANCE, false);
    }
  }

  @Override
  public void collectProps(AxeDevToolsView viewInfo, AxeProps props) {
    if (viewInfo.view.getId() == android.R.id.content) {
      props.put(PROP_IS_CONTENT_VIEW, true);
      boolean isAppCompat = true;

      try {
        isAppCompat = viewInfo.view.getContext() instanceof AppCompatActivity;
      } catch (NoClassDefFoundError e) {
        AxeLogger.Companion.noClassDefFoundError("while collecting props at ScreenOrientation",e);
        isAppCompat = false;
      }
      // The flag is false whenever the class lookup failed, and the && stops before the second
      // instanceof, which would throw again.
      if (isAppCompat && viewInfo.view.getContext() instanceof AppCompatActivity) {
        AppCompatActivity activity = ((AppCompatActivity) viewInfo.view.getContext());
        props.put(SCREEN_ORIENTATION, activity.getRequestedOrientation());
        props.put(PROP_IS_ACTIVITY_OR_APPCOMPAT_ACTIVITY_INSTANCE, true);
      } else if (viewInfo.view.getContext() instanceof Activity) {
        Activity activity = ((Activity) viewInfo.view.getContext());
        props.put(SCREEN_ORIENTATION, activity.getRequestedOrientation());
        props.put(PROP_IS_ACTIVITY_OR_APPCOMPAT_ACTIVITY_INSTANCE, true);
      } else if (viewInfo.view.getContext() instanceof ContextWrapper){
        getContextWrapper(viewInfo, props);
      } else {
        props.put(PROP_IS_ACTIVITY_OR_APPCOMPAT_ACTIVITY_INSTANCE, false);
      }
    } else {
      props.put(PROP_IS_CONTENT_VIEW, false);
    }
  }

  @Override
  public boolean isApplicable(AxeProps props) {
    // collectProps stores the content-view flag on both of its branches, so this unboxing has a
    // value.
    return (props.get(PROP_IS_CONTENT_VIEW, Boolean.class) && super.isApplicable(props));
  }

  @Override
  public String runRule(AxeProps props) {
    String inherentProperty = super.runRule(props);

    if (!inherentProperty.isEmpty()) {
      return inherentProperty;
    }

    Integer result = props.get(SCREEN_ORIENTATION, Integer.class);

    List<Integer> listOfValidOrientations = Arrays.asList(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
            ActivityInfo.SCREEN_ORIENTATION_USER, ActivityInfo.SCREEN_ORIENTATION_SENSOR,
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    // A content view whose context is no Activity stores no orientation and sets the flag to
    // false, giving "INCOMPLETE".
    if(props.get(SCREEN_ORIENTATION) == null || !props.get(PROP_IS_ACTIVITY_OR_APPCOMPAT_ACTIVITY_INSTANCE, Boolean.class)) {
      return "INCOMPLETE";
    }
    // A locked value such as SCREEN_ORIENTATION_PORTRAIT or SCREEN_ORIENTATION_LANDSCAPE is absent
    // from the list and gives "FAIL", while SCREEN_ORIENTATION_UNSPECIFIED gives "PASS".
    return listOfValidOrientations.contains(result) ? "PASS" : "FAIL";
  }
}
