/*
 * Holds references to the fifteen child views of the fragment_detect_result layout, which has a
 * ConstraintLayout root, so callers reach them without repeated ID lookups. Both inflate overloads
 * build the view tree and pass it to bind. Callers can also call bind on a tree inflated
 * elsewhere. bind finds each child by ID in a fixed order and hands them all to the private
 * constructor. If any view is missing, binding stops with a NullPointerException, so every public
 * field is non-null once an instance exists.
 */
package com.quaberel.ovulation.app.module.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quaberel.ovulation.app.module.R;

/**
 * All fields are final and set once in the constructor, so a binding always points at the same
 * view objects for its whole life.
 */
public final class FragmentDetectResultBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final Button btnReDetect;

  @NonNull
  public final CardView cvDetectResult;

  @NonNull
  public final CardView cvTip;

  @NonNull
  public final FrameLayout flTitleBar;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final ImageView ivPtAutoDetectAreaResult;

  @NonNull
  public final ImageView ivTestPaper;

  @NonNull
  public final Space spacer;

  @NonNull
  public final TextView tvColorContrast;

  @NonNull
  public final TextView tvColorValue;

  @NonNull
  public final TextView tvProduct;

  @NonNull
  public final TextView tvTagNameAndConfidence;

  @NonNull
  public final TextView tvWarnMessage;

  @NonNull
  public final View viewPtAndBdlDetectFlag;

  /**
   * Private, so instances come only from bind, after every reference has been checked for null.
   */
  private FragmentDetectResultBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnNext,
      @NonNull Button btnReDetect, @NonNull CardView cvDetectResult, @NonNull CardView cvTip,
      @NonNull FrameLayout flTitleBar, @NonNull ImageView ivClose,
      @NonNull ImageView ivPtAutoDetectAreaResult, @NonNull ImageView ivTestPaper,
      @NonNull Space spacer, @NonNull TextView tvColorContrast, @NonNull TextView tvColorValue,
      @NonNull TextView tvProduct, @NonNull TextView tvTagNameAndConfidence,
      @NonNull TextView tvWarnMessage, @NonNull View viewPtAndBdlDetectFlag) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.btnReDetect = btnReDetect;
    this.cvDetectResult = cvDetectResult;
    this.cvTip = cvTip;
    this.flTitleBar = flTitleBar;
    this.ivClose = ivClose;
    this.ivPtAutoDetectAreaResult = ivPtAutoDetectAreaResult;
    this.ivTestPaper = ivTestPaper;
    this.spacer = spacer;
    this.tvColorContrast = tvColorContrast;
    this.tvColorValue = tvColorValue;
    this.tvProduct = tvProduct;
    this.tvTagNameAndConfidence = tvTagNameAndConfidence;
    this.tvWarnMessage = tvWarnMessage;
    this.viewPtAndBdlDetectFlag = viewPtAndBdlDetectFlag;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDetectResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is built without a parent's layout params and is left detached
    // for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDetectResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here, even when attachToParent is true. parent only supplies layout
    // params for the root, and attaching is done by addView below. Passing true would make inflate
    // return parent instead of root, and bind would then receive the wrong view.
    View root = inflater.inflate(R.layout.fragment_detect_result, parent, false);
    // If attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDetectResultBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its ID for the error below.
    int id;
    // Each lookup that returns null breaks out to the error path below, so only the first missing
    // view is reported and later IDs are never looked up. Example: if btnNext is found but
    // btnReDetect is not, id still holds R.id.btnReDetect when the block exits, and the message
    // names that view.
    missingId: {
      id = R.id.btnNext;
      // The result is cast to the declared type, so a view with this ID but of another class
      // throws a ClassCastException instead of being reported as missing.
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnReDetect;
      Button btnReDetect = ViewBindings.findChildViewById(rootView, id);
      if (btnReDetect == null) {
        break missingId;
      }

      id = R.id.cvDetectResult;
      CardView cvDetectResult = ViewBindings.findChildViewById(rootView, id);
      if (cvDetectResult == null) {
        break missingId;
      }

      id = R.id.cvTip;
      CardView cvTip = ViewBindings.findChildViewById(rootView, id);
      if (cvTip == null) {
        break missingId;
      }

      id = R.id.flTitleBar;
      FrameLayout flTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (flTitleBar == null) {
        break missingId;
      }

      id = R.id.ivClose;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.ivPtAutoDetectAreaResult;
      ImageView ivPtAutoDetectAreaResult = ViewBindings.findChildViewById(rootView, id);
      if (ivPtAutoDetectAreaResult == null) {
        break missingId;
      }

      id = R.id.ivTestPaper;
      ImageView ivTestPaper = ViewBindings.findChildViewById(rootView, id);
      if (ivTestPaper == null) {
        break missingId;
      }

      id = R.id.spacer;
      Space spacer = ViewBindings.findChildViewById(rootView, id);
      if (spacer == null) {
        break missingId;
      }

      id = R.id.tvColorContrast;
      TextView tvColorContrast = ViewBindings.findChildViewById(rootView, id);
      if (tvColorContrast == null) {
        break missingId;
      }

      id = R.id.tvColorValue;
      TextView tvColorValue = ViewBindings.findChildViewById(rootView, id);
      if (tvColorValue == null) {
        break missingId;
      }

      id = R.id.tvProduct;
      TextView tvProduct = ViewBindings.findChildViewById(rootView, id);
      if (tvProduct == null) {
        break missingId;
      }

      id = R.id.tvTagNameAndConfidence;
      TextView tvTagNameAndConfidence = ViewBindings.findChildViewById(rootView, id);
      if (tvTagNameAndConfidence == null) {
        break missingId;
      }

      id = R.id.tvWarnMessage;
      TextView tvWarnMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvWarnMessage == null) {
        break missingId;
      }

      id = R.id.viewPtAndBdlDetectFlag;
      View viewPtAndBdlDetectFlag = ViewBindings.findChildViewById(rootView, id);
      if (viewPtAndBdlDetectFlag == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeed. The cast throws a ClassCastException if the
      // passed root is not a ConstraintLayout.
      return new FragmentDetectResultBinding((ConstraintLayout) rootView, btnNext, btnReDetect,
          cvDetectResult, cvTip, flTitleBar, ivClose, ivPtAutoDetectAreaResult, ivTestPaper, spacer,
          tvColorContrast, tvColorValue, tvProduct, tvTagNameAndConfidence, tvWarnMessage,
          viewPtAndBdlDetectFlag);
    }
    // getResourceName turns the stored ID into its package:type/name form, so the message names
    // the view instead of showing a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
