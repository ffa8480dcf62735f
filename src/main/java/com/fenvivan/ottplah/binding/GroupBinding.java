/*
 * Gives typed access to the views of the fragment_group layout: an empty-state text, a grid and a
 * list of groups, spinner frames, an empty-playlist frame and a create button. inflate builds the
 * layout and passes its root to bind. bind looks up seven views by ID, all required, and throws on
 * the first that is absent. The private constructor sets the final fields once, and getRoot
 * returns the ConstraintLayout the views were found under.
 */
package com.fenvivan.ottplah.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenvivan.ottplah.R;

public final class GroupBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button createPlaylistButton;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final GridView groupsGrid;

  @NonNull
  public final ListView groupsList;

  /**
   * loadingSpinnerBackground is the groups_loading_spinner_bg frame; the groups_loading_spinner
   * ProgressBar has no field in this binding.
   */
  @NonNull
  public final FrameLayout loadingSpinnerBackground;

  @NonNull
  public final FrameLayout playlistEmptyLayout;

  /**
   * The parameter order is emptyView, grid, list, spinner, spinner background, empty-playlist
   * frame, then button, and bind passes arguments in exactly that order.
   */
  private GroupBinding(@NonNull ConstraintLayout rootView, @NonNull TextView emptyView,
      @NonNull GridView groupsGrid, @NonNull ListView groupsList,
      @NonNull ProgressBar loadingSpinner, @NonNull FrameLayout loadingSpinnerBackground,
      @NonNull FrameLayout playlistEmptyLayout, @NonNull Button createPlaylistButton) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.groupsGrid = groupsGrid;
    this.groupsList = groupsList;
    this.loadingSpinnerBackground = loadingSpinnerBackground;
    this.playlistEmptyLayout = playlistEmptyLayout;
    this.createPlaylistButton = createPlaylistButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the inflated root itself. When attachToParent
    // is true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GroupBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so breaking out of this labelled block leaves id
    // naming the first missing view; success returns from inside the block.
    missingId: {
      id = R.id.groups_empty_view;
      TextView emptyView = rootView.findViewById(id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.groups_grid;
      GridView groupsGrid = rootView.findViewById(id);
      if (groupsGrid == null) {
        break missingId;
      }

      id = R.id.groups_list;
      ListView groupsList = rootView.findViewById(id);
      if (groupsList == null) {
        break missingId;
      }

      // groups_loading_spinner must exist for bind to succeed, even though no field exposes it.
      id = R.id.groups_loading_spinner;
      ProgressBar loadingSpinner = rootView.findViewById(id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.groups_loading_spinner_bg;
      FrameLayout loadingSpinnerBackground = rootView.findViewById(id);
      if (loadingSpinnerBackground == null) {
        break missingId;
      }

      id = R.id.groups_playlist_empty;
      FrameLayout playlistEmptyLayout = rootView.findViewById(id);
      if (playlistEmptyLayout == null) {
        break missingId;
      }

      id = R.id.playlist_create;
      Button createPlaylistButton = rootView.findViewById(id);
      if (createPlaylistButton == null) {
        break missingId;
      }

      // The root is cast, so it must be a ConstraintLayout or ClassCastException is thrown.
      return new GroupBinding((ConstraintLayout) rootView, emptyView, groupsGrid, groupsList,
          loadingSpinner, loadingSpinnerBackground, playlistEmptyLayout, createPlaylistButton);
    }
    // Worked case: if groups_playlist_empty is absent, the five lookups before it succeed, id
    // holds R.id.groups_playlist_empty, and the message ends with that ID's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
