/*
 * Judges whether the activity hosting the root content view has a title of its own. collectProps
 * resolves that activity from the view's context, directly or through one ContextWrapper layer. It
 * records the title, the application label, the activity's simple class name, and the count and
 * class names of its fragments, plus an is-activity flag; other views get only the content-view
 * flag set to false. runRule returns "INCOMPLETE" with no activity or any fragment, and "FAIL" for
 * a missing title or one equal to the app label. Otherwise it compares the title with the class
 * name.
 */
package com.deque.mobile.devtools.rules;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.deque.axe.android.constants.AxeImpact;
import com.deque.axe.android.wrappers.AxeProps;
import com.deque.mobile.devtools.AxeDevToolsRule;
import com.deque.mobile.devtools.extensions.AxeDevToolsView;
import com.deque.networking.AxeLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * This rule checks that every screen has its own title.
 */

public class ScreenTitle extends AxeDevToolsRule {

  public ScreenTitle() {
    super(
        "WCAG 2.0",
        AxeImpact.MODERATE.getValue(),
        "Ensure every Screen has an associated title",
        false);
  }

  private static final String PROP_ACTIVITY_SCREEN_TITLE = "ScreenTitle";
  private static final String PROP_APPLICATION_LABEL = "ApplicationLabel";
  private static final String PROP_ACTIVITY_NAME = "ActivityName";
  private static final String PROP_IS_CONTENT_VIEW = "IsContentView";
  private static final String PROP_FRAGMENT_COUNT = "FragmentCount";
  private static final String PROP_FRAGMENT_TITLES = "FragmentTitles";
  private static final String PROP_IS_ACTIVITY_OR_APPCOMPAT_ACTIVITY_INSTANCE = "IsActivityInstance";


