/*
 * Adapts the base view-hierarchy rule to AxeDevToolsView nodes. The final collectProps skips any
 * other view kind, fills the base props first, and then hands the same props to the subclass
 * overload. runRule answers "IGNORED" while shouldIgnoreRule is set.
 */
package com.deque.mobile.devtools;

import com.deque.axe.android.AxeRuleViewHierarchy;
import com.deque.axe.android.AxeView;
import com.deque.axe.android.wrappers.AxeProps;
import com.deque.mobile.devtools.extensions.AxeDevToolsView;

/**
 * Base class for rules that inspect AxeDevToolsView instances. Props are only collected
 * for AxeDevToolsView instances. Always call super.runRule(axeProps)
 * when overriding runRule()
 */

public abstract class AxeDevToolsRule extends AxeRuleViewHierarchy {

  /**
   * While true, runRule returns "IGNORED" without consulting the base rule, and subclasses that
   * call super.runRule first pass that result straight on.
   */
  public boolean shouldIgnoreRule;

  public AxeDevToolsRule(String id, int defaultImpact, String description, boolean isExperimental) {
    super(id, defaultImpact, description, isExperimental);
  }

  public abstract void collectProps(AxeDevToolsView viewInfo, AxeProps props);

  @Override
  public final void collectProps(AxeView viewInfo, AxeProps props) {
    if (viewInfo instanceof AxeDevToolsView) {
      super.collectProps(viewInfo, props);
      collectProps((AxeDevToolsView) viewInfo, props);
    }
  }

  @Override
  public String runRule(AxeProps props) {
    if (shouldIgnoreRule) {
      return "IGNORED";
    } else {
      return super.runRule(props);
    }
  }
}
