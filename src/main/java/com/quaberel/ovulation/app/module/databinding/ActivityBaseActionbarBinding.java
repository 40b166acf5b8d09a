/*
 * Inflates the activity_base_actionbar layout, or wraps one already inflated, and exposes its
 * LinearLayout root and the required flBaseContainer frame as typed final fields. Both inflate
 * overloads end in bind, which looks the child up once and fails fast if it is absent, so a
 * returned binding never holds a null view.
 */
package com.quaberel.ovulation.app.module.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quaberel.ovulation.app.module.R;

public final class ActivityBaseActionbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flBaseContainer;

  private ActivityBaseActionbarBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout flBaseContainer) {
    this.rootView = rootView;
    this.flBaseContainer = flBaseContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBaseActionbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBaseActionbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater. The parent is still given so the root gets
    // layout params built for it, and the add happens just below, which needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_base_actionbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBaseActionbarBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.flBaseContainer;
      FrameLayout flBaseContainer = ViewBindings.findChildViewById(rootView, id);
      if (flBaseContainer == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout. Any other root type fails here with
      // a ClassCastException rather than with the missing-view message.
      return new ActivityBaseActionbarBinding((LinearLayout) rootView, flBaseContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
