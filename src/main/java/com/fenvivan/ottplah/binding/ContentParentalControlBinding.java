/*
 * Binds an inflated parental-control view: it finds a LinearLayout and a TextView by id under the
 * given root, requires the root to be a FrameLayout, and keeps the LinearLayout as parentalLayout
 * and the root twice, as the private rootView and the public rootView2.
 */
package com.fenvivan.ottplah.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvivan.ottplah.R;

public final class ContentParentalControlBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout parentalLayout;

  @NonNull
  public final FrameLayout rootView2;

  /**
   * parentalControlText must exist for bind to succeed but is not kept; only the items layout and
   * the root are stored.
   */
  private ContentParentalControlBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout parentalControlItems, @NonNull TextView parentalControlText,
      @NonNull FrameLayout rootView2) {
    this.rootView = rootView;
    this.parentalLayout = parentalControlItems;
    this.rootView2 = rootView2;
  }

  @NonNull
  public static ContentParentalControlBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the id of the first missing one is reported.
    int id;
    missingId: {
      id = R.id.parental_control_items;
      LinearLayout parentalControlItems = rootView.findViewById(id);
      if (parentalControlItems == null) {
        break missingId;
      }

      // This view is checked even though it is not kept, so a layout without this TextView still
      // fails to bind.
      id = R.id.parental_control_text;
      TextView parentalControlText = rootView.findViewById(id);
      if (parentalControlText == null) {
        break missingId;
      }

      FrameLayout rootView2 = (FrameLayout) rootView;

      return new ContentParentalControlBinding((FrameLayout) rootView, parentalControlItems,
          parentalControlText, rootView2);
    }
    // Only reached through a break, so id names the first of the two lookups that came back null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
