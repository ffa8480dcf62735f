/*
 * Binds an inflated source status view: bind finds the TextView source_error and the LinearLayout
 * source_view_items beneath the root, requires the root to be a FrameLayout, and exposes the two
 * as errorText and errorLayout, with the root kept as rootView and rootView2.
 */
package com.fenvivan.ottplah.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvivan.ottplah.R;

public final class SourceViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearLayout errorLayout;

  @NonNull
  public final FrameLayout rootView2;

  private SourceViewBinding(@NonNull FrameLayout rootView, @NonNull TextView sourceError,
      @NonNull LinearLayout sourceViewItems, @NonNull FrameLayout rootView2) {
    this.rootView = rootView;
    this.errorText = sourceError;
    this.errorLayout = sourceViewItems;
    this.rootView2 = rootView2;
  }

  @NonNull
  public static SourceViewBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the id of the first missing one is reported.
    int id;
    missingId: {
      // Looked up first, so when both views are absent the error names source_error.
      id = R.id.source_error;
      TextView sourceError = rootView.findViewById(id);
      if (sourceError == null) {
        break missingId;
      }

      // Searched from the root, so this layout need not contain the error text.
      id = R.id.source_view_items;
      LinearLayout sourceViewItems = rootView.findViewById(id);
      if (sourceViewItems == null) {
        break missingId;
      }

      // The cast happens only after both lookups succeed; a root of another class fails here with
      // ClassCastException.
      FrameLayout rootView2 = (FrameLayout) rootView;

      return new SourceViewBinding((FrameLayout) rootView, sourceError, sourceViewItems,
          rootView2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
