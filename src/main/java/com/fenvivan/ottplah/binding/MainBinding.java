/*
 * Wraps the main screen's inflated view tree, including the group fragment container, the ad
 * banner and the playlist drop-down popup views. inflate inflates activity_main and passes it to
 * bind. bind requires every looked-up view, builds a ProgressViewBinding for the progress include,
 * and returns a holder of final references. A missing view makes bind throw, naming the view that
 * was not found.
 */
package com.fenvivan.ottplah.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.playlists.CustomDropDownButtonView;

public final class MainBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout groupAdBanner;

  @NonNull
  public final FragmentContainerView groupFragment;

  @NonNull
  public final ProgressViewBinding progressView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The playlist_dim_background view, looked up as a plain View because bind needs no
   * type-specific calls on it.
   */
  @NonNull
  public final View dimBackground;

  /**
   * Custom drop-down button type from the playlists package, found by id like the framework views.
   */
  @NonNull
  public final CustomDropDownButtonView playlistPopupButton;

  /**
   * Container, empty view and list for the playlist drop-down; all three are required, so none of
   * these fields is ever null.
   */
  @NonNull
  public final LinearLayout popupDropDownContainer;

  @NonNull
  public final FrameLayout popupEmptyView;

  @NonNull
  public final RecyclerView popupList;

  /**
   * Private, so bind is the only caller, reached only after every lookup has succeeded.
   */
  private MainBinding(@NonNull ConstraintLayout rootView, @NonNull RelativeLayout groupAdBanner,
      @NonNull FragmentContainerView groupFragment, @NonNull ImageView logo,
      @NonNull ProgressViewBinding progressView, @NonNull Toolbar toolbar,
      @NonNull View dimBackground, @NonNull CustomDropDownButtonView playlistPopupButton,
      @NonNull LinearLayout popupDropDownContainer, @NonNull FrameLayout popupEmptyView,
      @NonNull RecyclerView popupList) {
    this.rootView = rootView;
    this.groupAdBanner = groupAdBanner;
    this.groupFragment = groupFragment;
    this.progressView = progressView;
    this.toolbar = toolbar;
    this.dimBackground = dimBackground;
    this.playlistPopupButton = playlistPopupButton;
    this.popupDropDownContainer = popupDropDownContainer;
    this.popupEmptyView = popupEmptyView;
    this.popupList = popupList;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToParent false and then adding manually lets parent provide layout
    // params, while attaching stays under this method's control; parent must be non-null when
    // attaching.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    int id;
    // Each null lookup breaks out of this block with id still holding the failing id. For example,
    // a missing popup_drop_down_list stops here after nine earlier views were found, and the
    // exception names popup_drop_down_list.
    missingId: {
      id = R.id.group_ad_banner;
      RelativeLayout groupAdBanner = rootView.findViewById(id);
      if (groupAdBanner == null) {
        break missingId;
      }

      id = R.id.group_fragment;
      FragmentContainerView groupFragment = rootView.findViewById(id);
      if (groupFragment == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = rootView.findViewById(id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.main_progress_view;
      View progressView = rootView.findViewById(id);
      if (progressView == null) {
        break missingId;
      }
      // Wrapped only after main_progress_view is found, so ProgressViewBinding.bind never gets
      // null.
      ProgressViewBinding binding_progressView = ProgressViewBinding.bind(progressView);

      id = R.id.main_toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.playlist_dim_background;
      View dimBackground = rootView.findViewById(id);
      if (dimBackground == null) {
        break missingId;
      }

      id = R.id.playlist_popup_button;
      CustomDropDownButtonView playlistPopupButton = rootView.findViewById(id);
      if (playlistPopupButton == null) {
        break missingId;
      }

      id = R.id.popup_drop_down_container;
      LinearLayout popupDropDownContainer = rootView.findViewById(id);
      if (popupDropDownContainer == null) {
        break missingId;
      }

      id = R.id.popup_drop_down_empty_view;
      FrameLayout popupEmptyView = rootView.findViewById(id);
      if (popupEmptyView == null) {
        break missingId;
      }

      id = R.id.popup_drop_down_list;
      RecyclerView popupList = rootView.findViewById(id);
      if (popupList == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new MainBinding((ConstraintLayout) rootView, groupAdBanner, groupFragment, logo,
          binding_progressView, toolbar, dimBackground, playlistPopupButton, popupDropDownContainer,
          popupEmptyView, popupList);
    }
    // Resolves the failing id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
