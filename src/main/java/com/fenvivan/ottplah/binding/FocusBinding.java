/*
 * Binds an inflated focus indicator: bind finds an ImageView and a FrameLayout beneath the given
 * root and wraps them together with the root, which must itself be a FrameLayout.
 */
package com.fenvivan.ottplah.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.fenvivan.ottplah.R;

public final class FocusBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView focusImage;

  @NonNull
  public final FrameLayout focusContainer;

  @NonNull
  public final FrameLayout rootView2;

  /**
   * focusView is stored as focusContainer; rootView and rootView2 receive the same object from
   * bind.
   */
  private FocusBinding(@NonNull FrameLayout rootView, @NonNull ImageView focusImage,
      @NonNull FrameLayout focusView, @NonNull FrameLayout rootView2) {
    this.rootView = rootView;
    this.focusImage = focusImage;
    this.focusContainer = focusView;
    this.rootView2 = rootView2;
  }

  @NonNull
  public static FocusBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the id of the first missing one is reported.
    int id;
    missingId: {
      id = R.id.focus_image;
      ImageView focusImage = rootView.findViewById(id);
      if (focusImage == null) {
        break missingId;
      }

      // findViewById also checks the root itself, so if the root carried the focus_view id it
      // would be returned here.
      id = R.id.focus_view;
      FrameLayout focusView = rootView.findViewById(id);
      if (focusView == null) {
        break missingId;
      }

      FrameLayout rootView2 = (FrameLayout) rootView;

      return new FocusBinding((FrameLayout) rootView, focusImage, focusView, rootView2);
    }
    // Reached only by a break from the block above, so id is the id of whichever lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
