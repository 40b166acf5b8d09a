/*
 * Binds the fragment_detect_confirm layout, a ConstraintLayout root holding two buttons, a tip
 * card, two image views, a spacer and two text views. inflate builds the view tree, adds it to the
 * parent only on request, and passes the root to bind. bind looks up each child by id in a fixed
 * order and builds the holder only when all eight are found.
 */
package com.quaberel.ovulation.app.module.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.quaberel.ovulation.app.module.R;

import androidx.viewbinding.ViewBinding;

public final class FragmentDetectConfirmBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final Button btnNext;

  public final Button btnReDetect;

  public final CardView cvTip;

  public final ImageView ivDetectAreaResult;

  public final ImageView ivTestPaper;

  public final Space spacer;

  public final TextView tvColorContrast;

  public final TextView tvColorValue;

  private FragmentDetectConfirmBinding(ConstraintLayout rootView, Button btnNext,
      Button btnReDetect, CardView cvTip, ImageView ivDetectAreaResult,
      ImageView ivTestPaper, Space spacer, TextView tvColorContrast,
      TextView tvColorValue) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.btnReDetect = btnReDetect;
    this.cvTip = cvTip;
    this.ivDetectAreaResult = ivDetectAreaResult;
    this.ivTestPaper = ivTestPaper;
    this.spacer = spacer;
    this.tvColorContrast = tvColorContrast;
    this.tvColorValue = tvColorValue;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the returned root is attached to nothing, and the caller must add it.
   */
  public static FragmentDetectConfirmBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentDetectConfirmBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the parent's layout params still apply, but the call returns the
    // layout root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_detect_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentDetectConfirmBinding bind(View rootView) {
    int id;
    // Each step sets id before its lookup, so a null result breaks out with id naming that view.
    // Lookups stop at the first miss: if cvTip is absent, cvTip is reported even when later views
    // are also missing.
    missingId: {
      id = R.id.btnNext;
      Button btnNext = (Button) rootView.findViewById(id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnReDetect;
      Button btnReDetect = (Button) rootView.findViewById(id);
      if (btnReDetect == null) {
        break missingId;
      }

      id = R.id.cvTip;
      CardView cvTip = (CardView) rootView.findViewById(id);
      if (cvTip == null) {
        break missingId;
      }

      id = R.id.ivDetectAreaResult;
      ImageView ivDetectAreaResult = (ImageView) rootView.findViewById(id);
      if (ivDetectAreaResult == null) {
        break missingId;
      }

      id = R.id.ivTestPaper;
      ImageView ivTestPaper = (ImageView) rootView.findViewById(id);
      if (ivTestPaper == null) {
        break missingId;
      }

      id = R.id.spacer;
      // A view with the right id but a different class throws ClassCastException, not the
      // missing-view error.
      Space spacer = (Space) rootView.findViewById(id);
      if (spacer == null) {
        break missingId;
      }

      id = R.id.tvColorContrast;
      TextView tvColorContrast = (TextView) rootView.findViewById(id);
      if (tvColorContrast == null) {
        break missingId;
      }

      id = R.id.tvColorValue;
      TextView tvColorValue = (TextView) rootView.findViewById(id);
      if (tvColorValue == null) {
        break missingId;
      }

      return new FragmentDetectConfirmBinding((ConstraintLayout) rootView, btnNext, btnReDetect,
          cvTip, ivDetectAreaResult, ivTestPaper, spacer, tvColorContrast, tvColorValue);
    }
    // Reached only through a break; the missing id's resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
