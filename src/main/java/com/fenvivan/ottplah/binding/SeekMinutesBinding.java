/*
 * Binds an inflated seek indicator: the TextView with id seek_minutes is found under the root and
 * exposed as seekText, and the root, which must be a FrameLayout, is kept as rootView and
 * rootView2.
 */
package com.fenvivan.ottplah.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvivan.ottplah.R;

public final class SeekMinutesBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView seekText;

  @NonNull
  public final FrameLayout rootView2;

  /**
   * Both root arguments come from the same cast in bind, so they are one object.
   */
  private SeekMinutesBinding(@NonNull FrameLayout rootView, @NonNull TextView seekMinutes,
      @NonNull FrameLayout rootView2) {
    this.rootView = rootView;
    this.seekText = seekMinutes;
    this.rootView2 = rootView2;
  }

  @NonNull
  public static SeekMinutesBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the id of the first missing one is reported.
    int id;
    missingId: {
      // This is the only lookup, so a missing-view error from this bind always names seek_minutes.
      id = R.id.seek_minutes;
      TextView seekMinutes = rootView.findViewById(id);
      if (seekMinutes == null) {
        break missingId;
      }

      FrameLayout rootView2 = (FrameLayout) rootView;

      return new SeekMinutesBinding((FrameLayout) rootView, seekMinutes, rootView2);
    }
    // getResourceName turns the int id back into its resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
