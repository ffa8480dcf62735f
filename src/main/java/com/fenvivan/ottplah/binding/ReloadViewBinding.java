/*
 * Binds an inflated reload prompt. bind looks up a LinearLayout, an ImageButton and a TextView by
 * id, in that order, beneath the root and stops at the first one that is absent; otherwise it
 * builds the binding with the root cast to FrameLayout. The three children are exposed as
 * reloadLayout, reloadButton and reloadText, renamed from their ids, and the root appears in both
 * rootView and rootView2.
 */
package com.fenvivan.ottplah.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvivan.ottplah.R;

public final class ReloadViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout reloadLayout;

  @NonNull
  public final ImageButton reloadButton;

  @NonNull
  public final TextView reloadText;

  @NonNull
  public final FrameLayout rootView2;

  /**
   * Parameter names follow the layout ids, while the fields use shorter names; every parameter is
   * stored.
   */
  private ReloadViewBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout reloadViewItems, @NonNull ImageButton sourceReloadButton,
      @NonNull TextView sourceReloadText, @NonNull FrameLayout rootView2) {
    this.rootView = rootView;
    this.reloadLayout = reloadViewItems;
    this.reloadButton = sourceReloadButton;
    this.reloadText = sourceReloadText;
    this.rootView2 = rootView2;
  }

  @NonNull
  public static ReloadViewBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the id of the first missing one is reported.
    int id;
    missingId: {
      id = R.id.reload_view_items;
      LinearLayout reloadViewItems = rootView.findViewById(id);
      if (reloadViewItems == null) {
        break missingId;
      }

      // The button is found from the root, not from reloadViewItems, so it need not sit inside
      // that layout.
      id = R.id.source_reload_button;
      ImageButton sourceReloadButton = rootView.findViewById(id);
      if (sourceReloadButton == null) {
        break missingId;
      }

      id = R.id.source_reload_text;
      TextView sourceReloadText = rootView.findViewById(id);
      if (sourceReloadText == null) {
        break missingId;
      }

      FrameLayout rootView2 = (FrameLayout) rootView;

      return new ReloadViewBinding((FrameLayout) rootView, reloadViewItems, sourceReloadButton,
          sourceReloadText, rootView2);
    }
    // id still holds the value assigned just before the failed lookup, for example
    // source_reload_text when only the text is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
