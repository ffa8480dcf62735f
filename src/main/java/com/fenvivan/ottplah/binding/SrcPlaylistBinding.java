/*
 * Creates or wraps the playlist-source settings screen. inflate builds the activity_src_playlist
 * layout and passes its root to bind, which finds each required view by id, wraps five included
 * sections through ProgressViewBinding, ListItemBinding and SwitchListItemBinding, and stores
 * everything in final fields. Each nested bind call runs as soon as its container is found, so a
 * child missing inside a section throws that section's own error before the later outer ids are
 * checked. The screen root must be a ConstraintLayout, and getRoot returns it.
 */
package com.fenvivan.ottplah.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenvivan.ottplah.R;

public final class SrcPlaylistBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Nested binding for the included progress view; its title is reached through
   * progressView.progressViewTitle.
   */
  @NonNull
  public final ProgressViewBinding progressView;

  /**
   * archiveDays, archiveType and updateFrequency are three separate ListItemBinding rows; each was
   * searched within its own subtree, so their shared child ids do not clash.
   */
  @NonNull
  public final ListItemBinding archiveDays;

  @NonNull
  public final ListItemBinding archiveType;

  @NonNull
  public final SwitchListItemBinding srcEnabled;

  @NonNull
  public final ListItemBinding updateFrequency;

  @NonNull
  public final EditText userAgent;

  @NonNull
  public final CheckBox userAgentCheckbox;

  @NonNull
  public final Button deleteButton;

  @NonNull
  public final TextView playlistFaq;

  @NonNull
  public final Button fileButton;

  @NonNull
  public final EditText playlistName;

  @NonNull
  public final TextView urlPlaylistNotFound;

  @NonNull
  public final EditText playlistSrc;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Parameters keep the layout id names, while the fields drop the prefixes. The order here must
   * match the argument order in bind, because several parameters share a type and a swap would
   * still compile.
   */
  private SrcPlaylistBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressViewBinding playlistProgressView,
      @NonNull ListItemBinding playlistSrcArchiveDays,
      @NonNull ListItemBinding playlistSrcArchiveType,
      @NonNull SwitchListItemBinding playlistSrcEnabled,
      @NonNull ListItemBinding playlistSrcUpdateFrequency,
      @NonNull EditText playlistSrcUserAgent, @NonNull CheckBox playlistSrcUserAgentCheckbox,
      @NonNull Button urlPlaylistDelete, @NonNull TextView urlPlaylistFaq,
      @NonNull Button urlPlaylistFile, @NonNull EditText urlPlaylistName,
      @NonNull TextView urlPlaylistNotFound, @NonNull EditText urlPlaylistSrc,
      @NonNull Toolbar urlPlaylistToolbar) {
    this.rootView = rootView;
    this.progressView = playlistProgressView;
    this.archiveDays = playlistSrcArchiveDays;
    this.archiveType = playlistSrcArchiveType;
    this.srcEnabled = playlistSrcEnabled;
    this.updateFrequency = playlistSrcUpdateFrequency;
    this.userAgent = playlistSrcUserAgent;
    this.userAgentCheckbox = playlistSrcUserAgentCheckbox;
    this.deleteButton = urlPlaylistDelete;
    this.playlistFaq = urlPlaylistFaq;
    this.fileButton = urlPlaylistFile;
    this.playlistName = urlPlaylistName;
    this.urlPlaylistNotFound = urlPlaylistNotFound;
    this.playlistSrc = urlPlaylistSrc;
    this.toolbar = urlPlaylistToolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Works like inflating with no parent: the root gets no parent-generated layout params and is
   * left unattached.
   */
  @NonNull
  public static SrcPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SrcPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. Passing parent still lets the inflater create layout
    // params from it, and any attachment is done by addView below, so attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_src_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so a layout missing a required view throws when the root is
    // already in parent.
    return bind(root);
  }

  @NonNull
  public static SrcPlaylistBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the id of the first missing one is reported.
    int id;
    missingId: {
      // Included layouts are looked up as a plain View; the nested bind then checks their contents
      // and their root type.
      id = R.id.playlist_progress_view;
      View playlistProgressView = rootView.findViewById(id);
      if (playlistProgressView == null) {
        break missingId;
      }
      // This runs before the next outer lookup, so a progress view lacking its title throws with
      // progress_view_title even if later ids are also absent.
      ProgressViewBinding binding_playlistProgressView = ProgressViewBinding.bind(playlistProgressView);

      id = R.id.playlist_src_archive_days;
      View playlistSrcArchiveDays = rootView.findViewById(id);
      if (playlistSrcArchiveDays == null) {
        break missingId;
      }
      ListItemBinding binding_playlistSrcArchiveDays = ListItemBinding.bind(playlistSrcArchiveDays);

      id = R.id.playlist_src_archive_type;
      View playlistSrcArchiveType = rootView.findViewById(id);
      if (playlistSrcArchiveType == null) {
        break missingId;
      }
      ListItemBinding binding_playlistSrcArchiveType = ListItemBinding.bind(playlistSrcArchiveType);

      // This row is a SwitchListItemBinding rather than a ListItemBinding, so its layout needs
      // list_switch_item and list_text_title instead of list_image, list_more, list_name and
      // list_progress.
      id = R.id.playlist_src_enabled;
      View playlistSrcEnabled = rootView.findViewById(id);
      if (playlistSrcEnabled == null) {
        break missingId;
      }
      SwitchListItemBinding binding_playlistSrcEnabled = SwitchListItemBinding.bind(playlistSrcEnabled);

      id = R.id.playlist_src_update_frequency;
      View playlistSrcUpdateFrequency = rootView.findViewById(id);
      if (playlistSrcUpdateFrequency == null) {
        break missingId;
      }
      ListItemBinding binding_playlistSrcUpdateFrequency = ListItemBinding.bind(playlistSrcUpdateFrequency);

      // From here on the views are plain widgets found directly, with no nested binding.
      id = R.id.playlist_src_user_agent;
      EditText playlistSrcUserAgent = rootView.findViewById(id);
      if (playlistSrcUserAgent == null) {
        break missingId;
      }

      id = R.id.playlist_src_user_agent_checkbox;
      CheckBox playlistSrcUserAgentCheckbox = rootView.findViewById(id);
      if (playlistSrcUserAgentCheckbox == null) {
        break missingId;
      }

      id = R.id.url_playlist_delete;
      Button urlPlaylistDelete = rootView.findViewById(id);
      if (urlPlaylistDelete == null) {
        break missingId;
      }

      id = R.id.url_playlist_faq;
      TextView urlPlaylistFaq = rootView.findViewById(id);
      if (urlPlaylistFaq == null) {
        break missingId;
      }

      id = R.id.url_playlist_file;
      Button urlPlaylistFile = rootView.findViewById(id);
      if (urlPlaylistFile == null) {
        break missingId;
      }

      id = R.id.url_playlist_name;
      EditText urlPlaylistName = rootView.findViewById(id);
      if (urlPlaylistName == null) {
        break missingId;
      }

      id = R.id.url_playlist_not_found;
      TextView urlPlaylistNotFound = rootView.findViewById(id);
      if (urlPlaylistNotFound == null) {
        break missingId;
      }

      id = R.id.url_playlist_src;
      EditText urlPlaylistSrc = rootView.findViewById(id);
      if (urlPlaylistSrc == null) {
        break missingId;
      }

      // Toolbar here is the androidx appcompat widget, so the layout must use that class for this
      // id, or the assignment throws ClassCastException.
      id = R.id.url_playlist_toolbar;
      Toolbar urlPlaylistToolbar = rootView.findViewById(id);
      if (urlPlaylistToolbar == null) {
        break missingId;
      }

      // The screen root is cast to ConstraintLayout only at the end, after every view and nested
      // binding above has succeeded.
      return new SrcPlaylistBinding((ConstraintLayout) rootView, binding_playlistProgressView,
          binding_playlistSrcArchiveDays, binding_playlistSrcArchiveType, binding_playlistSrcEnabled,
          binding_playlistSrcUpdateFrequency, playlistSrcUserAgent, playlistSrcUserAgentCheckbox,
          urlPlaylistDelete, urlPlaylistFaq, urlPlaylistFile, urlPlaylistName, urlPlaylistNotFound,
          urlPlaylistSrc, urlPlaylistToolbar);
    }
    // id is the outer id that failed; failures inside nested sections never get here, because
    // those bind calls throw on their own.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
