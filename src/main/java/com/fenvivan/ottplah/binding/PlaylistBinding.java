/*
 * Gives typed access to the views of the fragment_playlist layout: an empty-state text, a
 * RecyclerView of playlists and a loading spinner. inflate builds the layout and passes its root
 * to bind. bind resolves the three views by ID and throws if any is absent. The private
 * constructor sets final fields once.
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

public final class PlaylistBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final ProgressBar loadingSpinner;

  @NonNull
  public final RecyclerView playlistList;

  private PlaylistBinding(@NonNull ConstraintLayout rootView, @NonNull TextView emptyView,
      @NonNull RecyclerView playlistList, @NonNull ProgressBar loadingSpinner) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.playlistList = playlistList;
    this.loadingSpinner = loadingSpinner;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the inflated root, not the parent. When attachToParent is true,
    // parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.fragment_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaylistBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so a break leaves it naming the first missing view for the
    // exception after this block.
    missingId: {
      id = R.id.playlist_empty_view;
      TextView emptyView = rootView.findViewById(id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.playlist_list;
      RecyclerView playlistList = rootView.findViewById(id);
      if (playlistList == null) {
        break missingId;
      }

      id = R.id.playlist_loading_spinner;
      ProgressBar loadingSpinner = rootView.findViewById(id);
      if (loadingSpinner == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or the cast throws ClassCastException. The arguments
      // follow the constructor order, with the list before the spinner.
      return new PlaylistBinding((ConstraintLayout) rootView, emptyView, playlistList,
          loadingSpinner);
    }
    // Worked case: if playlist_loading_spinner is absent, id holds R.id.playlist_loading_spinner
    // and the message ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
