/*
 * Binds a toolbar and its title text. Unlike the other bindings, the layout's views are inflated
 * straight into a caller-supplied parent, and that parent becomes the binding's root. This is why
 * there is no one-argument inflate.
 */
package com.quaberel.ovulation.app.module.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quaberel.ovulation.app.module.R;

public final class LayoutToolBarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvBarTitle;

  private LayoutToolBarBinding(@NonNull View rootView, @NonNull Toolbar toolbar,
      @NonNull TextView tvBarTitle) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.tvBarTitle = tvBarTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * parent is required: it receives the inflated views and is what bind then searches.
   */
  @NonNull
  public static LayoutToolBarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Checked explicitly, so a null parent fails here with the message parent instead of deeper
    // inside the inflater.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the views to parent. Its return value is ignored, because
    // the binding is built from parent itself.
    inflater.inflate(R.layout.layout_tool_bar, parent);
    // parent is passed to bind, so getRoot returns the caller's container and not a view from this
    // layout.
    return bind(parent);
  }

  @NonNull
  public static LayoutToolBarBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its ID for the error below.
    int id;
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvBarTitle;
      TextView tvBarTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBarTitle == null) {
        break missingId;
      }

      // The root is kept as a plain View with no cast, so any container type is accepted.
      return new LayoutToolBarBinding(rootView, toolbar, tvBarTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
