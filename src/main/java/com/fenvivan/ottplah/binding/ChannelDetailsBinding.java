/*
 * Wraps the channel details screen's inflated view tree in one object whose fields point at its
 * views and at bindings for its included sub-layouts. Callers either call inflate, which inflates
 * activity_channel_details and passes the result to bind, or call bind directly on a view tree
 * they already have. bind looks up each view by id, wraps each included sub-layout in its own
 * binding, and fails fast if a required view is missing. Only the toolbar, the focus include and
 * the ad banner may be absent. The object holds references only, so its fields stay valid only
 * while that view tree is in use.
 */
package com.fenvivan.ottplah.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.tabs.TabLayout;
import com.fenvivan.ottplah.DeactivatableViewPager;
import com.fenvivan.ottplah.R;

/**
 * Instances are immutable holders: every field is final and is set once by the private constructor
 * that bind calls.
 */
public final class ChannelDetailsBinding {
  /**
   * The root that bind received, cast to ConstraintLayout; callers reach it only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View channelDetailsLayout;

  /**
   * Null when the layout has no channel_details_toolbar, because bind looks it up without a null
   * check.
   */
  @Nullable
  public final Toolbar toolbar;

  @NonNull
  public final DeactivatableViewPager viewPager;

  @NonNull
  public final PlayerControlView controlsView;

  @NonNull
  public final FrameLayout channelTabsFrame;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final FrameLayout controlsFrame;

  @NonNull
  public final FrameLayout videoFrame;

  @NonNull
  public final FrameLayout viewPagerFrame;

  /**
   * Holds a CurrentTimeBinding built on the video_clock sub-view, so that include's children are
   * reached through it rather than as fields here.
   */
  @NonNull
  public final CurrentTimeBinding videoClock;

  /**
   * Null when video_focus is absent; bind only creates a FocusBinding for a view it found.
   */
  @Nullable
  public final FocusBinding videoFocus;

  @NonNull
  public final ContentParentalControlBinding videoParentalControl;

  @NonNull
  public final PlayButtonBinding videoPlayButton;

  @NonNull
  public final ReloadViewBinding videoReload;

  @NonNull
  public final SeekMinutesBinding videoSeekMinutes;

  @NonNull
  public final SourceViewBinding videoSourceError;

  @NonNull
  public final PlayerView videoView;

  @NonNull
  public final BrightnessVolumeBinding videoVolumeBrightness;

  /**
   * Null when channels_ad_banner is absent, because bind does not require it.
   */
  @Nullable
  public final RelativeLayout adBanner;

