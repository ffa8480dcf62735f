/*
 * Collects the views of a channel playback control layout into typed fields. bind is the only way
 * to build an instance: it searches thirty-five IDs in a fixed order under the given root.
 * Thirty-three of them must exist, and the first one missing raises an exception naming its ID.
 * The two that may be absent become nullable fields. Many fields carry names unlike their layout
 * IDs, and the constructor is where each ID-named parameter is mapped to its field.
 */
package com.fenvivan.ottplah.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenvivan.ottplah.R;

public final class ChannelPlayerBinding {
  /**
   * resizeButton holds the controls_aspect_ratio view.
   */
  @NonNull
  public final ImageButton resizeButton;

  @NonNull
  public final ImageButton audioButton;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final ImageView channelLogo;

  /**
   * channelHeader holds the controls_channel_list button, not a text header.
   */
  @NonNull
  public final ImageButton channelHeader;

  @NonNull
  public final TextView channelName;

  /**
   * channelLetter holds the channel_text view, which is separate from channelName.
   */
  @NonNull
  public final TextView channelLetter;

  @NonNull
  public final TextView endTime;

  /**
   * timeText holds channel_time_left; startTime and endTime hold channel_time_start and
   * channel_time_end.
   */
  @NonNull
  public final TextView timeText;

  @NonNull
  public final TextView startTime;

  /**
   * seekBar holds channel_progress_current. bind also requires its channel_progress container to
   * be present.
   */
  @NonNull
  public final SeekBar seekBar;

  /**
   * channelMenuButton holds the controls_epg button.
   */
  @NonNull
  public final ImageButton channelMenuButton;

  @NonNull
  public final ImageButton favouriteButton;

  /**
   * firstGroupFrame and secondGroupFrame hold frame_first_group_controls_fullscreen and
   * frame_second_group_controls_fullscreen.
   */
  @NonNull
  public final FrameLayout firstGroupFrame;

  @NonNull
  public final ImageButton fullscreenButton;

  /**
   * detailsButton holds the controls_info button.
   */
  @NonNull
  public final ImageButton detailsButton;

  /**
   * playPauseButton holds the LinearLayout found under left_buttons_group. Calls that need Button
   * methods will not compile against this type.
   */
  @NonNull
  public final LinearLayout playPauseButton;

  @NonNull
  public final ImageButton moreButton;

  /**
   * lessButton holds the controls_open_first_group button.
   */
  @NonNull
  public final ImageButton lessButton;

  @NonNull
  public final ImageButton parentalButton;

  /**
   * This is null when the bound layout has no controls_parental_control_fullscreen view, so
   * callers must check it before use.
   */
  @Nullable
  public final ImageButton parentalFullscreenButton;

  @NonNull
  public final ConstraintLayout playbackLayout;

  @NonNull
  public final FrameLayout secondGroupFrame;

  @NonNull
  public final ImageButton subtitlesButton;

  /**
   * firstButtonsGroup and secondButtonsGroup hold right_buttons_group_first and
   * right_buttons_group_second.
   */
  @NonNull
  public final LinearLayout firstButtonsGroup;

  @NonNull
  public final LinearLayout secondButtonsGroup;

  /**
   * programTitle, nextProgramTitle and nextProgramLabel hold translation_name,
   * translation_name_next and translation_prefix_next, in that order.
   */
  @NonNull
  public final TextView programTitle;

  @NonNull
  public final TextView nextProgramTitle;

  @NonNull
  public final TextView nextProgramLabel;

  @NonNull
  public final ImageButton videoStreamButton;

  /**
   * This is null when controls_view_rotate is absent from the layout.
   */
  @Nullable
  public final ImageButton orientationButton;

  /**
   * controlsLayout holds controls_view_background. It is typed only as View, so the lookup accepts
   * any view type under that ID.
   */
  @NonNull
  public final View controlsLayout;

