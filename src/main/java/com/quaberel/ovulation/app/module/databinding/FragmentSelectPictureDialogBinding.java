/*
 * Holds the eight child views of the fragment_select_picture_dialog layout: album and camera
 * buttons, a close image, an example picture and its caption, and title and content text. The root
 * is a ConstraintLayout. Either inflate overload creates the tree and sends it to bind. bind
 * resolves each child by ID in declaration order and builds the binding through the private
 * constructor. The first child it cannot find ends binding with a NullPointerException naming that
 * ID, so a binding only exists when the layout has all eight.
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

/**
 * Implements ViewBinding so generic code can take the root from getRoot without knowing this
 * layout's type.
 */
public final class FragmentSelectPictureDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnAlbum;

  @NonNull
  public final Button btnCamera;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final ImageView ivPictureExample;

  @NonNull
  public final Space spacer;

  @NonNull
  public final TextView tvPictureExample;

  @NonNull
  public final TextView tvPictureRequiredContent;

  @NonNull
  public final TextView tvPictureRequiredTitle;

  /**
   * Private, so callers must go through bind and its null checks. The constructor itself checks
   * nothing.
   */
  private FragmentSelectPictureDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnAlbum, @NonNull Button btnCamera, @NonNull ImageView ivClose,
      @NonNull ImageView ivPictureExample, @NonNull Space spacer, @NonNull TextView tvPictureExample,
      @NonNull TextView tvPictureRequiredContent, @NonNull TextView tvPictureRequiredTitle) {
    this.rootView = rootView;
    this.btnAlbum = btnAlbum;
    this.btnCamera = btnCamera;
    this.ivClose = ivClose;
    this.ivPictureExample = ivPictureExample;
    this.spacer = spacer;
    this.tvPictureExample = tvPictureExample;
    this.tvPictureRequiredContent = tvPictureRequiredContent;
    this.tvPictureRequiredTitle = tvPictureRequiredTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSelectPictureDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached tree with no parent layout params, for callers that attach the root
    // themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelectPictureDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded. The root is added by addView below so that the root itself,
    // not parent, is what bind receives. With attachToParent true and a null parent, addView
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_select_picture_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSelectPictureDialogBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its ID for the error below.
    int id;
    // Each step records the ID before the lookup, so at any break, id is the view that was not
    // found. Example: with btnAlbum and btnCamera present but ivClose absent, the block exits
    // holding R.id.ivClose, and the four text and spacer lookups are skipped.
    missingId: {
      id = R.id.btnAlbum;
      // A view found under this ID but of a different class throws a ClassCastException at this
      // assignment rather than being treated as missing.
      Button btnAlbum = ViewBindings.findChildViewById(rootView, id);
      if (btnAlbum == null) {
        break missingId;
      }

      id = R.id.btnCamera;
      Button btnCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCamera == null) {
        break missingId;
      }

      id = R.id.ivClose;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.ivPictureExample;
      ImageView ivPictureExample = ViewBindings.findChildViewById(rootView, id);
      if (ivPictureExample == null) {
        break missingId;
      }

      id = R.id.spacer;
      Space spacer = ViewBindings.findChildViewById(rootView, id);
      if (spacer == null) {
        break missingId;
      }

      id = R.id.tvPictureExample;
      TextView tvPictureExample = ViewBindings.findChildViewById(rootView, id);
      if (tvPictureExample == null) {
        break missingId;
      }

      id = R.id.tvPictureRequiredContent;
      TextView tvPictureRequiredContent = ViewBindings.findChildViewById(rootView, id);
      if (tvPictureRequiredContent == null) {
        break missingId;
      }

      id = R.id.tvPictureRequiredTitle;
      TextView tvPictureRequiredTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPictureRequiredTitle == null) {
        break missingId;
      }

      // Only reached after all eight lookups return non-null. The cast requires the root to be a
      // ConstraintLayout.
      return new FragmentSelectPictureDialogBinding((ConstraintLayout) rootView, btnAlbum, btnCamera,
          ivClose, ivPictureExample, spacer, tvPictureExample, tvPictureRequiredContent,
          tvPictureRequiredTitle);
    }
    // The error path turns the numeric ID into its resource name, so the message states which view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