  /**
   * Only one wrapper layer is unwrapped; a base context that is neither activity kind sets the
   * flag to false, which runRule turns into "INCOMPLETE".
   */
  private void getContextWrapper(AxeDevToolsView viewInfo, AxeProps props) {
    // Check if context wraps baseContext that has the Activity object.
    Context baseContext = ((ContextWrapper) viewInfo.view.getContext()).getBaseContext();
    if (baseContext instanceof AppCompatActivity) {
      AppCompatActivity activity = (AppCompatActivity) baseContext;
      setAppLabelAndAppCompatActivityTitleProps(activity, props);
      setAppCompatActivityFragmentTitlesAndFragmentCountProps(activity, props);
      props.put(PROP_IS_ACTIVITY_OR_APPCOMPAT_ACTIVITY_INSTANCE, true);
    } else if (baseContext instanceof Activity) {
      Activity activity = (Activity) baseContext;
      setAppLabelAndActivityTitleProps(activity, props);
      setActivityTitlesAndFragmentCountProps(activity, props);
      props.put(PROP_IS_ACTIVITY_OR_APPCOMPAT_ACTIVITY_INSTANCE, true);
    } else {
      props.put(PROP_IS_ACTIVITY_OR_APPCOMPAT_ACTIVITY_INSTANCE, false);
    }
  }
  /**
   * For framework activities on API 26 and up, this counts the platform FragmentManager's
   * fragments after dropping a leading ReportFragment, and stores their class names only when at
   * least one remains. Below API 26 it stores a count of 0 and an empty name list.
   */
  private void setActivityTitlesAndFragmentCountProps(Activity activity, AxeProps props) {
      List<Fragment> fragments = new ArrayList<>();
      ArrayList<String> fragmentTitles = new ArrayList<>();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
          FragmentManager fragMgr = activity.getFragmentManager();
          fragments = removeDefaultAndroidFragment(fragMgr.getFragments());
          props.put(PROP_FRAGMENT_COUNT, fragments.size());
          if (fragments.size() > 0) {
              for(Fragment fragment: fragments) {
                  fragmentTitles.add(fragment.getClass().getSimpleName());
              }
              props.put(PROP_FRAGMENT_TITLES, fragmentTitles);
          }
      } else {
          props.put(PROP_FRAGMENT_COUNT, 0);
          props.put(PROP_FRAGMENT_TITLES, fragmentTitles);
      }
  }

 /**
  * Only index 0 is tested, and a match is removed in place from the list that getFragments
  * returned; an empty list comes back unchanged.
  */
 private List<Fragment> removeDefaultAndroidFragment(List<Fragment> fragments){
  if(fragments.size() > 0 && fragments.get(0).getClass().getSimpleName().equals("ReportFragment")){
    fragments.remove(0);
  }
  return fragments;
 }

  /**
   * AppCompat activities are read through the support fragment manager with no ReportFragment
   * filter, and the names prop is stored only when the list is not empty.
   */
  private void setAppCompatActivityFragmentTitlesAndFragmentCountProps(AppCompatActivity activity, AxeProps props) {
    List<androidx.fragment.app.Fragment> fragments = activity.getSupportFragmentManager().getFragments();
    props.put(PROP_FRAGMENT_COUNT, fragments.size());
    if (fragments.size() > 0) {
      ArrayList<String> fragmentTitleList = new ArrayList<>();
      for (androidx.fragment.app.Fragment fragment : fragments) {
        fragmentTitleList.add(fragment.getClass().getSimpleName());
      }
      props.put(PROP_FRAGMENT_TITLES, fragmentTitleList);
    }
  }
  /**
   * Title and label are stored as strings so runRule can compare them with equals; the simple
   * class name, such as "SettingsActivity", is later matched against the title.
   */
  private void setAppLabelAndActivityTitleProps(Activity activity, AxeProps props) {
    PackageManager pm = activity.getPackageManager();
    CharSequence applicationLabel = pm.getApplicationLabel(activity.getApplicationInfo());
    props.put(PROP_ACTIVITY_SCREEN_TITLE, activity.getTitle().toString());
    props.put(PROP_APPLICATION_LABEL, applicationLabel.toString());
    props.put(PROP_ACTIVITY_NAME, activity.getClass().getSimpleName());
  }
  /**
   * Stores the same three props as the framework variant, read from an AppCompatActivity.
   */
  private void setAppLabelAndAppCompatActivityTitleProps(AppCompatActivity activity, AxeProps props) {
    PackageManager pm = activity.getPackageManager();
    CharSequence applicationLabel = pm.getApplicationLabel(activity.getApplicationInfo());
    props.put(PROP_ACTIVITY_SCREEN_TITLE, activity.getTitle().toString());
    props.put(PROP_APPLICATION_LABEL, applicationLabel.toString());
    props.put(PROP_ACTIVITY_NAME, activity.getClass().getSimpleName());
  }

  private boolean activityTitleIsSameAsApplicationName(String title, String appName) {
    return title.equals(appName);
  }

  private boolean activityNameDoesNotContainActivityTitle(String title, String activityName) {
    // Whitespace is removed from the title before a case-sensitive substring test: title "My
    // Profile" becomes "MyProfile", which "MyProfileActivity" contains and "ProfileActivity" does
    // not.
    return !activityName.contains(title.replaceAll("\\s", ""));
  }

  @Override
  @RequiresApi(api = Build.VERSION_CODES.O)
  public void collectProps(AxeDevToolsView viewInfo, AxeProps props) {
    if (viewInfo.view.getId() == android.R.id.content) {
      props.put(PROP_IS_CONTENT_VIEW, true);
      boolean isAppCompat = true;

      try {
        // When the AppCompat classes are absent, NoClassDefFoundError is caught and the flag is
        // set to false, so the && on the next test skips the second instanceof.
        isAppCompat = viewInfo.view.getContext() instanceof AppCompatActivity;
      } catch (NoClassDefFoundError e) {
        AxeLogger.Companion.noClassDefFoundError("while collecting props at ScreenTitle",e);
        isAppCompat = false;
      }
      if (isAppCompat && viewInfo.view.getContext() instanceof AppCompatActivity) {
        AppCompatActivity activity = ((AppCompatActivity) viewInfo.view.getContext());
        setAppLabelAndAppCompatActivityTitleProps(activity, props);
        setAppCompatActivityFragmentTitlesAndFragmentCountProps(activity, props);
        props.put(PROP_IS_ACTIVITY_OR_APPCOMPAT_ACTIVITY_INSTANCE, true);
      } else if (viewInfo.view.getContext() instanceof Activity) {
        Activity activity = ((Activity) viewInfo.view.getContext());
        setAppLabelAndActivityTitleProps(activity, props);
        setActivityTitlesAndFragmentCountProps(activity, props);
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
    return (props.get(PROP_IS_CONTENT_VIEW, Boolean.class) && super.isApplicable(props));
  }

  @Override
  public String runRule(AxeProps props) {
    String inherentProperty = super.runRule(props);
    if (!inherentProperty.isEmpty()) {
      return inherentProperty;
    }

    // Every content-view branch stores this flag, and isApplicable admits only content views, so
    // it is present here.
    if(!props.get(PROP_IS_ACTIVITY_OR_APPCOMPAT_ACTIVITY_INSTANCE, Boolean.class)) {
      return "INCOMPLETE";
    }

    // Every branch that sets the activity flag to true also stores a fragment count, so there is a
    // value to unbox.
    int fragmentCount = props.get(PROP_FRAGMENT_COUNT, Integer.class);
    String activityTitle = props.get(PROP_ACTIVITY_SCREEN_TITLE, String.class);
    String applicationLabel = props.get(PROP_APPLICATION_LABEL, String.class);
    String activityName = props.get(PROP_ACTIVITY_NAME, String.class);

    // Even one fragment makes the result "INCOMPLETE" regardless of the title.
    if (fragmentCount > 0) {
      return "INCOMPLETE";
    } else {
      // For example, app label "Notes" with activity title "Notes" gives "FAIL".
      if (activityTitle == null || activityTitleIsSameAsApplicationName(activityTitle, applicationLabel)) {
        return "FAIL";
      } else {
        // Title "Settings" with class "SettingsActivity" gives "PASS"; title "Account Details"
        // with class "ProfileActivity" gives "INCOMPLETE".
        return activityNameDoesNotContainActivityTitle(activityTitle, activityName) ? "INCOMPLETE" : "PASS";
      }
    }
  }
}