  /**
   * The parameters are named after layout IDs and assigned to fields with other names. The
   * argument order must match the bind call exactly. Most neighbouring parameters share a type
   * such as ImageButton or TextView, so a swap would still compile and quietly attach the wrong
   * view to a field.
   */
  private ChannelPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton aspectRatioButton, @NonNull ImageButton audioStreamButton,
      @NonNull ImageButton backToChannelsButton, @NonNull ImageView channelImage,
      @NonNull ImageButton channelListButton, @NonNull TextView channelName,
      @NonNull TextView channelText, @NonNull TextView channelTimeEnd,
      @NonNull TextView channelTimeLeft, @NonNull TextView channelTimeStart,
      @NonNull RelativeLayout channelProgress, @NonNull SeekBar progressSeekBar,
      @NonNull ImageButton epgButton, @NonNull ImageButton favouriteButton,
      @NonNull FrameLayout firstGroupFrame, @NonNull ImageButton fullscreenButton,
      @NonNull ImageButton infoButton, @NonNull LinearLayout leftButtonsGroup,
      @NonNull ImageButton moreButton, @NonNull ImageButton openFirstGroupButton,
      @NonNull ImageButton parentalControlButton,
      @Nullable ImageButton parentalControlFullscreenButton,
      @NonNull ConstraintLayout playbackLayout, @NonNull ImageButton pauseButton,
      @NonNull ImageButton playButton, @NonNull FrameLayout secondGroupFrame,
      @NonNull ImageButton subtitlesButton, @NonNull LinearLayout rightButtonsFirstGroup,
      @NonNull LinearLayout rightButtonsSecondGroup, @NonNull TextView translationName,
      @NonNull TextView translationNameNext, @NonNull TextView translationPrefixNext,
      @NonNull ImageButton videoStreamButton, @Nullable ImageButton viewRotateButton,
      @NonNull View viewBackground) {
    this.resizeButton = aspectRatioButton;
    this.audioButton = audioStreamButton;
    this.backButton = backToChannelsButton;
    this.channelLogo = channelImage;
    this.channelHeader = channelListButton;
    this.channelName = channelName;
    this.channelLetter = channelText;
    this.endTime = channelTimeEnd;
    this.timeText = channelTimeLeft;
    this.startTime = channelTimeStart;
    this.seekBar = progressSeekBar;
    this.channelMenuButton = epgButton;
    this.favouriteButton = favouriteButton;
    this.firstGroupFrame = firstGroupFrame;
    this.fullscreenButton = fullscreenButton;
    this.detailsButton = infoButton;
    this.playPauseButton = leftButtonsGroup;
    this.moreButton = moreButton;
    this.lessButton = openFirstGroupButton;
    this.parentalButton = parentalControlButton;
    this.parentalFullscreenButton = parentalControlFullscreenButton;
    this.playbackLayout = playbackLayout;
    this.secondGroupFrame = secondGroupFrame;
    this.subtitlesButton = subtitlesButton;
    this.firstButtonsGroup = rightButtonsFirstGroup;
    this.secondButtonsGroup = rightButtonsSecondGroup;
    this.programTitle = translationName;
    this.nextProgramTitle = translationNameNext;
    this.nextProgramLabel = translationPrefixNext;
    this.videoStreamButton = videoStreamButton;
    this.orientationButton = viewRotateButton;
    this.controlsLayout = viewBackground;
  }

  @NonNull
  public static ChannelPlayerBinding bind(@NonNull View rootView) {
    int id;
    // Each required step stores its ID in id before searching. A break out of this labelled block
    // therefore leaves id naming the first missing view, and the code after the block turns it
    // into the exception. A full success returns from inside the block.
    missingId: {
      id = R.id.channel_image;
      ImageView channelImage = rootView.findViewById(id);
      if (channelImage == null) {
        break missingId;
      }

      id = R.id.channel_name;
      TextView channelName = rootView.findViewById(id);
      if (channelName == null) {
        break missingId;
      }

      // A missing channel_progress container aborts bind in the same way a missing button does.
      id = R.id.channel_progress;
      RelativeLayout channelProgress = rootView.findViewById(id);
      if (channelProgress == null) {
        break missingId;
      }

      id = R.id.channel_progress_current;
      SeekBar progressSeekBar = rootView.findViewById(id);
      if (progressSeekBar == null) {
        break missingId;
      }

      id = R.id.channel_text;
      TextView channelText = rootView.findViewById(id);
      if (channelText == null) {
        break missingId;
      }

      id = R.id.channel_time_end;
      TextView channelTimeEnd = rootView.findViewById(id);
      if (channelTimeEnd == null) {
        break missingId;
      }

      id = R.id.channel_time_left;
      TextView channelTimeLeft = rootView.findViewById(id);
      if (channelTimeLeft == null) {
        break missingId;
      }

      id = R.id.channel_time_start;
      TextView channelTimeStart = rootView.findViewById(id);
      if (channelTimeStart == null) {
        break missingId;
      }

      id = R.id.controls_aspect_ratio;
      ImageButton aspectRatioButton = rootView.findViewById(id);
      if (aspectRatioButton == null) {
        break missingId;
      }

      id = R.id.controls_audio_stream;
      ImageButton audioStreamButton = rootView.findViewById(id);
      if (audioStreamButton == null) {
        break missingId;
      }

      id = R.id.controls_back_to_channels;
      ImageButton backToChannelsButton = rootView.findViewById(id);
      if (backToChannelsButton == null) {
        break missingId;
      }

      id = R.id.controls_channel_list;
      ImageButton channelListButton = rootView.findViewById(id);
      if (channelListButton == null) {
        break missingId;
      }

      id = R.id.controls_epg;
      ImageButton epgButton = rootView.findViewById(id);
      if (epgButton == null) {
        break missingId;
      }

      id = R.id.controls_favourite;
      ImageButton favouriteButton = rootView.findViewById(id);
      if (favouriteButton == null) {
        break missingId;
      }

      id = R.id.controls_fullscreen;
      ImageButton fullscreenButton = rootView.findViewById(id);
      if (fullscreenButton == null) {
        break missingId;
      }

      id = R.id.controls_info;
      ImageButton infoButton = rootView.findViewById(id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.controls_more;
      ImageButton moreButton = rootView.findViewById(id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.controls_open_first_group;
      ImageButton openFirstGroupButton = rootView.findViewById(id);
      if (openFirstGroupButton == null) {
        break missingId;
      }

      id = R.id.controls_parental_control;
      ImageButton parentalControlButton = rootView.findViewById(id);
      if (parentalControlButton == null) {
        break missingId;
      }

      // Optional view, may be null
      ImageButton parentalControlFullscreenButton =
          rootView.findViewById(R.id.controls_parental_control_fullscreen);

      // The optional lookup just above leaves id unchanged. That is harmless, because a null
      // result there never breaks out, and this step overwrites id before its own check.
      id = R.id.controls_subtitles;
      ImageButton subtitlesButton = rootView.findViewById(id);
      if (subtitlesButton == null) {
        break missingId;
      }

      id = R.id.controls_video_stream;
      ImageButton videoStreamButton = rootView.findViewById(id);
      if (videoStreamButton == null) {
        break missingId;
      }

      id = R.id.controls_view_background;
      View viewBackground = rootView.findViewById(id);
      if (viewBackground == null) {
        break missingId;
      }

      // Optional view, may be null
      ImageButton viewRotateButton = rootView.findViewById(R.id.controls_view_rotate);

      // As with the parental fullscreen button, the preceding controls_view_rotate lookup may
      // yield null without failing bind.
      id = R.id.custom_playback_layout;
      ConstraintLayout playbackLayout = rootView.findViewById(id);
      if (playbackLayout == null) {
        break missingId;
      }

      // exo_pause and exo_play are both required, so bind fails on a layout that lacks either of
      // them.
      id = R.id.exo_pause;
      ImageButton pauseButton = rootView.findViewById(id);
      if (pauseButton == null) {
        break missingId;
      }

      id = R.id.exo_play;
      ImageButton playButton = rootView.findViewById(id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.frame_first_group_controls_fullscreen;
      FrameLayout firstGroupFrame = rootView.findViewById(id);
      if (firstGroupFrame == null) {
        break missingId;
      }

      id = R.id.frame_second_group_controls_fullscreen;
      FrameLayout secondGroupFrame = rootView.findViewById(id);
      if (secondGroupFrame == null) {
        break missingId;
      }

      id = R.id.left_buttons_group;
      LinearLayout leftButtonsGroup = rootView.findViewById(id);
      if (leftButtonsGroup == null) {
        break missingId;
      }

      id = R.id.right_buttons_group_first;
      LinearLayout rightButtonsFirstGroup = rootView.findViewById(id);
      if (rightButtonsFirstGroup == null) {
        break missingId;
      }

      id = R.id.right_buttons_group_second;
      LinearLayout rightButtonsSecondGroup = rootView.findViewById(id);
      if (rightButtonsSecondGroup == null) {
        break missingId;
      }

      id = R.id.translation_name;
      TextView translationName = rootView.findViewById(id);
      if (translationName == null) {
        break missingId;
      }

      id = R.id.translation_name_next;
      TextView translationNameNext = rootView.findViewById(id);
      if (translationNameNext == null) {
        break missingId;
      }

      id = R.id.translation_prefix_next;
      TextView translationPrefixNext = rootView.findViewById(id);
      if (translationPrefixNext == null) {
        break missingId;
      }

      // The root is cast, so bind also requires a ConstraintLayout root and otherwise throws
      // ClassCastException. Arguments follow the constructor's parameter order, not the order of
      // the lookups above.
      return new ChannelPlayerBinding((ConstraintLayout) rootView, aspectRatioButton,
          audioStreamButton, backToChannelsButton, channelImage, channelListButton, channelName,
          channelText, channelTimeEnd, channelTimeLeft, channelTimeStart, channelProgress,
          progressSeekBar, epgButton, favouriteButton, firstGroupFrame, fullscreenButton,
          infoButton, leftButtonsGroup, moreButton, openFirstGroupButton, parentalControlButton,
          parentalControlFullscreenButton, playbackLayout, pauseButton, playButton, secondGroupFrame,
          subtitlesButton, rightButtonsFirstGroup, rightButtonsSecondGroup, translationName,
          translationNameNext, translationPrefixNext, videoStreamButton, viewRotateButton,
          viewBackground);
    }
    // Worked case: if channel_time_end is absent, the five lookups before it succeed, id holds
    // R.id.channel_time_end, and the message ends with that ID's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
