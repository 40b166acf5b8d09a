/*
 * Binds the activity_detect layout to twenty-one typed final fields: a ConstraintLayout holding
 * camera preview, layout, viewport and mask views, overlay, guide and tip views, two buttons and
 * six text views. Callers obtain it through inflate or bind, and both paths end in bind. bind
 * resolves every id in a fixed order and returns a binding only when all of them are present. The
 * first absent view stops the lookup and raises an exception naming that id, so no field of a
 * returned binding is null.
 */
package com.quaberel.ovulation.app.module.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quaberel.ovulation.app.module.R;
import com.quaberel.ovulation.app.module.ui.widgets.CameraCenterViewPort;
import com.quaberel.ovulation.app.module.ui.widgets.CameraLayout;
import com.quaberel.ovulation.app.module.ui.widgets.CameraMaskView;
import com.quaberel.ovulation.app.module.ui.widgets.CameraPreview;
import com.quaberel.ovulation.app.module.ui.widgets.GuideView;
import com.quaberel.ovulation.app.module.ui.widgets.PreviewDecorator;
import com.quaberel.ovulation.app.module.ui.widgets.PreviewLayout;
import com.quaberel.ovulation.app.module.ui.widgets.ResultMaskView;
import com.quaberel.ovulation.app.module.ui.widgets.TipView;

/**
 * Holds nothing but the view references fixed at construction. An instance stays usable as long as
 * those views do.
 */
