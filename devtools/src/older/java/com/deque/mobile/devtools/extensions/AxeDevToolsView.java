package com.deque.mobile.devtools.extensions;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.deque.axe.android.AxeView;
import com.deque.mobile.devtools.ScanStateHolder;
import com.deque.mobile.devtools.ViewInfo;

public class AxeDevToolsView extends AxeView {

  /**
   * Constructor for view
   * @param view The view instance this AxeView represents
   */
  public AxeDevToolsView(View view) {
    super(ViewInfo.getClassName(view));
    this.view = view;
    this.hasOnClickListeners = view.hasOnClickListeners();
    ScanStateHolder.scanState.register(this);
  }

  /**
   * LabelFor constructor for view.
   * @param view The view instance this AxeView represents
   * @param isLabelFor Check if its a labelFor or not
   */
  public AxeDevToolsView(View view, boolean isLabelFor) {
    super(ViewInfo.getLabelledClassName(view));
    this.view = view;
    this.hasOnClickListeners = view.hasOnClickListeners();
    ScanStateHolder.scanState.register(this);
  }

  /**
   * The live View is transient, which keeps it out of Java serialization. hasOnClickListeners is
   * read once at construction and stays available as a plain value.
   */
  public transient final View view;
  public final boolean hasOnClickListeners;

  @Override
  public AxeDevToolsView getTreeNode() {
    return this;
  }

  public int getId() {
    return view.getId();
  }

  /**
   * The view's own speakable text wins outright, and labeledBy is then skipped. Only when that
   * text is null or empty is the hint used, with the labeling view's text appended after it.
   */
  @Override
  public String speakableText() {
    StringBuilder builder;
    String str = super.speakableText();

    if(str == null) {
      builder = new StringBuilder();
    } else {
      builder = new StringBuilder(str);
    }

    if(builder.length() > 0) {
      return builder.toString();
    } else if(view instanceof EditText && ((EditText) view).getHint() != null) {
      builder.append(((EditText) view).getHint());
    } else if(view instanceof TextView && ((TextView) view).getHint() != null) {
      builder.append(((TextView) view).getHint());
    }

    if(labeledBy != null) {
      builder.append(labeledBy.speakableTextOfLabeledBy());
    }
    return builder.toString();
  }

  @Nullable
  public String parentSpeakableText() {
    // The cast cannot fail, because getParent returns only a ViewGroup or null.
    ViewGroup parentView = (ViewGroup) getParent();
    if (parentView == null) {
      return null;
    }
    CharSequence contentDescription = parentView.getContentDescription();
    if (contentDescription == null) {
      return null;
    }
    return contentDescription.toString();
  }

  @Nullable
  public String parentViewResourceId() {
    ViewGroup parentView = (ViewGroup) getParent();
    if (parentView == null) {
      return null;
    }
    int id = parentView.getId();
    // A parent without an id gives null rather than a lookup, since getResourceName throws for an
    // unknown id, as it does for an id generated at run time.
    if (id == View.NO_ID) {
      return null;
    }
    try {
      return parentView.getResources().getResourceName(id);
    } catch (Resources.NotFoundException e) {
      return null;
    }
  }

  @Nullable
  public Object getParent() {
    if (view.getParent() instanceof ViewGroup) {
      return view.getParent();
    }
    return null;
  }
}
