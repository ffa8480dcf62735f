/*
 * Binds an inflated clock view by finding a TextView and a LinearLayout under the root, which must
 * be a FrameLayout; the layout found as current_time_items is exposed as clockContainer, and the
 * root is kept as both rootView and rootView2.
 */
package com.fenvivan.ottplah.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvivan.ottplah.R;

public final class CurrentTimeBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView currentTime;

  @NonNull
  public final LinearLayout clockContainer;

  @NonNull
  public final FrameLayout rootView2;

  private CurrentTimeBinding(@NonNull FrameLayout rootView, @NonNull TextView currentTime,
      @NonNull LinearLayout currentTimeItems, @NonNull FrameLayout rootView2) {
    this.rootView = rootView;
    this.currentTime = currentTime;
    this.clockContainer = currentTimeItems;
    this.rootView2 = rootView2;
  }

  @NonNull
  public static CurrentTimeBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the id of the first missing one is reported.
    int id;
    missingId: {
      // Lookups happen in this order, so if both views are absent the error names current_time.
      id = R.id.current_time;
      TextView currentTime = rootView.findViewById(id);
      if (currentTime == null) {
        break missingId;
      }

      id = R.id.current_time_items;
      LinearLayout currentTimeItems = rootView.findViewById(id);
      if (currentTimeItems == null) {
        break missingId;
      }

      // There is no id check for the root itself; a root of any other class throws
      // ClassCastException instead of the missing-view error.
      FrameLayout rootView2 = (FrameLayout) rootView;

      return new CurrentTimeBinding((FrameLayout) rootView, currentTime, currentTimeItems,
          rootView2);
    }
    // getResourceName converts the int id back to its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
