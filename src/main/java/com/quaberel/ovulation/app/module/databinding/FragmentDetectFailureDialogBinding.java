/*
 * Wraps the fragment_detect_failure_dialog layout, a ConstraintLayout root holding two buttons, an
 * image, a Space and three text views, each exposed as a non-null final field. bind resolves them
 * in declaration order and constructs the binding only once all seven are found. Callers can
 * therefore use any field straight after inflate or bind without null checks.
 */
package com.quaberel.ovulation.app.module.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quaberel.ovulation.app.module.R;

public final class FragmentDetectFailureDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnRetry;

  @NonNull
  public final ImageView ivDetectFailure;

  /**
   * Bound even though a Space draws nothing, because its id is required in the lookup like every
   * other field. Removing the id from the layout would make bind throw.
   */
  @NonNull
  public final Space spacer;

  @NonNull
  public final TextView tvDetectFailure;

  @NonNull
  public final TextView tvDetectFailureTitle;

  @NonNull
  public final TextView tvTagNameAndConfidence;

  private FragmentDetectFailureDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnCancel, @NonNull Button btnRetry, @NonNull ImageView ivDetectFailure,
      @NonNull Space spacer, @NonNull TextView tvDetectFailure,
      @NonNull TextView tvDetectFailureTitle, @NonNull TextView tvTagNameAndConfidence) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnRetry = btnRetry;
    this.ivDetectFailure = ivDetectFailure;
    this.spacer = spacer;
    this.tvDetectFailure = tvDetectFailure;
    this.tvDetectFailureTitle = tvDetectFailureTitle;
    this.tvTagNameAndConfidence = tvTagNameAndConfidence;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDetectFailureDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDetectFailureDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_detect_failure_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also usable on a view inflated elsewhere, as long as its root is a ConstraintLayout carrying
   * all seven ids.
   */
  @NonNull
  public static FragmentDetectFailureDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.ivDetectFailure;
      ImageView ivDetectFailure = ViewBindings.findChildViewById(rootView, id);
      if (ivDetectFailure == null) {
        break missingId;
      }

      id = R.id.spacer;
      Space spacer = ViewBindings.findChildViewById(rootView, id);
      if (spacer == null) {
        break missingId;
      }

      id = R.id.tvDetectFailure;
      TextView tvDetectFailure = ViewBindings.findChildViewById(rootView, id);
      if (tvDetectFailure == null) {
        break missingId;
      }

      id = R.id.tvDetectFailureTitle;
      TextView tvDetectFailureTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDetectFailureTitle == null) {
        break missingId;
      }

      // Checked last. If both this view and btnCancel were absent, the message would name
      // btnCancel, the first failing id.
      id = R.id.tvTagNameAndConfidence;
      TextView tvTagNameAndConfidence = ViewBindings.findChildViewById(rootView, id);
      if (tvTagNameAndConfidence == null) {
        break missingId;
      }

      // Arguments follow the constructor's order, which matches the field order. Swapping
      // same-typed views, such as btnCancel and btnRetry or two of the TextViews, would still
      // compile but bind the wrong widgets.
      return new FragmentDetectFailureDialogBinding((ConstraintLayout) rootView, btnCancel, btnRetry,
          ivDetectFailure, spacer, tvDetectFailure, tvDetectFailureTitle, tvTagNameAndConfidence);
    }
    // Reached only through a break, with id still holding the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
