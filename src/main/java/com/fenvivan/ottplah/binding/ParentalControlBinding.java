/*
 * Wraps the parental control screen's inflated view tree, exposing its list and toolbar. inflate
 * inflates activity_parental_control and passes it to bind, which requires both views and throws,
 * naming the missing one, if either is absent.
 */
package com.fenvivan.ottplah.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenvivan.ottplah.R;

public final class ParentalControlBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView list;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private; bind calls it only after both views resolve.
   */
  private ParentalControlBinding(@NonNull ConstraintLayout rootView, @NonNull ListView list,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.list = list;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParentalControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParentalControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used for layout params; attaching is done below and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_parental_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParentalControlBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block skips the constructor and leaves id at the view that failed.
    missingId: {
      id = R.id.parental_control_list;
      ListView list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      id = R.id.parental_control_toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ParentalControlBinding((ConstraintLayout) rootView, list, toolbar);
    }
    // Resolves the failing id to its resource name so the error reads by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
