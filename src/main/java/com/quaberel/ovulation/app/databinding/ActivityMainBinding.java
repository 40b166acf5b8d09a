/*
 * Binds the activity_main layout to a typed holder. inflate builds the view tree, adds it to the
 * parent only on request, then passes the root to bind. bind finds btnStart and throws a
 * NullPointerException naming that resource if it is absent.
 */
package com.quaberel.ovulation.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.quaberel.ovulation.app.R;

import androidx.viewbinding.ViewBinding;

public final class ActivityMainBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final Button btnStart;

  private ActivityMainBinding(FrameLayout rootView, Button btnStart) {
    this.rootView = rootView;
    this.btnStart = btnStart;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false so this returns the layout root rather than the parent; attaching
    // happens only through addView below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(View rootView) {
    int id;
    // Any failed lookup breaks past the return to the shared error path, with id still naming the
    // view that was not found.
    missingId: {
      id = R.id.btnStart;
      Button btnStart = (Button) rootView.findViewById(id);
      if (btnStart == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new ActivityMainBinding((FrameLayout) rootView, btnStart);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
