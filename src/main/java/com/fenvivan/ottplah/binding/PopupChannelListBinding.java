/*
 * Wraps the views of the channel-list popup layout in one object with a typed field per view, so
 * callers reach them without repeated lookups. inflate builds the view tree from the layout and
 * hands it to bind. bind finds each required view by ID, wraps the included progress view in its
 * own ProgressViewBinding, and passes them all to the private constructor. A missing view stops
 * binding with a NullPointerException that names the resource, so every field of a returned
 * binding is non-null.
 */
package com.fenvivan.ottplah.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.utils.CustomRecyclerView;

public final class PopupChannelListBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView channelList;

  @NonNull
  public final View popupBottomBackground;

  @NonNull
  public final FrameLayout popupChannelListContainer;

  @NonNull
  public final Toolbar popupChannelListToolbar;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final ImageButton groupLeftButton;

  @NonNull
  public final ImageButton groupRightButton;

  @NonNull
  public final ProgressViewBinding progressView;

  @NonNull
  public final ConstraintLayout listViewContainer;

  @NonNull
  public final FrameLayout loadingSpinnerBackground;

  @NonNull
  public final CustomRecyclerView sortChannelList;

  private PopupChannelListBinding(@NonNull LinearLayout rootView, @NonNull ListView channelList,
      @NonNull View popupBottomBackground, @NonNull FrameLayout popupChannelListContainer,
      @NonNull Toolbar popupChannelListToolbar, @NonNull TextView emptyView,
      @NonNull ImageButton groupLeftButton, @NonNull ImageButton groupRightButton,
      @NonNull ProgressViewBinding progressView, @NonNull ConstraintLayout listViewContainer,
      @NonNull ProgressBar loadingSpinner, @NonNull FrameLayout loadingSpinnerBackground,
      @NonNull CustomRecyclerView sortChannelList) {
    this.rootView = rootView;
    this.channelList = channelList;
    this.popupBottomBackground = popupBottomBackground;
    this.popupChannelListContainer = popupChannelListContainer;
    this.popupChannelListToolbar = popupChannelListToolbar;
    this.emptyView = emptyView;
    this.groupLeftButton = groupLeftButton;
    this.groupRightButton = groupRightButton;
    this.progressView = progressView;
    this.listViewContainer = listViewContainer;
    this.loadingSpinnerBackground = loadingSpinnerBackground;
    this.sortChannelList = sortChannelList;
  }

  /**
   * Returns the root that bind received, which is the whole popup layout, ready to be added to a
   * window or container.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the popup layout and binds it in one step; attachToParent decides whether the new
   * root is also added to parent.
   */
  @NonNull
  public static PopupChannelListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so parent only supplies the root's layout params; when
    // attachToParent is true the root is added afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.popup_channel_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up every view in the order below and builds the binding only if all of them are present.
   */
  @NonNull
  public static PopupChannelListBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup assigns id before calling findViewById, so breaking out of this block leaves id
    // holding the first view found absent; later lookups are skipped.
    missingId: {
      id = R.id.channel_list;
      ListView channelList = rootView.findViewById(id);
      if (channelList == null) {
        break missingId;
      }

      id = R.id.popup_bottom_background;
      View popupBottomBackground = rootView.findViewById(id);
      if (popupBottomBackground == null) {
        break missingId;
      }

      id = R.id.popup_channel_list_container;
      FrameLayout popupChannelListContainer = rootView.findViewById(id);
      if (popupChannelListContainer == null) {
        break missingId;
      }

      id = R.id.popup_channel_list_toolbar;
      Toolbar popupChannelListToolbar = rootView.findViewById(id);
      if (popupChannelListToolbar == null) {
        break missingId;
      }

      id = R.id.popup_empty_view;
      TextView emptyView = rootView.findViewById(id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.popup_group_left;
      ImageButton groupLeftButton = rootView.findViewById(id);
      if (groupLeftButton == null) {
        break missingId;
      }

      id = R.id.popup_group_right;
      ImageButton groupRightButton = rootView.findViewById(id);
      if (groupRightButton == null) {
        break missingId;
      }

      // The included progress layout is looked up as a plain View first and then wrapped in a
      // nested binding, so its own child views are reached through progressView.
      id = R.id.popup_list_progress_view;
      View progressView = rootView.findViewById(id);
      if (progressView == null) {
        break missingId;
      }
      ProgressViewBinding binding_progressView = ProgressViewBinding.bind(progressView);

      id = R.id.popup_list_view_container;
      ConstraintLayout listViewContainer = rootView.findViewById(id);
      if (listViewContainer == null) {
        break missingId;
      }

      id = R.id.popup_loading_spinner;
      ProgressBar loadingSpinner = rootView.findViewById(id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.popup_loading_spinner_bg;
      FrameLayout loadingSpinnerBackground = rootView.findViewById(id);
      if (loadingSpinnerBackground == null) {
        break missingId;
      }

      id = R.id.sort_channel_list;
      CustomRecyclerView sortChannelList = rootView.findViewById(id);
      if (sortChannelList == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // with a ClassCastException.
      return new PopupChannelListBinding((LinearLayout) rootView, channelList,
          popupBottomBackground, popupChannelListContainer, popupChannelListToolbar, emptyView,
          groupLeftButton, groupRightButton, binding_progressView, listViewContainer,
          loadingSpinner, loadingSpinnerBackground, sortChannelList);
    }
    // Reached only after a lookup returned null; the full resource name in the form
    // package:id/name makes the failing view easy to spot.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
