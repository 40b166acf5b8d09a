/*
 * Binds the activity_detect_report layout, whose root FrameLayout serves as both the root view and
 * fragmentContainer. inflate builds the tree, attaches it only on request, then calls bind, which
 * wraps the root without searching for any child.
 */
package com.quaberel.ovulation.app.module.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaberel.ovulation.app.module.R;

import androidx.viewbinding.ViewBinding;

public final class ActivityDetectReportBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final FrameLayout fragmentContainer;

  private ActivityDetectReportBinding(FrameLayout rootView,
      FrameLayout fragmentContainer) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityDetectReportBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityDetectReportBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_detect_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityDetectReportBinding bind(View rootView) {
    // No child lookup would fail on a null root here, so null is rejected explicitly. A root that
    // is not a FrameLayout throws ClassCastException on the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root layout itself serves as the fragment container.
    return new ActivityDetectReportBinding((FrameLayout) rootView, (FrameLayout) rootView);
  }
}
