/*
 * Binds one list row whose root must be a ConstraintLayout. Five children are looked up by id in a
 * fixed order, and the first absent one aborts with an exception naming it. The row's background,
 * the list_more text as valueView and the list_name text as titleView are kept as fields.
 * SrcPlaylistBinding calls bind for several rows of one screen; each call searches only under the
 * row it is given, so the rows can reuse the same child ids.
 */
package com.fenvivan.ottplah.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenvivan.ottplah.R;

/**
 * Binding for one list row; the root, background, trailing text and name are kept as fields.
 */
public final class ListItemBinding {
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final FrameLayout listBackground;

  @NonNull
  public final TextView valueView;

  @NonNull
  public final TextView titleView;

  /**
   * listImage and listProgress are required by bind but not stored.
   */
  private ListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout listBackground, @NonNull ImageView listImage, @NonNull TextView listMore,
      @NonNull TextView listName, @NonNull ProgressBar listProgress) {
    // The root is the same view passed to bind, cast there to ConstraintLayout.
    this.rootLayout = rootView;
    this.listBackground = listBackground;
    this.valueView = listMore;
    this.titleView = listName;
  }

  @NonNull
  public static ListItemBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the id of the first missing one is reported.
    int id;
    missingId: {
      id = R.id.list_background;
      FrameLayout listBackground = rootView.findViewById(id);
      if (listBackground == null) {
        break missingId;
      }

      id = R.id.list_image;
      ImageView listImage = rootView.findViewById(id);
      if (listImage == null) {
        break missingId;
      }

      // In the constructor, list_more becomes valueView and list_name becomes titleView, so the
      // field names and ids differ.
      id = R.id.list_more;
      TextView listMore = rootView.findViewById(id);
      if (listMore == null) {
        break missingId;
      }

      id = R.id.list_name;
      TextView listName = rootView.findViewById(id);
      if (listName == null) {
        break missingId;
      }

      // This is the last lookup; a row missing only the progress bar still fails, even though the
      // binding does not keep it.
      id = R.id.list_progress;
      ProgressBar listProgress = rootView.findViewById(id);
      if (listProgress == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here, and only after all
      // five children were found.
      return new ListItemBinding((ConstraintLayout) rootView, listBackground, listImage, listMore,
          listName, listProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