  /**
   * Private, so bind is the only way to create an instance, and it calls this only after every
   * required view has been found. Parameters come in a different order from the fields (adBanner
   * is fifth), so a new view must be added in matching positions here and in bind's call.
   */
  private ChannelDetailsBinding(@NonNull ConstraintLayout rootView, @NonNull View detailsLayout,
      @Nullable Toolbar detailsToolbar, @NonNull TabLayout tabs, @Nullable RelativeLayout adBanner,
      @NonNull DeactivatableViewPager viewPager, @NonNull PlayerControlView controlsView,
      @NonNull FrameLayout channelTabsFrame, @NonNull FrameLayout controlsFrame,
      @NonNull FrameLayout videoFrame, @NonNull FrameLayout viewPagerFrame,
      @NonNull CurrentTimeBinding videoClock, @Nullable FocusBinding videoFocus,
      @NonNull ContentParentalControlBinding videoParentalControl, @NonNull PlayButtonBinding videoPlayButton,
      @NonNull ReloadViewBinding videoReload, @NonNull SeekMinutesBinding videoSeekMinutes,
      @NonNull SourceViewBinding videoSourceError, @NonNull PlayerView videoView,
      @NonNull BrightnessVolumeBinding videoVolumeBrightness) {
    this.rootView = rootView;
    this.channelDetailsLayout = detailsLayout;
    this.toolbar = detailsToolbar;
    this.viewPager = viewPager;
    this.controlsView = controlsView;
    this.channelTabsFrame = channelTabsFrame;
    this.tabs = tabs;
    this.controlsFrame = controlsFrame;
    this.videoFrame = videoFrame;
    this.viewPagerFrame = viewPagerFrame;
    this.videoClock = videoClock;
    this.videoFocus = videoFocus;
    this.videoParentalControl = videoParentalControl;
    this.videoPlayButton = videoPlayButton;
    this.videoReload = videoReload;
    this.videoSeekMinutes = videoSeekMinutes;
    this.videoSourceError = videoSourceError;
    this.videoView = videoView;
    this.videoVolumeBrightness = videoVolumeBrightness;
    this.adBanner = adBanner;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent; the result is never attached anywhere.
   */
  @NonNull
  public static ChannelDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the inflater build layout params from
    // parent, and the addView call below does the attaching; parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_channel_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Finds the views by id under rootView in a fixed order, binding each include after its presence
   * check, then builds the holder; throws NullPointerException if a required view is missing.
   */
  @NonNull
  public static ChannelDetailsBinding bind(@NonNull View rootView) {
    int id;
    // Any required lookup that returns null breaks out of this labelled block and skips the
    // constructor. id still holds the id that failed, so the exception names the first missing
    // view in lookup order.
    missingId: {
      id = R.id.channel_details_layout;
      View detailsLayout = rootView.findViewById(id);
      if (detailsLayout == null) {
        break missingId;
      }

      id = R.id.channel_details_toolbar;
      // Not checked for null: the toolbar is optional and may be stored as null.
      Toolbar detailsToolbar = rootView.findViewById(id);

      id = R.id.channel_tabs;
      TabLayout tabs = rootView.findViewById(id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.channels_ad_banner;
      // Not checked for null: the ad banner is optional.
      RelativeLayout adBanner = rootView.findViewById(id);

      id = R.id.channels_view_pager;
      DeactivatableViewPager viewPager = rootView.findViewById(id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.controls_view;
      PlayerControlView controlsView = rootView.findViewById(id);
      if (controlsView == null) {
        break missingId;
      }

      id = R.id.frame_channel_tabs_view;
      FrameLayout channelTabsFrame = rootView.findViewById(id);
      if (channelTabsFrame == null) {
        break missingId;
      }

      id = R.id.frame_controls_view;
      FrameLayout controlsFrame = rootView.findViewById(id);
      if (controlsFrame == null) {
        break missingId;
      }

      id = R.id.frame_video_view;
      FrameLayout videoFrame = rootView.findViewById(id);
      if (videoFrame == null) {
        break missingId;
      }

      id = R.id.frame_view_pager_view;
      FrameLayout viewPagerFrame = rootView.findViewById(id);
      if (viewPagerFrame == null) {
        break missingId;
      }

      id = R.id.video_clock;
      View videoClock = rootView.findViewById(id);
      if (videoClock == null) {
        break missingId;
      }
      // A sub-binding is created only after its include root has been found, so
      // CurrentTimeBinding.bind never receives null.
      CurrentTimeBinding binding_videoClock = CurrentTimeBinding.bind(videoClock);

      id = R.id.video_focus;
      View videoFocus = rootView.findViewById(id);
      // An optional include is bound only when it is present; otherwise its field stays null.
      FocusBinding binding_videoFocus = videoFocus == null ? null : FocusBinding.bind(videoFocus);

      id = R.id.video_parental_control;
      View videoParentalControl = rootView.findViewById(id);
      if (videoParentalControl == null) {
        break missingId;
      }
      ContentParentalControlBinding binding_videoParentalControl = ContentParentalControlBinding.bind(videoParentalControl);

      id = R.id.video_play_button;
      View videoPlayButton = rootView.findViewById(id);
      if (videoPlayButton == null) {
        break missingId;
      }
      PlayButtonBinding binding_videoPlayButton = PlayButtonBinding.bind(videoPlayButton);

      id = R.id.video_reload;
      View videoReload = rootView.findViewById(id);
      if (videoReload == null) {
        break missingId;
      }
      ReloadViewBinding binding_videoReload = ReloadViewBinding.bind(videoReload);

      id = R.id.video_seek_minutes;
      View videoSeekMinutes = rootView.findViewById(id);
      if (videoSeekMinutes == null) {
        break missingId;
      }
      SeekMinutesBinding binding_videoSeekMinutes = SeekMinutesBinding.bind(videoSeekMinutes);

      id = R.id.video_source_error;
      View videoSourceError = rootView.findViewById(id);
      if (videoSourceError == null) {
        break missingId;
      }
      SourceViewBinding binding_videoSourceError = SourceViewBinding.bind(videoSourceError);

      id = R.id.video_view;
      PlayerView videoView = rootView.findViewById(id);
      if (videoView == null) {
        break missingId;
      }

      id = R.id.video_volume_brightness;
      View videoVolumeBrightness = rootView.findViewById(id);
      if (videoVolumeBrightness == null) {
        break missingId;
      }
      BrightnessVolumeBinding binding_videoVolumeBrightness = BrightnessVolumeBinding.bind(videoVolumeBrightness);

      // Assumes the root is a ConstraintLayout; a different root type makes this cast throw
      // ClassCastException.
      return new ChannelDetailsBinding((ConstraintLayout) rootView, detailsLayout, detailsToolbar,
          tabs, adBanner, viewPager, controlsView, channelTabsFrame, controlsFrame, videoFrame,
          viewPagerFrame, binding_videoClock, binding_videoFocus, binding_videoParentalControl,
          binding_videoPlayButton, binding_videoReload, binding_videoSeekMinutes,
          binding_videoSourceError, videoView, binding_videoVolumeBrightness);
    }
    // Turns the numeric id into its full resource name, for example with video_view missing, id
    // equals R.id.video_view and the message names that entry instead of printing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
