/*
 * Binds a progress view whose root must be a ConstraintLayout and whose title TextView is found by
 * id; getRoot returns that root, and SrcPlaylistBinding builds one of these for its embedded
 * progress view.
 */
package com.fenvivan.ottplah.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenvivan.ottplah.R;

public final class ProgressViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView progressViewTitle;

  private ProgressViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView progressViewTitle) {
    this.rootView = rootView;
    this.progressViewTitle = progressViewTitle;
  }

  /**
   * Returns the same view that was passed to bind, cast to ConstraintLayout.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressViewBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the id of the first missing one is reported.
    int id;
    missingId: {
      // The title is the only required child, so any missing-view error from here names
      // progress_view_title.
      id = R.id.progress_view_title;
      TextView progressViewTitle = rootView.findViewById(id);
      if (progressViewTitle == null) {
        break missingId;
      }

      // The ConstraintLayout cast comes after the lookup, so a root of another type that still
      // contains the title fails with ClassCastException.
      return new ProgressViewBinding((ConstraintLayout) rootView, progressViewTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
