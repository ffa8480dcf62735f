/*
 * Binds an inflated play control by finding one LinearLayout with id play_button under the root
 * and exposing it as playButtonLayout; the root must be a FrameLayout and is kept as both rootView
 * and rootView2.
 */
package com.fenvivan.ottplah.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.fenvivan.ottplah.R;

public final class PlayButtonBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout playButtonLayout;

  @NonNull
  public final FrameLayout rootView2;

  private PlayButtonBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout playButton,
      @NonNull FrameLayout rootView2) {
    this.rootView = rootView;
    this.playButtonLayout = playButton;
    this.rootView2 = rootView2;
  }

  @NonNull
  public static PlayButtonBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the id of the first missing one is reported.
    int id;
    missingId: {
      // This is the only lookup, so a missing-view error from this bind always names play_button.
      id = R.id.play_button;
      LinearLayout playButton = rootView.findViewById(id);
      if (playButton == null) {
        break missingId;
      }

      // A root of another class throws ClassCastException here rather than the missing-view error.
      FrameLayout rootView2 = (FrameLayout) rootView;

      return new PlayButtonBinding((FrameLayout) rootView, playButton, rootView2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
