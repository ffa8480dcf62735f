/*
 * Gives typed access to the views of the fragment_epg layout: an empty-state text, a RecyclerView
 * and a loading spinner. inflate builds the layout and passes its root to bind. bind looks up the
 * three views by ID, and each is required. The private constructor sets final fields once.
 */
package com.fenvivan.ottplah.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.ottplah.R;

/**
 * Binds the views of fragment_epg.
 */
public final class FragmentEpgBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final ProgressBar loadingSpinner;

  @NonNull
  public final RecyclerView sourceList;

  /**
   * The parameters take sourceList before loadingSpinner, which differs from the field order, and
   * bind passes them in this order.
   */
  private FragmentEpgBinding(@NonNull ConstraintLayout rootView, @NonNull TextView emptyView,
      @NonNull RecyclerView sourceList, @NonNull ProgressBar loadingSpinner) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.sourceList = sourceList;
    this.loadingSpinner = loadingSpinner;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEpgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the inflated root, not the parent. When
    // attachToParent is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.fragment_epg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEpgBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so a break leaves it naming the first missing view for the
    // exception after the block.
    missingId: {
      id = R.id.epg_source_empty_view;
      TextView emptyView = rootView.findViewById(id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.epg_source_list;
      RecyclerView sourceList = rootView.findViewById(id);
      if (sourceList == null) {
        break missingId;
      }

      id = R.id.epg_source_loading_spinner;
      ProgressBar loadingSpinner = rootView.findViewById(id);
      if (loadingSpinner == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or the cast throws ClassCastException.
      return new FragmentEpgBinding((ConstraintLayout) rootView, emptyView, sourceList,
          loadingSpinner);
    }
    // Worked case: if epg_source_list is absent, id holds R.id.epg_source_list and the message
    // ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
