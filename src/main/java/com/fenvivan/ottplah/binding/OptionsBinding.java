/*
 * Wraps the options screen's inflated view tree, whose root is a LinearLayout, exposing its list
 * and toolbar. inflate inflates activity_options and passes it to bind, which requires both views
 * and throws, naming the missing one, if either is absent.
 */
package com.fenvivan.ottplah.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.ottplah.R;

public final class OptionsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView optionsList;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private; only bind creates instances, once both views are found.
   */
  private OptionsBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView optionsList,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.optionsList = optionsList;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OptionsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // parent gives layout params only; it is attached below when requested and must then be
    // non-null.
    View root = inflater.inflate(R.layout.activity_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OptionsBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of this block with id still set, so the exception names the view
    // that was missing.
    missingId: {
      id = R.id.options_recycler_view;
      RecyclerView optionsList = rootView.findViewById(id);
      if (optionsList == null) {
        break missingId;
      }

      id = R.id.options_toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // Unlike the other screen bindings, this root is cast to LinearLayout; another root type
      // throws ClassCastException.
      return new OptionsBinding((LinearLayout) rootView, optionsList, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
