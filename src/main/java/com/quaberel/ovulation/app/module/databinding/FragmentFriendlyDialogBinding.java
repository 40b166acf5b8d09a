/*
 * Gives typed access to the button and message text of the fragment_friendly_dialog layout under a
 * LinearLayout root. inflate builds the tree and passes it to bind, which looks up both children.
 * A missing child stops binding with a NullPointerException that names its ID.
 */
package com.quaberel.ovulation.app.module.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quaberel.ovulation.app.module.R;

public final class FragmentFriendlyDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnOK;

  @NonNull
  public final TextView tvWarnMessage;

  private FragmentFriendlyDialogBinding(@NonNull LinearLayout rootView, @NonNull Button btnOK,
      @NonNull TextView tvWarnMessage) {
    this.rootView = rootView;
    this.btnOK = btnOK;
    this.tvWarnMessage = tvWarnMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFriendlyDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFriendlyDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that root, not parent, is passed to bind. parent only supplies
    // layout params, and it must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_friendly_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFriendlyDialogBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its ID for the error below.
    int id;
    // btnOK is checked before tvWarnMessage, so if both are missing, only btnOK's ID appears in
    // the error.
    missingId: {
      id = R.id.btnOK;
      Button btnOK = ViewBindings.findChildViewById(rootView, id);
      if (btnOK == null) {
        break missingId;
      }

      id = R.id.tvWarnMessage;
      TextView tvWarnMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvWarnMessage == null) {
        break missingId;
      }

      // The cast fails with a ClassCastException if the root is not a LinearLayout.
      return new FragmentFriendlyDialogBinding((LinearLayout) rootView, btnOK, tvWarnMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
