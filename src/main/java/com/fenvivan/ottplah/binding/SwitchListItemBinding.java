/*
 * Binds one settings row that holds a switch. Under a root that must be a ConstraintLayout, it
 * finds a FrameLayout background, a SwitchMaterial and a title TextView, in that order, and stores
 * all three with the root. SrcPlaylistBinding uses it for the enabled row, and because the lookup
 * starts at the row root, the list_background it finds is the row's own, not the one in a
 * neighbouring ListItemBinding row.
 */
package com.fenvivan.ottplah.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.fenvivan.ottplah.R;

/**
 * Binding for a row with a switch; the root is checked by cast and kept.
 */
public final class SwitchListItemBinding {
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final FrameLayout listBackground;

  @NonNull
  public final SwitchMaterial switchView;

  @NonNull
  public final TextView listTextTitle;

  /**
   * Every argument is stored; list_switch_item becomes switchView, and the other names are kept.
   */
  private SwitchListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout listBackground, @NonNull SwitchMaterial listSwitchItem,
      @NonNull TextView listTextTitle) {
    this.rootLayout = rootView;
    this.listBackground = listBackground;
    this.switchView = listSwitchItem;
    this.listTextTitle = listTextTitle;
  }

  @NonNull
  public static SwitchListItemBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the id of the first missing one is reported.
    int id;
    missingId: {
      id = R.id.list_background;
      FrameLayout listBackground = rootView.findViewById(id);
      if (listBackground == null) {
        break missingId;
      }

      // The view with this id must be a SwitchMaterial or a subclass; otherwise the assignment
      // throws ClassCastException rather than reporting the view as missing.
      id = R.id.list_switch_item;
      SwitchMaterial listSwitchItem = rootView.findViewById(id);
      if (listSwitchItem == null) {
        break missingId;
      }

      id = R.id.list_text_title;
      TextView listTextTitle = rootView.findViewById(id);
      if (listTextTitle == null) {
        break missingId;
      }

      return new SwitchListItemBinding((ConstraintLayout) rootView, listBackground, listSwitchItem,
          listTextTitle);
    }
    // Reports the first absent id in the order list_background, list_switch_item, list_text_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