public final class ActivityDetectBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnShowGuide;

  @NonNull
  public final Button btnUpload;

  @NonNull
  public final CameraLayout cameraLayout;

  @NonNull
  public final CameraMaskView cameraMask;

  @NonNull
  public final CameraPreview cameraPreview;

  @NonNull
  public final CameraCenterViewPort cameraViewPort;

  @NonNull
  public final CardView cvTip;

  @NonNull
  public final GuideView guideView;

  /**
   * Typed as plain View, so any widget carrying the horizontalLine id satisfies the lookup in
   * bind.
   */
  @NonNull
  public final View horizontalLine;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final LinearLayout llBottomContainer;

  @NonNull
  public final PreviewDecorator previewDecorator;

  @NonNull
  public final PreviewLayout previewLayout;

  @NonNull
  public final ResultMaskView resultMask;

  @NonNull
  public final TextView tvAmbientBrightnessTip;

  @NonNull
  public final TextView tvDetectCostTime;

  @NonNull
  public final TextView tvHelpText;

  @NonNull
  public final TextView tvInitCostTime;

  @NonNull
  public final TextView tvNoticeOfLight;

  @NonNull
  public final TextView tvNoticeOfTime;

  /**
   * Typed as the custom TipView rather than TextView despite the tv prefix. Only TipView's own API
   * is available without a cast.
   */
  @NonNull
  public final TipView tvTip;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   * The constructor itself does no checks.
   */
  private ActivityDetectBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnShowGuide,
      @NonNull Button btnUpload, @NonNull CameraLayout cameraLayout,
      @NonNull CameraMaskView cameraMask, @NonNull CameraPreview cameraPreview,
      @NonNull CameraCenterViewPort cameraViewPort, @NonNull CardView cvTip,
      @NonNull GuideView guideView, @NonNull View horizontalLine, @NonNull ImageView ivLogo,
      @NonNull LinearLayout llBottomContainer, @NonNull PreviewDecorator previewDecorator,
      @NonNull PreviewLayout previewLayout, @NonNull ResultMaskView resultMask,
      @NonNull TextView tvAmbientBrightnessTip, @NonNull TextView tvDetectCostTime,
      @NonNull TextView tvHelpText, @NonNull TextView tvInitCostTime,
      @NonNull TextView tvNoticeOfLight, @NonNull TextView tvNoticeOfTime,
      @NonNull TipView tvTip) {
    this.rootView = rootView;
    this.btnShowGuide = btnShowGuide;
    this.btnUpload = btnUpload;
    this.cameraLayout = cameraLayout;
    this.cameraMask = cameraMask;
    this.cameraPreview = cameraPreview;
    this.cameraViewPort = cameraViewPort;
    this.cvTip = cvTip;
    this.guideView = guideView;
    this.horizontalLine = horizontalLine;
    this.ivLogo = ivLogo;
    this.llBottomContainer = llBottomContainer;
    this.previewDecorator = previewDecorator;
    this.previewLayout = previewLayout;
    this.resultMask = resultMask;
    this.tvAmbientBrightnessTip = tvAmbientBrightnessTip;
    this.tvDetectCostTime = tvDetectCostTime;
    this.tvHelpText = tvHelpText;
    this.tvInitCostTime = tvInitCostTime;
    this.tvNoticeOfLight = tvNoticeOfLight;
    this.tvNoticeOfTime = tvNoticeOfTime;
    this.tvTip = tvTip;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetectBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is neither attached nor given parent-derived layout params.
    // The caller must place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached so that the returned view is the layout root, which bind casts.
    // With attachToParent true the parent must be non-null, or the addView call below throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_detect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each findChildViewById searches the root's descendants by id. Its generic result is assigned
   * to the declared type, so a view with the right id but an incompatible class fails with a
   * ClassCastException at that assignment, not through the missing-view path.
   */
  @NonNull
  public static ActivityDetectBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The order of the checks decides which id is reported. If btnShowGuide and tvTip were both
      // missing, the exception would name btnShowGuide, because the block exits at the first null.
      id = R.id.btnShowGuide;
      Button btnShowGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnShowGuide == null) {
        break missingId;
      }

      id = R.id.btnUpload;
      Button btnUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnUpload == null) {
        break missingId;
      }

      id = R.id.cameraLayout;
      CameraLayout cameraLayout = ViewBindings.findChildViewById(rootView, id);
      if (cameraLayout == null) {
        break missingId;
      }

      id = R.id.cameraMask;
      CameraMaskView cameraMask = ViewBindings.findChildViewById(rootView, id);
      if (cameraMask == null) {
        break missingId;
      }

      id = R.id.cameraPreview;
      CameraPreview cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.cameraViewPort;
      CameraCenterViewPort cameraViewPort = ViewBindings.findChildViewById(rootView, id);
      if (cameraViewPort == null) {
        break missingId;
      }

      id = R.id.cvTip;
      CardView cvTip = ViewBindings.findChildViewById(rootView, id);
      if (cvTip == null) {
        break missingId;
      }

      id = R.id.guideView;
      GuideView guideView = ViewBindings.findChildViewById(rootView, id);
      if (guideView == null) {
        break missingId;
      }

      id = R.id.horizontalLine;
      View horizontalLine = ViewBindings.findChildViewById(rootView, id);
      if (horizontalLine == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.llBottomContainer;
      LinearLayout llBottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (llBottomContainer == null) {
        break missingId;
      }

      id = R.id.previewDecorator;
      PreviewDecorator previewDecorator = ViewBindings.findChildViewById(rootView, id);
      if (previewDecorator == null) {
        break missingId;
      }

      id = R.id.previewLayout;
      PreviewLayout previewLayout = ViewBindings.findChildViewById(rootView, id);
      if (previewLayout == null) {
        break missingId;
      }

      id = R.id.resultMask;
      ResultMaskView resultMask = ViewBindings.findChildViewById(rootView, id);
      if (resultMask == null) {
        break missingId;
      }

      id = R.id.tvAmbientBrightnessTip;
      TextView tvAmbientBrightnessTip = ViewBindings.findChildViewById(rootView, id);
      if (tvAmbientBrightnessTip == null) {
        break missingId;
      }

      id = R.id.tvDetectCostTime;
      TextView tvDetectCostTime = ViewBindings.findChildViewById(rootView, id);
      if (tvDetectCostTime == null) {
        break missingId;
      }

      id = R.id.tvHelpText;
      TextView tvHelpText = ViewBindings.findChildViewById(rootView, id);
      if (tvHelpText == null) {
        break missingId;
      }

      id = R.id.tvInitCostTime;
      TextView tvInitCostTime = ViewBindings.findChildViewById(rootView, id);
      if (tvInitCostTime == null) {
        break missingId;
      }

      id = R.id.tvNoticeOfLight;
      TextView tvNoticeOfLight = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeOfLight == null) {
        break missingId;
      }

      id = R.id.tvNoticeOfTime;
      TextView tvNoticeOfTime = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeOfTime == null) {
        break missingId;
      }

      // This is the last lookup. Control reaches the constructor only after it succeeds, which
      // means all twenty-one ids were found.
      id = R.id.tvTip;
      TipView tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      // The cast assumes the top element of activity_detect is a ConstraintLayout. Arguments must
      // stay in constructor order: six share the TextView type and two share Button, so a swap
      // would compile silently and bind the wrong widgets.
      return new ActivityDetectBinding((ConstraintLayout) rootView, btnShowGuide, btnUpload,
          cameraLayout, cameraMask, cameraPreview, cameraViewPort, cvTip, guideView, horizontalLine,
          ivLogo, llBottomContainer, previewDecorator, previewLayout, resultMask,
          tvAmbientBrightnessTip, tvDetectCostTime, tvHelpText, tvInitCostTime, tvNoticeOfLight,
          tvNoticeOfTime, tvTip);
    }
    // The id of the failed lookup is still held in id and is resolved to its full resource name,
    // so the message names the XML id rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
