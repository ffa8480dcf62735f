/*
 * Wraps the channel list screen's inflated view tree: the inflate overloads inflate
 * activity_channel_list and pass the result to bind, and bind looks up every view by id and
 * returns a holder of final references. Every view in this binding is required, so a missing one
 * makes bind throw rather than return a partly filled object. The progress view include is exposed
 * as its own ProgressViewBinding.
 */
package com.fenvivan.ottplah.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.utils.CustomRecyclerView;

public final class ChannelListBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final GridView channelGrid;

  @NonNull
  public final ListView channelList;

  @NonNull
  public final FrameLayout listContainer;

  @NonNull
  public final ProgressViewBinding progressView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final FrameLayout spinnerBackground;

  @NonNull
  public final CustomRecyclerView sortList;

  /**
   * Private, so instances come only from bind, after all lookups have succeeded.
   */
  private ChannelListBinding(@NonNull ConstraintLayout rootView, @NonNull GridView channelGrid,
      @NonNull ListView channelList, @NonNull FrameLayout listContainer,
      @NonNull ProgressViewBinding progressView, @NonNull Toolbar toolbar,
      @NonNull TextView emptyView, @NonNull ProgressBar spinner,
      @NonNull FrameLayout spinnerBackground, @NonNull CustomRecyclerView sortList) {
    this.rootView = rootView;
    this.channelGrid = channelGrid;
    this.channelList = channelList;
    this.listContainer = listContainer;
    this.progressView = progressView;
    this.toolbar = toolbar;
    this.emptyView = emptyView;
    this.spinnerBackground = spinnerBackground;
    this.sortList = sortList;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params without attaching; attaching happens below only when asked,
    // and then parent must be non-null.
    View root = inflater.inflate(R.layout.activity_channel_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelListBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of this block with id still set to the failed id, so the exception
    // below reports exactly that view. For example, if channel_list is missing, the grid that was
    // already found is discarded and the message names channel_list.
    missingId: {
      id = R.id.channel_grid;
      GridView channelGrid = rootView.findViewById(id);
      if (channelGrid == null) {
        break missingId;
      }

      id = R.id.channel_list;
      ListView channelList = rootView.findViewById(id);
      if (channelList == null) {
        break missingId;
      }

      id = R.id.channel_list_container;
      FrameLayout listContainer = rootView.findViewById(id);
      if (listContainer == null) {
        break missingId;
      }

      id = R.id.channel_list_progress_view;
      View progressView = rootView.findViewById(id);
      if (progressView == null) {
        break missingId;
      }
      // Bound only after the include root has been found, so ProgressViewBinding.bind never gets
      // null.
      ProgressViewBinding binding_progressView = ProgressViewBinding.bind(progressView);

      id = R.id.channel_list_toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.channels_empty_view;
      TextView emptyView = rootView.findViewById(id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.channels_loading_spinner;
      ProgressBar spinner = rootView.findViewById(id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.channels_loading_spinner_bg;
      FrameLayout spinnerBackground = rootView.findViewById(id);
      if (spinnerBackground == null) {
        break missingId;
      }

      id = R.id.sort_channel_list;
      CustomRecyclerView sortList = rootView.findViewById(id);
      if (sortList == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ChannelListBinding((ConstraintLayout) rootView, channelGrid, channelList,
          listContainer, binding_progressView, toolbar, emptyView, spinner, spinnerBackground,
          sortList);
    }
    // Resolves the numeric id to its resource name so the message shows the missing view's name
    // rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
