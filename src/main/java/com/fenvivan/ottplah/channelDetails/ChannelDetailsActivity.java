/*
 * Plays one TV channel in an ExoPlayer view and keeps the rest of the screen in step with it:
 * program times and seek bar, EPG and archive tabs, a full-screen dialog, touch gestures and D-pad
 * keys, volume and brightness overlays, Cast hand-off and a parental lock. Channel changes and
 * lifecycle starts call initPlayer, which discards any old player and builds a new one, and then
 * reloadPlayer. reloadPlayer asks resolvePlaybackSource for a URI and start position and
 * buildMediaSource for a matching source, and does nothing while no player exists. Player events
 * funnel into updatePlaybackState, which shows the error, reload and play overlays, drives
 * automatic retries, and starts or cancels a one-second ticker that moves the seek bar and counts
 * watched time. The current channel in ChannelState is shared state: the EPG and archive code
 * rewrites its broadcast start, end, name and a remaining-seconds counter, and every tick
 * decrements that counter.
 */
package com.fenvivan.ottplah.channelDetails;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.images.WebImage;
import com.fenvivan.ottplah.BaseActivity;
import com.fenvivan.ottplah.EpgUpdater;
import com.fenvivan.ottplah.ParentalControlDialog;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.SwipeGestureListener;
import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.binding.ChannelDetailsBinding;
import com.fenvivan.ottplah.binding.ChannelPlayerBinding;
import com.fenvivan.ottplah.channelDetails.archive.ArchiveFragment;
import com.fenvivan.ottplah.channelDetails.epgList.EpgListFragment;
import com.fenvivan.ottplah.channelDetails.rendererMode.RendererDialogFragment;
import com.fenvivan.ottplah.channelDetails.trackselection.TrackDialogFragment;
import com.fenvivan.ottplah.channelSort.ChannelSortDialog;
import com.fenvivan.ottplah.dialog.CustomDialogFragment;
import com.fenvivan.ottplah.dialog.TranslationDetailsDialogFragment;
import com.fenvivan.ottplah.dialogs.ChannelOptionsDialog;
import com.fenvivan.ottplah.epg.EpgProgram;
import com.fenvivan.ottplah.epgsetup.PlaylistLoader;
import com.fenvivan.ottplah.groups.Group;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelListUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.DensityUtils;
import com.fenvivan.ottplah.utils.EpgUpdateFlags;
import com.fenvivan.ottplah.utils.SystemUiHelper;
import com.fenvivan.ottplah.utils.cast.MediaQueueItemConverter;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.commons.io.FilenameUtils;

/**
 * Besides being the screen, the activity answers the channel options dialog through onEpgRequested
 * and the shared custom dialog: the two bindViews methods fill in one-button and two-button
 * dialogs, and the click callbacks act on them by their fragment tag.
 */
public class ChannelDetailsActivity extends BaseActivity
        implements ChannelOptionsDialog.ChannelOptionsListener, CustomDialogFragment.SingleButtonListener, CustomDialogFragment.DoubleButtonListener
{

    // Player
    public SimpleExoPlayer player;
    /**
     * Video callbacks for the current player. createPlayerListeners makes a fresh pair of
     * listeners on every initPlayer, they are added to the new player there, and stopPlayer
     * removes them before releasing it.
     */
    private VideoListener componentListener;
    private Player.EventListener eventListener;
    /**
     * Built in initPlayer with the extension renderer mode saved for the current channel, so a new
     * renderer mode only takes effect once a new player is built, as onRendererDialogDismissed
     * does. stopPlayer clears it.
     */
    private DefaultRenderersFactory renderersFactory;
    /**
     * Created only in initCast, on non-TV devices. releaseCastPlayer releases it and sets it back
     * to null in onDestroy.
     */
    private CastPlayer castPlayer;
    private DefaultTrackSelector trackSelector;
    /**
     * Last selections reported by onTracksChanged. buildMediaSource and stopPlayer clear it, and
     * while it is null the audio and subtitle buttons show a loading toast instead of a track
     * dialog.
     */
    private TrackSelectionArray trackSelections;
    /**
     * Copy of the last playback state read by updatePlaybackState, one of the Player.STATE_*
     * values.
     */
    public int playerState;
    /**
     * Whether the player should play once ready, carried across player rebuilds: stopPlayer saves
     * the old player's flag here and initPlayer hands it to the new one. The media play and pause
     * keys set it directly, and updatePlaybackState sets it true only while the player is ready
     * with play requested, false otherwise.
     */
    public boolean isPlayWhenReadyManual = true;
    /**
     * Allows one silent reload per run of errors. onPlayerError clears it when it spends that
     * reload, and reaching STATE_READY sets it again, so a second error in a row goes on to the
     * visible error and retry handling.
     */
    private boolean isPlayerRetryEnable = true;
    /**
     * Number of the next automatic reload, starting at 1. sourceReloadRunnable adds one after each
     * reload, STATE_READY resets it to 1, and once it passes 5 the error paths stop scheduling
     * reloads. It is shown to the user as one of the two numbers in the retry text, next to the
     * total of 5.
     */
    private int playerRetryAttempts = 1;
    /**
     * Set when the source format could not be recognised, so buildMediaSource and buildMediaItem
     * treat a plain link as HLS on the next reload. STATE_READY clears it.
     */
    private boolean forceHlsRenderer;
    /**
     * Lets updatePlaybackState call showAdBanner only on the first ready state; nothing in this
     * class sets it back to false.
     */
    private boolean isPlayerReady;

    // UI
    public ChannelDetailsBinding binding;
    /**
     * Second binding over the same root layout, giving typed access to the player control views:
     * buttons, seek bar, time and title texts.
     */
    public ChannelPlayerBinding views;
    public boolean isFullscreen;
    /**
     * Dialog that the video view, its overlays and the controls are moved into while isFullscreen
     * is true. setupDialogs creates it and must run before setupPlayerGestures and
     * setupBrightnessControls, which both use it.
     */
    private Dialog fullscreenDialog;
    /**
     * Plain black dialog shown before the full-screen dialog and dismissed 60 ms after leaving
     * full screen.
     */
    private Dialog overlayDialog;
    /**
     * Window attributes of the full-screen dialog and of the activity. Brightness changes write
     * screenBrightness into both and apply them, so the chosen level holds in either mode.
     */
    private WindowManager.LayoutParams fullscreenDialogParams;
    private WindowManager.LayoutParams windowParams;
    private boolean isTelevision;
    /**
     * Read once in onCreate. When false, the parental lock, its placeholder video and its buttons
     * are all skipped.
     */
    private boolean isParentalControlEnabled;
    private SensorManager sensorManager;
    private SensorEventListener sensorEventListener;
    private AudioManager audioManager;
    /**
     * True only when a transient audio focus loss paused a player that was set to play; the next
     * focus gain resumes it and clears the flag.
     */
    private boolean resumeOnFocusGain;
    /**
     * System brightness mode read in setupBrightnessControls. updateBrightnessDisplay keeps the
     * automatic-mode icon only while the level is 100 percent and otherwise switches this field to
     * manual.
     */
    private int brightnessMode;
    /**
     * Set when the user dragged the brightness bar, so onDestroy saves the final level; a level
     * that was only restored from settings is not written back.
     */
    private boolean brightnessChanged;
    /**
     * Set by a sideways scroll on the volume bar, and for the length of a call by changeVolume.
     * While set, the bar's progress changes are applied to the music stream and the tap and swipe
     * handlers ignore the gesture; the bar's stop-tracking callback clears it.
     */
    private boolean volumeChanging;
    /**
     * Same role for the brightness bar: only while set do progress changes reach the window
     * brightness, and without it a touch on the bar is undone when tracking stops.
     */
    private boolean brightnessChanging;
    /**
     * Channel list dialog opened by showChannelMenu; the two-button dialog callbacks reach it for
     * the sorting actions.
     */
    public ChannelSortDialog optionsDialog;
    public EpgListFragment epgFragment;
    public ArchiveFragment detailsFragment;
    /**
     * Guards against opening a second copy of the program details, audio, subtitle or renderer
     * dialog. Each flag is set when its dialog opens and cleared by that dialog's dismiss
     * callback.
     */
    public boolean isDetailsDialog;
    public boolean isAudioDialog;
    public boolean isSubtitleDialog;
    public boolean isRendererDialog;
    /**
     * True while the channel menu is open; ChannelSortDialog clears it. It also makes bindViews
     * show the sorting messages and stops a short OK press in full screen from toggling the
     * controls.
     */
    public boolean isSorting;
    /**
     * Title of the following program shown in the header; holds the EPG title or the loading, no
     * data or EPG updating text.
     */
    private String epgTitle;
    private AppPreferences settings;
    /**
     * Channels of the current group, filled on an I/O thread by loadChannelList. It stays null
     * until that finishes or if it fails, and switchChannel then shows a toast.
     */
    public List<Channel> channelList;

    // Timeshift
    private long timeshiftPosition;
    /**
     * Seconds counted by programUpdateRunnable since the last 3-minute credit.
     */
    private int watchedSeconds;
    /**
     * True when a non-archive stream shows, at its first frame, a window that is seekable and not
     * dynamic. The seek bar then moves within the stream itself, seeks go through player.seekTo,
     * and swipes and D-pad left/right seek instead of switching channel.
     */
    private boolean isTimeshiftPlayer;
    /**
     * Set right after the first frame switches the bar to the stream's own duration, so that later
     * updateProgressBarDisplay calls leave that timeline alone instead of rebuilding it from EPG
     * times.
     */
    private boolean isTimeshiftPause;
    /**
     * Seek step in seconds for swipes and keys while the seek bar doesn't have focus; with focus
     * the step is 60 seconds.
     */
    private int timeshiftStepSeconds;
    /**
     * True while a past program from the archive plays. Live URIs are then replaced by catch-up
     * URIs, channel switching by swipe or D-pad is blocked unless forced, and the archive list is
     * refreshed instead of the EPG list.
     */
    public boolean isArchiveMode;
    /**
     * Keeps the end-of-archive-program reload in programUpdateRunnable to a single run.
     */
    public boolean isArchiveEnd;
    /**
     * Progress at which a run of step seeks began, so the offset label shows the total change. -1
     * means no run is in progress. It is cleared when the debounced seek fires or the player
     * stops.
     */
    private int seekStartProgress = -1;

    /**
     * Holds the channel list subscription. onStop clears it and the container stays usable;
     * onDestroy disposes it.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    // Handlers
    private final Handler displayHandler = new Handler(Looper.getMainLooper());
    /**
     * Like displayHandler, every handler here posts on the main thread; giving each job its own
     * handler lets removeCallbacks cancel that job alone.
     */
    private final Handler timeshiftHandler = new Handler(Looper.getMainLooper());
    private final Handler dateTimeHandler = new Handler(Looper.getMainLooper());
    private final Handler reloadHandler = new Handler(Looper.getMainLooper());
    private final Handler controlsHandler = new Handler(Looper.getMainLooper());

    // Controls
    private final Runnable disableOverlayRunnable = () ->
    {
        // Hides the volume/brightness level overlay. It is posted 1.2 s after each level change,
        // and reposting it on every change keeps the overlay up while changes continue.
        binding.videoVolumeBrightness.levelLayout.setVisibility(View.INVISIBLE);
    };

    // Reload source
    private final Runnable sourceReloadRunnable = () ->
    {
        // Presses the reload button in code, which spins it and then calls resumePlayback, and
        // counts the attempt. It is posted 2 s after an ended stream or a source error while
        // attempts are at most 5, and 5 s after an unexpected error.
        binding.videoReload.reloadButton.callOnClick();
        playerRetryAttempts++;
    };

    // Progress
    private final Runnable programUpdateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The tick reposts itself every second until cancelProgressTicker removes it;
            // updatePlaybackState starts it while playing and cancels it otherwise.
            displayHandler.postDelayed(this, 1000L);

            // Count watched time in 3 minute steps
            if (watchedSeconds >= 180)
            {
                // Reached on the 181st tick, since ticks 1 to 180 only count: the counter resets
                // and the channel's stored minutes go up by 3, from 12 to 15 for example.
                watchedSeconds = 0;
                int minutesWatched = AppSettings.getMinutesWatched(ChannelState.getCurrentChannel());
                AppSettings.setMinutesWatched(ChannelState.getCurrentChannel(), minutesWatched + 3);
            } else
            {
                watchedSeconds++;
            }

            updateProgressBar();

            // Program rollover needs both tab fragments and is skipped for the timeshift player,
            // whose times come from the stream rather than from the EPG.
            if (epgFragment != null && detailsFragment != null && !isTimeshiftPlayer)
            {
                // Current program is over
                if (!isArchiveMode && ChannelState.getCurrentChannel().getBroadcastEnd() < AppUtils.getCurrentEpochSeconds())
                {
                    // The check repeats on every tick, so both lists keep reloading until the
                    // current channel's broadcast end is moved past the current time.
                    epgFragment.startLoader();
                    detailsFragment.loadArchive();
                }

                // Archive program is over
                if (isArchiveMode && ChannelState.getCurrentChannel().getBroadcastDurationInSeconds() < 0 && !isArchiveEnd)
                {
                    // updateProgressBar lowers the remaining-seconds counter by one per tick, so
                    // it turns negative one tick after the program's full length has played;
                    // isArchiveEnd stops this reload from repeating.
                    epgFragment.startLoader();
                    isArchiveEnd = true;
                    detailsFragment.loadArchive();
                }
            }
        }
    };

    private final Runnable clockRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Update clock
            dateTimeHandler.postDelayed(this, 1000L);
            // Current time, refreshed every second while the clock is shown: in full screen on
            // phones, and for the whole session on TV when the clock is enabled.
            binding.videoClock.currentTime.setText(AppUtils.getCurrentTimeString(ChannelDetailsActivity.this));
        }
    };

    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // A transient loss pauses and a duckable loss lowers the volume to 20 percent; a gain
            // restores full volume and resumes what the loss paused. A permanent loss only
            // abandons the focus request and leaves playback as it is.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            {
                if (player != null)
                {
                    // Only what this loss paused is resumed on regained focus.
                    resumeOnFocusGain = player.getPlayWhenReady();
                    player.setPlayWhenReady(false);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
            {
                audioManager.abandonAudioFocus(this);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
            {
                if (player != null)
                {
                    player.setVolume(0.2F);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                if (player != null)
                {
                    player.setVolume(1.0F);
                    if (resumeOnFocusGain)
                    {
                        player.setPlayWhenReady(true);
                    }
                    resumeOnFocusGain = false;
                }
            }
        }
    };

    // Timeshift player
    private final Runnable timeshiftRunnable = () ->
    {
        // Debounced seek, posted 300 ms after a drag ends and 1.2 s after each step seek, so a run
        // of steps produces one seek. The timeshift player just seeks in place; archive playback
        // builds a new catch-up URI for timeshiftPosition and prepares a new source with it.
        if (!isArchiveMode && !isTimeshiftPlayer)
        {
            return;
        }

        // Ends the step run, so the next step measures its offset from a fresh start, and clears
        // the offset label.
        seekStartProgress = -1;

        binding.videoSeekMinutes.seekText.setText("");

        if (isTimeshiftPlayer)
        {
            // Seek inside the current stream
            if (player != null)
            {
                player.seekTo(timeshiftPosition);
            }
        } else
        {
            Uri mediaUri;

            // The catch-up type picks the URI builder: 1 appends time parameters to the live
            // source, 2 builds a timeshift URL from the live source, 3 fills the catch-up
            // template, and any other type uses the catch-up source as an archive URL. Types other
            // than 1 and 2 without a catch-up source get the time parameters appended to the live
            // source. resolvePlaybackSource applies the same rules, so the two must change
            // together.
            switch (ChannelState.getCurrentChannel().getCatchupType())
            {
                case 1:
                    mediaUri = AppUtils.appendUtcParams(ChannelState.getCurrentChannel().getSource(), timeshiftPosition);
                    break;

                case 2:
                    mediaUri = AppUtils.buildTimeshiftUrl(ChannelState.getCurrentChannel().getSource(), timeshiftPosition, ChannelState.getCurrentChannel().getBroadcastEnd());
                    break;

                default:
                    if (!ChannelState.getCurrentChannel().getCatchupSource().isEmpty())
                    {
                        if (ChannelState.getCurrentChannel().getCatchupType() == 3)
                        {
                            mediaUri = AppUtils.buildTemplateUrl(ChannelState.getCurrentChannel().getCatchupSource(), ChannelState.getCurrentChannel().getSource(), timeshiftPosition, ChannelState.getCurrentChannel().getBroadcastEnd());
                        } else
                        {
                            mediaUri = AppUtils.buildArchiveUrl(ChannelState.getCurrentChannel().getCatchupSource(), timeshiftPosition, ChannelState.getCurrentChannel().getBroadcastEnd());
                        }
                    } else
                    {
                        mediaUri = AppUtils.appendUtcParams(ChannelState.getCurrentChannel().getSource(), timeshiftPosition);
                    }
            }

            // Passing true also sets isArchiveMode and clears trackSelections inside
            // buildMediaSource.
            MediaSource videoSource = buildMediaSource(mediaUri, true);

            if (player != null)
            {
                player.setMediaSource(videoSource);
                player.prepare();

                // applyTimeshift seeks only for catch-up type 2 programs still on air with an
                // .m3u8 source; in every other case the new URI alone sets the start.
                applyTimeshift(timeshiftPosition, ChannelState.getCurrentChannel().getBroadcastStart(), ChannelState.getCurrentChannel().getBroadcastEnd());
            }
        }
    };

    // HDMI
    private final BroadcastReceiver hdmiConnectionReceiver = new BroadcastReceiver()
    {
        // Registered in onResume and unregistered in onPause, on TV devices only. Plugging HDMI in
        // rebuilds and reloads the player when none exists; unplugging releases the current one.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (AudioManager.ACTION_HDMI_AUDIO_PLUG.equals(intent.getAction()))
            {
                // -1 when the extra is missing, which matches neither branch below.
                int state = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);

                // HDMI connected
                if (state == 1)
                {
                    if (player == null)
                    {
                        initPlayer();
                        reloadPlayer(false);
                    }
                }

                // HDMI unplugged
                if (state == 0)
                {
                    if (player != null)
                    {
                        stopPlayer();
                    }
                }
            }
        }
    };

    /**
     * Wires touch, key and focus handling for the embedded player. The same double-tap, long-press
     * and single-tap handling is set again on the volume and brightness bars, whose overlay is
     * added above the video in both the embedded frame and the dialog.
     */
    private void setupPlayerGestures()
    {
        binding.videoView.setOnTouchListener(new View.OnTouchListener()
        {
            private final GestureDetector gesture = new GestureDetector(ChannelDetailsActivity.this, new SwipeGestureListener(DensityUtils.dpToPx(ChannelDetailsActivity.this, 32.0F))
            {
                // Where the last double tap landed; onLongPressAction compares the long-press
                // position with it.
                float x;
                float y;

                @Override
                public boolean onFlingDirection(SwipeGestureListener.SwipeDirection swipe)
                {
                    return onSwipeGesture(swipe);
                }

                @Override
                public boolean onDoubleTap(MotionEvent event)
                {
                    x = event.getX();
                    y = event.getY();

                    return toggleFullscreen();
                }

                @Override
                public void onLongPress(MotionEvent event)
                {
                    onLongPressAction(event, x, y);
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event)
                {
                    return onSingleTap();
                }
            });

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning true consumes every touch on the video view, so the view's own click
                // handling does not run and the gesture detector decides what each touch does.
                gesture.onTouchEvent(event);
                return true;
            }
        });

        binding.videoView.setOnKeyListener((v, keyCode, event) -> onPlayerKey(v, keyCode, event));
        // On the focused seek bar, left and right go to onSeekBarKey; because the bar has focus,
        // each press moves 60 seconds.
        views.seekBar.setOnKeyListener((v, keyCode, event) -> onSeekBarKey(v, keyCode, event));

        // The focus frame exists only in layouts that define it; it starts hidden and then follows
        // the video view's focus.
        if (binding.videoFocus != null)
        {
            binding.videoFocus.focusContainer.setVisibility(View.GONE);
            binding.videoView.setOnFocusChangeListener((v, hasFocus) -> onOverlayFocusChanged(v, hasFocus));
        }

        views.controlsLayout.setOnFocusChangeListener((v, hasFocus) -> onControlsFocusChanged(v, hasFocus));
        binding.viewPager.setOnFocusChangeListener((v, hasFocus) -> onTabFocusChanged(v, hasFocus));

        // Each time the full-screen dialog appears, focus is cleared from the controls, so no
        // button starts selected.
        fullscreenDialog.setOnShowListener(dialog -> onDialogShown(dialog));
    }

    /**
     * Handles key-downs on the focused seek bar: down moves focus to play/pause, right and left
     * step the position. Other keys and all key-ups return false, so the bar's own handling runs.
     */
    private boolean onSeekBarKey(View v, int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            views.playPauseButton.requestFocus();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            offsetArchiveProgress(true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            offsetArchiveProgress(false);
            return true;
        }

        return false;
    }

    private void setupChannelMenuButton()
    {
        views.channelMenuButton.setOnClickListener(v -> onChannelMenuClick(v));
    }

    /**
     * Moves to the neighbour of the current channel in channelList, found by matching name and
     * source, wrapping at both ends: with 5 channels, next from index 4 goes to 0 and previous
     * from 0 goes to 4. RTL layouts swap the direction. Archive mode blocks the switch unless
     * force is set, as the channel and page keys do. If the current channel is not in the list,
     * nothing happens.
     */
    private void switchChannel(boolean next, boolean force)
    {
        if (isArchiveMode && !force)
        {
            return;
        }

        if (AppUtils.isRtlLayout(this))
        {
            next ^= true;
        }

        if (channelList == null)
        {
            AppUtils.showToast(this, getString(R.string.channel_list_not_available), Toast.LENGTH_LONG);
            return;
        }

        int targetIndex = -1;

        for (int i = 0; i < channelList.size(); i++)
        {
            if (!channelList.get(i).getName().equals(ChannelState.getCurrentChannel().getName())
                    || !channelList.get(i).getSource().equals(ChannelState.getCurrentChannel().getSource()))
            {
                continue;
            }

            if (next)
            {
                targetIndex = i == channelList.size() - 1 ? 0 : i + 1;
            } else
            {
                targetIndex = i == 0 ? channelList.size() - 1 : i - 1;
            }
            break;
        }

        if (targetIndex > -1)
        {
            playChannel(channelList.get(targetIndex), ChannelState.getCurrentGroup(), false);
        }
    }

    private void setupReloadButton()
    {
        binding.videoReload.reloadButton.setOnClickListener(v -> onReloadClick(v));
    }

    /**
     * Shows the focus frame around the embedded player when it gains focus, with the hint image
     * hidden while the reload overlay is already up. Full screen never shows the frame.
     */
    private void onOverlayFocusChanged(View v, boolean hasFocus)
    {
        if (hasFocus && !isFullscreen)
        {
            if (binding.videoReload.reloadLayout.getVisibility() == View.VISIBLE)
            {
                binding.videoFocus.focusImage.setVisibility(View.GONE);
            } else
            {
                binding.videoFocus.focusImage.setVisibility(View.VISIBLE);
            }

            binding.videoFocus.focusContainer.setVisibility(View.VISIBLE);
        } else
        {
            binding.videoFocus.focusContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the channel logo into the header. The old logo and letter are cleared first, so a
     * failed load cannot leave the previous channel's image in place.
     */
    private void setupDisplayFor(String image)
    {
        views.channelLetter.setText("");
        views.channelLogo.setImageDrawable(null);

        // Plain paths are local files
        if (!image.contains("http://") && !image.contains("https://") && !image.contains("ftp://") && !image.contains("file://")
                && !image.isEmpty())
        {
            image = "file://".concat(image);
        }

        // Picasso rejects an empty path, so an empty image is passed as the text "null", whose
        // load is expected to fail and land in onError.
        String path = image.isEmpty() ? "null" : image;
        RequestCreator request = Picasso.get().load(path);
        // Decoded to at most 256x256, scaled down but never up, and centred inside the view.
        request.resize(256, 256);
        request.onlyScaleDown();
        request.centerInside();
        request.into(views.channelLogo, new Callback()
        {
            @Override
            public void onSuccess()
            {
            }

            @Override
            public void onError(Exception exception)
            {
                // Show the first letter of the channel name instead of the logo
                if (ChannelState.getCurrentChannel().getName().length() > 0)
                {
                    views.channelLetter.setText(String.valueOf(ChannelState.getCurrentChannel().getName().charAt(0)));
                }

                views.channelLogo.setImageDrawable(ContextCompat.getDrawable(ChannelDetailsActivity.this, R.drawable.ic_50_fake_image_bg));
            }
        });
    }

    /**
     * Shows the manual rotate button only in full screen on a non-TV device when landscape is not
     * forced and system auto-rotate is off. Otherwise it hides the button and, unless landscape is
     * forced, hands orientation back to the system, undoing a choice made with the button.
     * Rotation-vector sensor events call this, so it follows the auto-rotate switch during
     * playback.
     */
    private void updateOrientationButton()
    {
        if (isFullscreen && !isTelevision && !settings.isForceLandscapeInFullscreen() && !AppUtils.isAutoRotateEnabled(this))
        {
            if (views.orientationButton != null)
            {
                views.orientationButton.setVisibility(View.VISIBLE);
            }
        } else
        {
            if (views.orientationButton != null)
            {
                views.orientationButton.setVisibility(View.GONE);
            }

            if (!settings.isForceLandscapeInFullscreen())
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    /**
     * Applies the scaling mode saved for this channel, orientation and screen mode. The resize
     * button is hidden only in portrait embedded mode on non-TV devices. A channel without a
     * source is left untouched.
     */
    private void updateVideoLayout()
    {
        if (TextUtils.isEmpty(ChannelState.getCurrentChannel().getSource()))
        {
            return;
        }

        int videoScaling = AppSettings.getVideoScaling(ChannelState.getCurrentChannel(), getResources().getConfiguration().orientation, isFullscreen);

        binding.videoView.setResizeMode(videoScaling);

        // Show resize button
        if (!isTelevision && !AppUtils.isLandscape(this) && !isFullscreen)
        {
            views.resizeButton.setVisibility(View.GONE);
        } else
        {
            views.resizeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drag seeking for archive and timeshift. The progress at the start of the drag is captured so
     * the offset label shows the total change, the ticker pauses during the drag, and the release
     * schedules the debounced seek.
     */
    private void setupSeekBarListener()
    {
        views.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            int progress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
            {
                onSeekProgress(progressValue, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // For live playback the drag is ignored here, and onSeekProgress and
                // timeshiftRunnable return early as well.
                if (!isArchiveMode && !isTimeshiftPlayer)
                {
                    return;
                }
                progress = views.seekBar.getProgress();
                binding.videoPlayButton.playButtonLayout.setVisibility(View.GONE);
                cancelProgressTicker();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                timeshiftHandler.removeCallbacks(timeshiftRunnable);
                timeshiftHandler.postDelayed(timeshiftRunnable, 300L);
            }
        });
    }

    /**
     * Moves focus inside the embedded controls to a useful button. A key that arrived through the
     * video view tags the layout "player" in onPlayerKey, so focus lands on play/pause; otherwise
     * it goes to whichever of the more and less buttons is showing. Archive and timeshift playback
     * focus the seek bar instead.
     */
    private void onControlsFocusChanged(View v, boolean hasFocus)
    {
        if (hasFocus && !isFullscreen)
        {
            if (!isArchiveMode && !isTimeshiftPlayer)
            {
                if (views.controlsLayout.getTag() != null && views.controlsLayout.getTag().equals("player"))
                {
                    views.playPauseButton.requestFocus();
                } else
                {
                    if (views.firstButtonsGroup.getVisibility() == View.VISIBLE && views.moreButton.getVisibility() == View.VISIBLE)
                    {
                        views.moreButton.requestFocus();
                    }

                    if (views.secondButtonsGroup.getVisibility() == View.VISIBLE && views.lessButton.getVisibility() == View.VISIBLE)
                    {
                        views.lessButton.requestFocus();
                    }
                }
            } else
            {
                views.seekBar.requestFocus();
            }
        }
    }

    /**
     * Asks for transient media focus: on API 26 and later through an AudioFocusRequest that
     * accepts delayed gain, on older versions through the stream-based call. Both report changes
     * to audioFocusChangeListener.
     */
    private void requestAudioFocus()
    {
        AudioManager manager = audioManager;

        if (manager == null)
        {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                    .setAcceptsDelayedFocusGain(true).setOnAudioFocusChangeListener(audioFocusChangeListener).build());
        } else
        {
            manager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    /**
     * Only non-TV layouts have a toolbar; there it also becomes the action bar, which the options
     * menu and the home button need.
     */
    private void setupToolbar(String title)
    {
        if (!isTelevision)
        {
            Toolbar toolbar = binding.toolbar;

            if (toolbar != null)
            {
                toolbar.setTitle(title);
                setSupportActionBar(binding.toolbar);
            }
        }
    }

    /**
     * Moves playback into the full-screen dialog. isPlayerReloaded is true when called from
     * onCreate, where the player starts later anyway, so the stop and restart around the move are
     * skipped. Otherwise, depending on a setting, the player is released before the move and
     * rebuilt after the dialog shows, or only playlist trimming is paused and restarted. Removing
     * all children of the embedded frames detaches each overlay too, which it needs before it can
     * be added to the dialog.
     */
    public void enterFullscreen(boolean isPlayerReloaded)
    {
        // Without a window, or while the activity is finishing, the dialog can't be shown, so
        // nothing is changed.
        if (fullscreenDialog.getWindow() == null || isFinishing())
        {
            return;
        }

        if (!isPlayerReloaded)
        {
            if (AppUtils.shouldRebootVideoPlayer(this))
            {
                // Release player resources
                stopPlayer();
            } else
            {
                PlaylistLoader.stopTrimming();
            }
        }

        // Open in full-screen mode
        isFullscreen = true;

        // Set button icon
        views.fullscreenButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_24_fullscreen_out));

        // With full screen as the start mode the fullscreen button moves to the second button
        // group; exitFullscreen moves it back.
        if (AppUtils.isFullScreenAtStart(this))
        {
            views.firstGroupFrame.removeView(views.fullscreenButton);
            views.secondGroupFrame.addView(views.fullscreenButton);
        }

        // Keep frame sizes while the views are moved
        binding.videoFrame.setMinimumHeight(binding.videoFrame.getMeasuredHeight());
        binding.videoFrame.setMinimumWidth(binding.videoFrame.getMeasuredWidth());
        binding.controlsFrame.setMinimumHeight(binding.controlsFrame.getMeasuredHeight());
        binding.controlsFrame.setMinimumWidth(binding.controlsFrame.getMeasuredWidth());

        // Detach player
        if (binding.videoView.getParent() != null && ((ViewGroup) binding.videoView.getParent()).getChildCount() > 0)
        {
            ((ViewGroup) binding.videoView.getParent()).removeAllViews();
        }

        // Detach player controls
        if (binding.controlsView.getParent() != null && ((ViewGroup) binding.controlsView.getParent()).getChildCount() > 0)
        {
            ((ViewGroup) binding.controlsView.getParent()).removeAllViews();
        }

        // Add player to dialog
        fullscreenDialog.addContentView(binding.videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Player error
        fullscreenDialog.addContentView(binding.videoSourceError.rootView2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Play button
        fullscreenDialog.addContentView(binding.videoPlayButton.rootView2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Seek time indicator
        fullscreenDialog.addContentView(binding.videoSeekMinutes.rootView2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Reload button
        fullscreenDialog.addContentView(binding.videoReload.rootView2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Locked content
        fullscreenDialog.addContentView(binding.videoParentalControl.rootView2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Clock
        fullscreenDialog.addContentView(binding.videoClock.rootView2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Volume/brightness
        fullscreenDialog.addContentView(binding.videoVolumeBrightness.rootView2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Player controls
        fullscreenDialog.addContentView(binding.controlsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Views were added in drawing order, so the controls added last sit above the video and
        // every overlay. They start hidden here and fade in at the end through setControlsVisible.
        binding.controlsView.hide();

        // Both run after the move, so the resize mode and the popup layout of the controls are
        // worked out for full screen.
        updateVideoLayout();

        updateControls(true);

        // Hide nav panel
        SystemUiHelper.setImmersiveMode(fullscreenDialog);

        // Phones show the clock only in full screen; on TV onCreate starts it for the whole
        // session.
        if (AppUtils.shouldShowClock(this) && !isTelevision)
        {
            dateTimeHandler.post(clockRunnable);

            binding.videoClock.clockContainer.setVisibility(View.VISIBLE);
        }

        // Black behind the video replaces the primary colour that onVideoFrameLayoutChange may
        // have set in embedded mode.
        binding.videoView.setBackgroundColor(Color.BLACK);
        binding.videoView.setShutterBackgroundColor(Color.BLACK);

        fullscreenDialog.show();

        if (!isPlayerReloaded)
        {
            if (AppUtils.shouldRebootVideoPlayer(this))
            {
                // Restart player
                initPlayer();
                reloadPlayer(false);
            } else
            {
                PlaylistLoader.restartTrimming(this);
            }
        }

        // Shows the controls at 90 percent opacity for 6 s; in full screen setControlsVisible acts
        // only on an alpha below 1.
        setControlsVisible(true, 0.9F, 6000);
    }

    private void setupDetailsButton()
    {
        views.detailsButton.setOnClickListener(v -> onDetailsClick(v));
    }

    private void onTabFocusChanged(View v, boolean hasFocus)
    {
        // Focus on "Program update" button on tab focusing
        if (hasFocus && !isFullscreen && binding.viewPager.getCurrentItem() == 0)
        {
            if (epgFragment != null)
            {
                Button updateButton = epgFragment.addEpgButton;

                if (updateButton != null && updateButton.getVisibility() == View.VISIBLE)
                {
                    epgFragment.addEpgButton.requestFocus();
                }
            }
        }
    }

    /**
     * Side-by-side layout. The video frame and the tab pager point at each other and form a
     * horizontal chain with weight 1 each, so they split the width equally. The controls sit under
     * the video with the same width, the tabs above the pager, and the banner, when the layout has
     * one, under the pager.
     */
    private void applyLandscapeLayout()
    {
        ConstraintLayout.LayoutParams videoParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        videoParams.horizontalWeight = 1.0F;
        videoParams.setMargins(0, 0, DensityUtils.dpToPx(this, 1.0F), 0);
        videoParams.setMarginStart(0);
        videoParams.setMarginEnd(DensityUtils.dpToPx(this, 1.0F));
        videoParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        videoParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        videoParams.bottomToTop = binding.controlsFrame.getId();
        videoParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        videoParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        videoParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        videoParams.endToStart = binding.viewPagerFrame.getId();
        videoParams.endToEnd = ConstraintLayout.LayoutParams.UNSET;
        binding.videoFrame.setLayoutParams(videoParams);

        ConstraintLayout.LayoutParams controlsParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        controlsParams.setMargins(0, DensityUtils.dpToPx(this, 1.0F), 0, 0);
        controlsParams.setMarginStart(0);
        controlsParams.setMarginEnd(0);
        controlsParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
        controlsParams.topToBottom = binding.videoFrame.getId();
        controlsParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        controlsParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        controlsParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        controlsParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        controlsParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
        controlsParams.endToEnd = binding.videoFrame.getId();
        binding.controlsFrame.setLayoutParams(controlsParams);

        ConstraintLayout.LayoutParams tabsParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        tabsParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        tabsParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        tabsParams.bottomToTop = binding.viewPagerFrame.getId();
        tabsParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        tabsParams.startToStart = binding.viewPagerFrame.getId();
        tabsParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        tabsParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
        tabsParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        binding.channelTabsFrame.setLayoutParams(tabsParams);

        ConstraintLayout.LayoutParams pagerParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        pagerParams.horizontalWeight = 1.0F;
        pagerParams.setMargins(0, 0, 0, 0);
        pagerParams.setMarginStart(0);
        pagerParams.setMarginEnd(0);
        pagerParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
        pagerParams.topToBottom = binding.channelTabsFrame.getId();

        if (binding.adBanner != null)
        {
            pagerParams.bottomToTop = binding.adBanner.getId();
        }

        pagerParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        pagerParams.startToStart = ConstraintLayout.LayoutParams.UNSET;
        pagerParams.startToEnd = binding.videoFrame.getId();
        pagerParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
        pagerParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        binding.viewPagerFrame.setLayoutParams(pagerParams);

        ConstraintLayout.LayoutParams bannerParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        bannerParams.setMargins(0, DensityUtils.dpToPx(this, 1.0F), 0, 0);
        bannerParams.setMarginStart(0);
        bannerParams.setMarginEnd(0);
        bannerParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
        bannerParams.topToBottom = binding.viewPagerFrame.getId();
        bannerParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        bannerParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        bannerParams.startToStart = binding.viewPagerFrame.getId();
        bannerParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        bannerParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
        bannerParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

        if (binding.adBanner != null)
        {
            binding.adBanner.setLayoutParams(bannerParams);
        }
    }

    /**
     * Volume bar over the video, ranging over the music stream's volume steps. A drag changes
     * volume only after a sideways scroll set volumeChanging; a touch that never scrolls is put
     * back to its starting value when tracking stops.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupVolumeControls()
    {
        binding.videoVolumeBrightness.levelLayout.setVisibility(View.INVISIBLE);

        binding.videoVolumeBrightness.volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        binding.videoVolumeBrightness.volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        binding.videoVolumeBrightness.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            int progress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
            {
                if (volumeChanging)
                {
                    // Hides the controls without a fade while the level changes; outside full
                    // screen this call does nothing because its alpha is 0.
                    setControlsVisible(false, 0.0F, 6000);
                    try
                    {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progressValue, 0);
                    } catch (SecurityException exception)
                    {
                        exception.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                progress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if (volumeChanging)
                {
                    volumeChanging = false;
                } else
                {
                    seekBar.setProgress(progress);
                }
            }
        });

        // Returning false lets the seek bar handle the touch as well, so a drag still moves it
        // while the detector watches for taps and flings.
        binding.videoVolumeBrightness.volumeSeekBar.setOnTouchListener(new View.OnTouchListener()
        {
            private final GestureDetector gesture = new GestureDetector(ChannelDetailsActivity.this, new SwipeGestureListener()
            {
                float x;
                float y;

                @Override
                public boolean onScrollDirection(SwipeGestureListener.SwipeDirection swipe)
                {
                    // A sideways scroll starts a volume change and shows the level; vertical
                    // flings go to onVerticalSwipe for channel or seek steps instead.
                    if (swipe == SwipeGestureListener.SwipeDirection.left || swipe == SwipeGestureListener.SwipeDirection.right)
                    {
                        volumeChanging = true;
                        updateVolumeDisplay();
                    }
                    return true;
                }

                @Override
                public boolean onFlingDirection(SwipeGestureListener.SwipeDirection swipe)
                {
                    return onVerticalSwipe(swipe);
                }

                @Override
                public boolean onDoubleTap(MotionEvent event)
                {
                    x = event.getX();
                    y = event.getY();

                    return toggleFullscreen();
                }

                @Override
                public void onLongPress(MotionEvent event)
                {
                    onLongPressAction(event, x, y);
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event)
                {
                    return onSingleTap();
                }
            });

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                gesture.onTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * Runs on every play-when-ready and playback-state change. In order, it hides overlays while
     * buffering, turns an ended stream into an error with automatic retries or a replay hint for
     * the timeshift player, resets the retry state when ready, shows the play button when paused,
     * starts or cancels the progress ticker, enables the seek bar only for archive or timeshift,
     * and refreshes the list of the tab that matches the mode.
     */
    private void updatePlaybackState()
    {
        // Update player state and check its errors
        if (player == null)
        {
            return;
        }

        int playbackState = player.getPlaybackState();
        boolean playWhenReady = player.getPlayWhenReady();

        playerState = playbackState;

        // Buffering
        if (playbackState == Player.STATE_BUFFERING)
        {
            binding.videoSourceError.errorLayout.setVisibility(View.GONE);
            binding.videoReload.reloadLayout.setVisibility(View.GONE);
            binding.videoParentalControl.parentalLayout.setVisibility(View.GONE);
        }

        // Ended
        if (playbackState == Player.STATE_ENDED)
        {
            binding.videoView.setBackgroundColor(Color.BLACK);
            binding.videoView.setShutterBackgroundColor(Color.BLACK);
            binding.videoPlayButton.playButtonLayout.setVisibility(View.GONE);

            // The ended stream is stopped; for sources other than the timeshift player the end is
            // then shown as a lost source.
            player.stop();

            if (isTimeshiftPlayer)
            {
                isTimeshiftPlayer = false;
                isTimeshiftPause = false;

                binding.videoReload.reloadText.setText(R.string.source_play_again);
                binding.videoReload.reloadLayout.setVisibility(View.VISIBLE);
            } else
            {
                // Up to 5 automatic reloads are made, 2 s apart. After that the error stays until
                // the user acts. The branch for languages that name the total first swaps the two
                // numbers so "3 of 5" still reads correctly.
                if (playerRetryAttempts <= 5)
                {
                    if (AppUtils.isComplexScriptLanguage())
                    {
                        binding.videoSourceError.errorText.setText(getString(R.string.source_not_exist_error_auto, String.valueOf(5), String.valueOf(playerRetryAttempts)));
                    } else
                    {
                        binding.videoSourceError.errorText.setText(getString(R.string.source_not_exist_error_auto, String.valueOf(playerRetryAttempts), String.valueOf(5)));
                    }

                    reloadHandler.postDelayed(sourceReloadRunnable, 2000L);
                } else
                {
                    binding.videoSourceError.errorText.setText(R.string.source_not_exist_error);
                }

                binding.videoSourceError.errorLayout.setVisibility(View.VISIBLE);
            }
        }

        // Ready
        if (playbackState == Player.STATE_READY)
        {
            if (!isPlayerReady)
            {
                isPlayerReady = true;
                showAdBanner();
            }

            // Reaching ready ends the error run: the retry counter, the silent retry and the HLS
            // override all go back to their starting values.
            playerRetryAttempts = 1;
            isPlayerRetryEnable = true;
            forceHlsRenderer = false;

            binding.videoView.setBackgroundColor(Color.BLACK);
            binding.videoView.setShutterBackgroundColor(Color.BLACK);
        }

        if (!playWhenReady && playbackState == Player.STATE_READY)
        {
            binding.videoPlayButton.playButtonLayout.setVisibility(View.VISIBLE);
        }

        if (playWhenReady && playbackState == Player.STATE_READY)
        {
            // Ready with play requested but not actually playing, as when playback is suppressed,
            // triggers a fresh reload of live and archive sources; the timeshift player is left as
            // it is.
            if (!player.isPlaying() && !isTimeshiftPlayer)
            {
                reloadPlayer(false);
            }

            binding.videoPlayButton.playButtonLayout.setVisibility(View.GONE);

            isPlayWhenReadyManual = true;
            startProgressTicker();
        } else
        {
            isPlayWhenReadyManual = false;
            cancelProgressTicker();
        }

        // Seeking only for archive or timeshift
        setSeekEnabled((isArchiveMode || isTimeshiftPlayer) && (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING));

        // Only the tab list that matches the current mode is refreshed on each state change.
        if (isArchiveMode)
        {
            if (detailsFragment != null)
            {
                detailsFragment.refreshList();
            }
        } else
        {
            if (epgFragment != null)
            {
                epgFragment.refreshList();
            }
        }
    }

    /**
     * Sets up a Cast player on non-TV devices. When a session becomes available, the local player
     * is paused and the same URI and start position are sent to the receiver. Failures, including
     * a missing Cast class, are printed and otherwise ignored.
     */
    private void initCast()
    {
        if (isTelevision)
        {
            return;
        }

        try
        {
            CastContext castContext = CastContext.getSharedInstance(this);

            castPlayer = new CastPlayer(castContext, new MediaQueueItemConverter());

            castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener()
            {
                @Override
                public void onCastSessionAvailable()
                {
                    if (!AppSettings.isChromecastLimitedSupportMessage())
                    {
                        // Dialog type 1 is the limited-support notice. The one-button bindViews
                        // fills its text, and onSingleButtonClick records that it was seen, so
                        // this check skips it later.
                        new CustomDialogFragment(1).show(getSupportFragmentManager(), null);
                    }

                    if (player != null)
                    {
                        player.setPlayWhenReady(false);
                    }

                    Pair<Uri, Long> source = resolvePlaybackSource();

                    Uri streamUri = source.first;
                    long startPosition = source.second;

                    // buildMediaItem reads isArchiveMode and isTimeshiftPlayer to mark the stream
                    // as live or buffered.
                    castPlayer.setMediaItem(buildMediaItem(streamUri), startPosition);
                }

                @Override
                public void onCastSessionUnavailable()
                {
                }
            });
        } catch (Exception | NoClassDefFoundError exception)
        {
            exception.printStackTrace();
        }
    }

    private void onDialogShown(DialogInterface dialog)
    {
        if (dialog != null)
        {
            binding.controlsView.clearFocus();
        }
    }

    /**
     * Refreshes header, buttons and logo for the current channel and screen mode. With
     * isOrientationUpdated false it stops after the buttons. With true it also rebuilds the
     * control panel layout: flat and under the video when embedded on a phone, flat on TV outside
     * full screen, and an inset popup with 16 dp margins over the full-screen video.
     */
    private void updateControls(boolean isOrientationUpdated)
    {
        // Load channel info
        setupDisplayFor(ChannelState.getCurrentChannel().getImage());

        if (!isFullscreen && !isTelevision)
        {
            views.channelHeader.setVisibility(View.GONE);
        } else
        {
            views.channelName.setText(ChannelState.getCurrentChannel().getName());
            views.nextProgramTitle.setText(epgTitle);
            views.channelHeader.setVisibility(View.VISIBLE);
        }

        if (isFullscreen)
        {
            views.channelMenuButton.setVisibility(View.VISIBLE);
        } else
        {
            views.channelMenuButton.setVisibility(View.GONE);
        }

        if (!isTelevision && !AppUtils.isLandscape(this) && !isFullscreen)
        {
            views.resizeButton.setVisibility(View.GONE);
        } else
        {
            views.resizeButton.setVisibility(View.VISIBLE);
        }

        if (AppUtils.isFullScreenAtStart(this) && !isTelevision && isFullscreen)
        {
            views.backButton.setVisibility(View.VISIBLE);
        } else
        {
            views.backButton.setVisibility(View.GONE);
        }

        // Parental icons and the button groups are reset on every refresh, so the more/less panel
        // starts collapsed to the first group.
        updateParentalIcons();
        resetControlGroups();

        if (!isOrientationUpdated)
        {
            return;
        }

        updateOrientationButton();

        // The edge constraints below pin the layout to the parent on all four sides.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);

        if (!isFullscreen && !isTelevision)
        {
            // Controls under the player
            layoutParams.setMargins(0, 0, 0, 0);
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(0);

            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

            views.playbackLayout.setLayoutParams(layoutParams);

            ConstraintLayout.LayoutParams titleParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

            // Phones get 8 dp side margins for the program title; tablets and TV get 16 dp.
            if (!isTelevision && !AppUtils.isTablet(this))
            {
                titleParams.setMargins(
                        DensityUtils.dpToPx(this, 8.0F),
                        DensityUtils.dpToPx(this, 8.0F),
                        DensityUtils.dpToPx(this, 8.0F),
                        0);

                titleParams.setMarginStart(DensityUtils.dpToPx(this, 8.0F));
                titleParams.setMarginEnd(DensityUtils.dpToPx(this, 8.0F));
            } else
            {
                titleParams.setMargins(
                        DensityUtils.dpToPx(this, 16.0F),
                        DensityUtils.dpToPx(this, 8.0F),
                        DensityUtils.dpToPx(this, 16.0F),
                        0);

                titleParams.setMarginStart(DensityUtils.dpToPx(this, 16.0F));
                titleParams.setMarginEnd(DensityUtils.dpToPx(this, 16.0F));
            }

            titleParams.startToEnd = views.channelLogo.getId();
            titleParams.endToStart = views.timeText.getId();
            titleParams.topToBottom = views.channelName.getId();

            views.programTitle.setLayoutParams(titleParams);

            views.controlsLayout.setBackgroundColor(getResources().getColor(R.color.colorCharcoalGrey));

            // Embedded phone mode hides the channel name, next title, logo and letter; only the
            // program title stays, in white.
            views.channelName.setVisibility(View.GONE);
            views.nextProgramTitle.setVisibility(View.GONE);
            views.nextProgramLabel.setVisibility(View.GONE);

            views.channelLogo.setVisibility(View.GONE);
            views.channelLetter.setVisibility(View.GONE);

            views.programTitle.setTextColor(Color.WHITE);
        } else
        {
            if (isTelevision && !isFullscreen)
            {
                layoutParams.setMargins(0, 0, 0, 0);
                layoutParams.setMarginStart(0);
                layoutParams.setMarginEnd(0);

                views.controlsLayout.setBackgroundColor(getResources().getColor(R.color.colorCharcoalGrey));
            } else
            {
                // Popup over the full-screen player
                layoutParams.setMargins(
                        DensityUtils.dpToPx(this, 16.0F),
                        DensityUtils.dpToPx(this, 16.0F),
                        DensityUtils.dpToPx(this, 16.0F),
                        DensityUtils.dpToPx(this, 16.0F)
                );
                layoutParams.setMarginStart(DensityUtils.dpToPx(this, 16.0F));
                layoutParams.setMarginEnd(DensityUtils.dpToPx(this, 16.0F));

                views.controlsLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.popup_background_v2));
            }

            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

            views.playbackLayout.setLayoutParams(layoutParams);

            ConstraintLayout.LayoutParams titleParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

            if (!isTelevision && !AppUtils.isTablet(this))
            {
                titleParams.setMargins(
                        DensityUtils.dpToPx(this, 8.0F),
                        DensityUtils.dpToPx(this, 4.0F),
                        DensityUtils.dpToPx(this, 8.0F),
                        0);

                titleParams.setMarginStart(DensityUtils.dpToPx(this, 8.0F));
                titleParams.setMarginEnd(DensityUtils.dpToPx(this, 8.0F));
            } else
            {
                titleParams.setMargins(
                        DensityUtils.dpToPx(this, 16.0F),
                        DensityUtils.dpToPx(this, 4.0F),
                        DensityUtils.dpToPx(this, 16.0F),
                        0);

                titleParams.setMarginStart(DensityUtils.dpToPx(this, 16.0F));
                titleParams.setMarginEnd(DensityUtils.dpToPx(this, 16.0F));
            }

            titleParams.startToEnd = views.channelLogo.getId();
            titleParams.endToStart = views.timeText.getId();
            titleParams.topToBottom = views.channelName.getId();

            views.programTitle.setLayoutParams(titleParams);

            views.channelName.setVisibility(View.VISIBLE);
            views.nextProgramTitle.setVisibility(View.VISIBLE);
            views.nextProgramLabel.setVisibility(View.VISIBLE);

            views.channelLogo.setVisibility(View.VISIBLE);
            views.channelLetter.setVisibility(View.VISIBLE);

            views.programTitle.setTextColor(getResources().getColor(R.color.colorAccent));
        }
    }

    private boolean isParentalControl()
    {
        return AppSettings.isBlocked(ChannelState.getCurrentChannel());
    }

    private void onChannelMenuClick(View v)
    {
        showChannelMenu(ChannelState.getCurrentChannel());
    }

    /**
     * Builds a new pair of player listeners. Most overrides only forward to the defaults. The ones
     * that act are the first frame (parental lock and timeshift detection), play-when-ready and
     * state changes (both go to updatePlaybackState), errors, and track changes.
     */
    private void createPlayerListeners()
    {
        componentListener = new VideoListener()
        {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
            {
                VideoListener.super.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
            }

            @Override
            public void onRenderedFirstFrame()
            {
                updateVideoLayout();

                // A locked channel is playing the bundled placeholder from buildMediaSource. At
                // its first frame it is stopped, the lock hint appears, and the play button is
                // made fully transparent so it stays invisible over the hint.
                if (isParentalControlEnabled && isParentalControl() && !settings.isParentalUnlocked())
                {
                    // Locked channel: stop and show parental hint
                    player.stop();

                    binding.videoParentalControl.parentalLayout.setVisibility(View.VISIBLE);

                    binding.videoPlayButton.playButtonLayout.setAlpha(0.0F);
                } else
                {
                    // A window that is seekable but not dynamic belongs to a finite stream rather
                    // than a live one; outside archive mode this switches to the timeshift player
                    // once and redraws the bar from the stream's duration. Any other stream clears
                    // both timeshift flags.
                    if (!isArchiveMode && !player.isCurrentWindowDynamic() && player.isCurrentWindowSeekable())
                    {
                        if (!isTimeshiftPlayer)
                        {
                            isTimeshiftPlayer = true;

                            // Called before isTimeshiftPause is set, because
                            // updateProgressBarDisplay does nothing while that flag is true.
                            updateProgressBarDisplay(false);

                            isTimeshiftPause = true;
                        }
                    } else
                    {
                        isTimeshiftPlayer = false;
                        isTimeshiftPause = false;
                    }

                    // Hide parental hint
                    binding.videoParentalControl.parentalLayout.setVisibility(View.GONE);

                    binding.videoPlayButton.playButtonLayout.setAlpha(1.0F);
                }
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height)
            {
                VideoListener.super.onSurfaceSizeChanged(width, height);
            }
        };

        eventListener = new Player.EventListener()
        {
            @Override
            public void onIsLoadingChanged(boolean isLoading)
            {
                Player.EventListener.super.onIsLoadingChanged(isLoading);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying)
            {
                Player.EventListener.super.onIsPlayingChanged(isPlaying);
            }

            @Override
            public void onLoadingChanged(boolean isLoading)
            {
                Player.EventListener.super.onLoadingChanged(isLoading);
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason)
            {
                Player.EventListener.super.onMediaItemTransition(mediaItem, reason);
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason)
            {
                updatePlaybackState();
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
            {
                Player.EventListener.super.onPlaybackParametersChanged(playbackParameters);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState)
            {
                updatePlaybackState();
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason)
            {
                Player.EventListener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
            }

            // The first failure gets one silent reload. Each later failure in the same run stops
            // the player and shows a message chosen by error type. Source errors other than
            // certificate failures show the reload overlay and, while attempts are at most 5,
            // schedule another reload in 2 s; certificate errors show a fixed message with no
            // retry. Renderer errors point to the renderer setting.
            @Override
            public void onPlayerError(ExoPlaybackException error)
            {
                // First error: retry once
                if (isPlayerRetryEnable && player != null)
                {
                    isPlayerRetryEnable = false;

                    // This particular source error sets forceHlsRenderer, so the silent reload
                    // treats the URL as HLS.
                    if (error.type == ExoPlaybackException.TYPE_SOURCE && error.getSourceException() instanceof UnrecognizedInputFormatException)
                    {
                        forceHlsRenderer = true;
                    }

                    reloadPlayer(false);

                    return;
                }

                isPlayWhenReadyManual = false;

                binding.videoView.setBackgroundColor(Color.BLACK);
                binding.videoView.setShutterBackgroundColor(Color.BLACK);

                if (player != null)
                {
                    player.stop();
                }

                int errorType = error.type;

                if (errorType == ExoPlaybackException.TYPE_SOURCE)
                {
                    // Source error
                    if (!(error.getSourceException().getCause() instanceof SSLException))
                    {
                        if (playerRetryAttempts <= 5)
                        {
                            if (AppUtils.isComplexScriptLanguage())
                            {
                                binding.videoReload.reloadText.setText(getString(R.string.source_reload_auto, String.valueOf(5), String.valueOf(playerRetryAttempts)));
                            } else
                            {
                                binding.videoReload.reloadText.setText(getString(R.string.source_reload_auto, String.valueOf(playerRetryAttempts), String.valueOf(5)));
                            }

                            reloadHandler.postDelayed(sourceReloadRunnable, 2000L);
                        } else
                        {
                            binding.videoReload.reloadText.setText(R.string.source_reload);
                        }

                        binding.videoReload.reloadLayout.setVisibility(View.VISIBLE);
                    } else
                    {
                        binding.videoSourceError.errorText.setText(R.string.source_certificate_error);

                        binding.videoSourceError.errorLayout.setVisibility(View.VISIBLE);
                    }
                } else if (errorType == ExoPlaybackException.TYPE_RENDERER)
                {
                    // Renderer error
                    binding.videoSourceError.errorText.setText(getString(R.string.source_renderer_error, getString(R.string.renderer_mode_title)));

                    binding.videoSourceError.errorLayout.setVisibility(View.VISIBLE);
                } else if (errorType == ExoPlaybackException.TYPE_UNEXPECTED && playerRetryAttempts == 1 && !AppUtils.shouldRebootVideoPlayer(ChannelDetailsActivity.this))
                {
                    // Unexpected error: suggest restarting the player on mode change
                    binding.videoReload.reloadText.setText(getString(R.string.error_turn_on_restart_player_in_settings, getString(R.string.settings_restart_player_on_change_mode_title)));

                    // Here the reload follows after 5 s instead of 2. This branch is reached only
                    // on the first attempt and only while the restart-player setting is off.
                    reloadHandler.postDelayed(sourceReloadRunnable, 5000L);

                    binding.videoReload.reloadLayout.setVisibility(View.VISIBLE);
                } else
                {
                    binding.videoSourceError.errorText.setText(R.string.source_unexpected_error);

                    binding.videoSourceError.errorLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
            {
                Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
            }

            @Override
            public void onPositionDiscontinuity(int reason)
            {
                Player.EventListener.super.onPositionDiscontinuity(reason);
            }

            @Override
            public void onRepeatModeChanged(int repeatMode)
            {
                Player.EventListener.super.onRepeatModeChanged(repeatMode);
            }

            @Override
            public void onSeekProcessed()
            {
                Player.EventListener.super.onSeekProcessed();
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
            {
                Player.EventListener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason)
            {
                Player.EventListener.super.onTimelineChanged(timeline, reason);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason)
            {
                Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
            }

            // Stores the new selections for the track dialogs and switches each track button
            // between its full and empty icon, depending on whether TrackDialogFragment finds
            // selectable tracks of that type.
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray selections)
            {
                trackSelections = selections;

                // Audio tracks
                if (TrackDialogFragment.hasSelectableTracks(trackSelector, player, C.TRACK_TYPE_AUDIO))
                {
                    views.audioButton.setImageDrawable(ContextCompat.getDrawable(ChannelDetailsActivity.this, R.drawable.ic_24_audio_stream));
                } else
                {
                    views.audioButton.setImageDrawable(ContextCompat.getDrawable(ChannelDetailsActivity.this, R.drawable.ic_24_audio_stream_empty));
                }

                // Text tracks
                if (TrackDialogFragment.hasSelectableTracks(trackSelector, player, C.TRACK_TYPE_TEXT))
                {
                    views.subtitlesButton.setImageDrawable(ContextCompat.getDrawable(ChannelDetailsActivity.this, R.drawable.ic_24_subtitles));
                } else
                {
                    views.subtitlesButton.setImageDrawable(ContextCompat.getDrawable(ChannelDetailsActivity.this, R.drawable.ic_24_subtitles_empty));
                }
            }
        };
    }

    private boolean isFavourite()
    {
        return AppSettings.isFavourite(ChannelState.getCurrentChannel());
    }

    /**
     * Stacked layout for portrait: video, controls, tabs, pager and banner from top to bottom, all
     * full width. A horizontal weight of -1 means no weight, unlike the equal split of the
     * landscape chain.
     */
    private void applyPortraitLayout()
    {
        ConstraintLayout.LayoutParams rootParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        rootParams.horizontalWeight = -1.0F;

        rootParams.setMargins(0, 0, 0, 0);
        rootParams.setMarginStart(0);
        rootParams.setMarginEnd(0);

        rootParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        rootParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        rootParams.bottomToTop = binding.controlsFrame.getId();
        rootParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        rootParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        rootParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        rootParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
        rootParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

        binding.videoFrame.setLayoutParams(rootParams);

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, DensityUtils.dpToPx(this, 1.0F), 0, DensityUtils.dpToPx(this, 1.0F));
        layoutParams.setMarginStart(0);
        layoutParams.setMarginEnd(0);

        layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.topToBottom = binding.videoFrame.getId();
        layoutParams.bottomToTop = binding.channelTabsFrame.getId();
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

        binding.controlsFrame.setLayoutParams(layoutParams);

        layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.topToBottom = binding.controlsFrame.getId();
        layoutParams.bottomToTop = binding.viewPagerFrame.getId();
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

        binding.channelTabsFrame.setLayoutParams(layoutParams);

        layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);

        layoutParams.horizontalWeight = -1.0F;
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.setMarginStart(0);
        layoutParams.setMarginEnd(0);

        layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.topToBottom = binding.channelTabsFrame.getId();

        if (binding.adBanner != null)
        {
            layoutParams.bottomToTop = binding.adBanner.getId();
        }

        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

        binding.viewPagerFrame.setLayoutParams(layoutParams);

        layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(0, DensityUtils.dpToPx(this, 1.0F), 0, 0);
        layoutParams.setMarginStart(0);
        layoutParams.setMarginEnd(0);

        layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.topToBottom = binding.viewPagerFrame.getId();
        layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

        if (binding.adBanner != null)
        {
            binding.adBanner.setLayoutParams(layoutParams);
        }
    }

    /**
     * Cancels any pending automatic reload, spins the button one full turn from its current angle,
     * and resumes playback when the spin ends. Adding 360 to the current rotation keeps repeated
     * presses spinning.
     */
    private void onReloadClick(View v)
    {
        reloadHandler.removeCallbacks(sourceReloadRunnable);

        binding.videoReload.reloadButton.animate().rotation(binding.videoReload.reloadButton.getRotation() + 360.0F).withEndAction(() -> resumePlayback()).start();
    }

    /**
     * Channels with a source and no archive days get only the EPG tab, with paging disabled.
     * Otherwise both tabs show: archive mode opens the archive tab on the next animation frame,
     * live playback the EPG tab.
     */
    private void updateTabs()
    {
        // No archive days: only the EPG tab
        if (!ChannelState.getCurrentChannel().getSource().isEmpty() && ChannelState.getCurrentChannel().getCatchupDays() < 1)
        {
            binding.channelTabsFrame.setVisibility(View.GONE);
            binding.viewPager.setCurrentItem(0, true);
            binding.viewPager.setEnabled(false);
        } else
        {
            binding.channelTabsFrame.setVisibility(View.VISIBLE);
            binding.viewPager.setEnabled(true);

            if (isArchiveMode)
            {
                binding.tabs.postOnAnimation(() -> showArchiveTab());
            } else
            {
                binding.viewPager.setCurrentItem(0, true);
            }
        }
    }

    private void onDetailsClick(View v)
    {
        showProgramDetails(ChannelState.getCurrentChannel().getBroadcastName(), ChannelState.getCurrentChannel().getBroadcastDescription(),
                ChannelState.getCurrentChannel().getBroadcastStart(), isArchiveMode);
    }

    /**
     * Text for the remaining time. Live playback computes it from the broadcast end and the clock;
     * archive and timeshift use the counter passed in. For example, 3 725 seconds left gives
     * "01:02:05". The method also makes the time text visible, and the next-program label in full
     * screen or on TV.
     */
    private String formatTimeLeft(long broadcastEnd, int secondsLeft)
    {
        if (!isArchiveMode && !isTimeshiftPlayer)
        {
            secondsLeft = (int) (broadcastEnd - AppUtils.getCurrentEpochSeconds());
        }

        views.timeText.setVisibility(View.VISIBLE);

        if (isFullscreen || isTelevision)
        {
            views.nextProgramLabel.setVisibility(View.VISIBLE);
        }

        return formatDuration(secondsLeft);
    }

    private void dismissOverlayDialog()
    {
        if (overlayDialog != null)
        {
            overlayDialog.dismiss();
        }
    }

    /**
     * Runs on the I/O scheduler and emits the current group's channels unless the subscriber is
     * already disposed.
     */
    private void loadChannels(SingleEmitter<List<Channel>> emitter)
    {
        if (!emitter.isDisposed())
        {
            emitter.onSuccess(ChannelListUtils.getChannels(this, ChannelState.getCurrentGroup().getName()));
        }
    }

    private void resetSeekBarAlpha()
    {
        views.seekBar.getProgressDrawable().setAlpha(255);
    }

    private void onSubtitleDialogDismissed(DialogInterface dialog)
    {
        isSubtitleDialog = false;
    }

    /**
     * One tick of the seek bar. Archive and timeshift set progress to the bar's max minus the
     * remaining seconds, then count the remaining seconds down by one: a 3 600 s program with 3
     * 000 s left shows 600, then 2 999 remain. Live playback shows the seconds since the program
     * started. For an archive program still on air, the secondary bar marks how much of it already
     * exists.
     */
    private void updateProgressBar()
    {
        Channel channel = ChannelState.getCurrentChannel();

        views.timeText.setText(formatTimeLeft(ChannelState.getCurrentChannel().getBroadcastEnd(), ChannelState.getCurrentChannel().getBroadcastDurationInSeconds()));

        if (isArchiveMode)
        {
            views.seekBar.setProgress(views.seekBar.getMax() - ChannelState.getCurrentChannel().getBroadcastDurationInSeconds());

            // Mark the part of the program that is already available
            if (ChannelState.getCurrentChannel().getBroadcastEnd() > AppUtils.getCurrentEpochSeconds())
            {
                // For example, a program that started 900 s ago gets secondary progress 900, and
                // onSeekProgress pulls drags past that point back to it.
                views.seekBar.setSecondaryProgress((int) (AppUtils.getCurrentEpochSeconds()
                        - ChannelState.getCurrentChannel().getBroadcastStart()));
            } else
            {
                views.seekBar.setSecondaryProgress(0);
            }

            channel.setBroadcastDurationInSeconds(channel.getBroadcastDurationInSeconds() - 1);
        } else
        {
            if (isTimeshiftPlayer)
            {
                views.seekBar.setProgress(views.seekBar.getMax() - channel.getBroadcastDurationInSeconds());
                channel.setBroadcastDurationInSeconds(channel.getBroadcastDurationInSeconds() - 1);
            } else
            {
                views.seekBar.setProgress(getLiveProgress(channel.getBroadcastDurationInSeconds(), channel.getBroadcastStart()));
            }

            views.seekBar.setSecondaryProgress(0);
        }

        ChannelState.setCurrentChannel(channel);
    }

    /**
     * Finds the current resize mode in the list and moves to the next one, wrapping from the last
     * to the first: fit, fill, zoom, fixed height, fixed width, then fit again. The new mode is
     * saved per channel, orientation and screen mode and named in a toast. A mode that is not in
     * the list changes nothing.
     */
    private void onResizeModeClick(List<Integer> resizeModes, List<String> resizeTitles, View v)
    {
        for (int i = 0; i < resizeModes.size(); i++)
        {
            if (!resizeModes.get(i).equals(binding.videoView.getResizeMode()))
            {
                continue;
            }

            // Switch to the next mode in the list
            int nextIndex = i == resizeModes.size() - 1 ? 0 : i + 1;

            binding.videoView.setResizeMode(resizeModes.get(nextIndex));
            AppSettings.setVideoScaling(ChannelState.getCurrentChannel(), getResources().getConfiguration().orientation, isFullscreen,
                    resizeModes.get(nextIndex));

            AppUtils.showCustomToast(this, resizeTitles.get(nextIndex));
            break;
        }
    }

    private void onAudioDialogDismissed(DialogInterface dialog)
    {
        isAudioDialog = false;
    }

    private void onChannelListClick(View v)
    {
        showChannelMenu(null);
    }

    /**
     * A new renderer mode only reaches a newly built player, so the player is rebuilt and reloaded
     * when the mode differs from the one captured when the dialog opened.
     */
    private void onRendererDialogDismissed(int previousRendererMode, DialogInterface dialog)
    {
        // Restart player when renderer mode was changed
        if (previousRendererMode != AppSettings.getRendererMode(ChannelState.getCurrentChannel()))
        {
            initPlayer();
            reloadPlayer(false);
        }

        isRendererDialog = false;
    }

    /**
     * Moves the music stream volume one step without the system volume panel, then shows the level
     * overlay. volumeChanging is held during the call, so the bar's listener, fired when
     * updateVolumeDisplay sets the progress, applies the value and hides the controls. Returning
     * true consumes the key, so the default handling does not change the volume a second time.
     */
    private boolean changeVolume(boolean raise)
    {
        volumeChanging = true;

        try
        {
            if (raise)
            {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            } else
            {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            }
        } catch (SecurityException exception)
        {
            exception.printStackTrace();
        }

        updateVolumeDisplay();

        volumeChanging = false;

        return true;
    }

    private void onFavouriteClick(View v)
    {
        toggleFavourite();
    }

    /**
     * Reload path behind the reload button: requests playback, moves the archive start 3 seconds
     * forward, reloads the source, and reloads the EPG list, plus the archive list during live
     * playback.
     */
    private void resumePlayback()
    {
        if (player != null)
        {
            player.setPlayWhenReady(true);
        }

        if (isArchiveMode)
        {
            timeshiftPosition += 3L;
        }

        reloadPlayer(false);

        if (epgFragment != null)
        {
            epgFragment.startLoader();
        }

        if (detailsFragment != null && !isArchiveMode)
        {
            detailsFragment.loadArchive();
        }
    }

    /**
     * A double tap toggles full screen unless a volume change is in progress or the level overlay
     * is up; the return value says whether the tap was used.
     */
    private boolean toggleFullscreen()
    {
        if (!volumeChanging && binding.videoVolumeBrightness.levelLayout.getVisibility() != View.VISIBLE)
        {
            if (!isFullscreen)
            {
                showFullscreen(false);
            } else
            {
                exitFullscreen();
            }

            return true;
        }

        return false;
    }

    /**
     * x and y are where the last double tap landed. A long press at exactly that point does
     * nothing; otherwise the menu opens, but only in full screen and only while no volume change
     * or level overlay is active.
     */
    private void onLongPressAction(MotionEvent event, float x, float y)
    {
        // Long press without a preceding double tap opens the channel menu
        if (!volumeChanging && binding.videoVolumeBrightness.levelLayout.getVisibility() != View.VISIBLE
                && (x != event.getX() || y != event.getY()) && isFullscreen)
        {
            showChannelMenu(ChannelState.getCurrentChannel());
        }
    }

    /**
     * Same toggle as the double tap, without the level-overlay check.
     */
    private void onFullscreenClick(View v)
    {
        if (!isFullscreen)
        {
            showFullscreen(false);
        } else
        {
            exitFullscreen();
        }
    }

    private void onBackClick(View v)
    {
        onBackPressed();
    }

    /**
     * In full screen a single tap hides visible controls, or shows them for 6 s while playing and
     * with no timeout while paused; embedded, it toggles play and pause. Nothing happens without a
     * player or while a volume change or level overlay is active.
     */
    private boolean onSingleTap()
    {
        if (!volumeChanging && binding.videoVolumeBrightness.levelLayout.getVisibility() != View.VISIBLE)
        {
            if (player != null)
            {
                if (isFullscreen)
                {
                    if (binding.controlsView.isVisible())
                    {
                        setControlsVisible(false, 0.9F, 6000);
                    } else if (player.getPlayWhenReady())
                    {
                        setControlsVisible(true, 0.9F, 6000);
                    } else
                    {
                        setControlsVisible(true, 0.9F, 0);
                    }
                } else
                {
                    // Toggle play/pause
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Horizontal flings on the video: left goes to the next channel and right to the previous, or
     * for archive and timeshift they step back and forward. Up opens the program details and down
     * the channel menu, both only in full screen.
     */
    private boolean onSwipeGesture(SwipeGestureListener.SwipeDirection swipeDirection)
    {
        if (!volumeChanging && binding.videoVolumeBrightness.levelLayout.getVisibility() != View.VISIBLE)
        {
            if (swipeDirection == SwipeGestureListener.SwipeDirection.up && isFullscreen)
            {
                views.detailsButton.callOnClick();
                return true;
            }

            if (swipeDirection == SwipeGestureListener.SwipeDirection.down && isFullscreen)
            {
                showChannelMenu(null);
                return true;
            }

            if (swipeDirection == SwipeGestureListener.SwipeDirection.left)
            {
                if (!isArchiveMode && !isTimeshiftPlayer)
                {
                    switchChannel(true, false);
                } else
                {
                    offsetArchiveProgress(false);
                }
                return true;
            }

            if (swipeDirection == SwipeGestureListener.SwipeDirection.right)
            {
                if (!isArchiveMode && !isTimeshiftPlayer)
                {
                    switchChannel(false, false);
                } else
                {
                    offsetArchiveProgress(true);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the controls' timeout on every dialog key, with none while paused so they stay up, and
     * returns false so the key is still handled normally.
     */
    private boolean onFullscreenDialogKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        // Keep controls visible while paused
        if (player != null)
        {
            if (player.getPlayWhenReady())
            {
                binding.controlsView.setShowTimeoutMs(6000);
            } else
            {
                binding.controlsView.setShowTimeoutMs(0);
            }
        }

        return false;
    }

    /**
     * Posted 60 ms after the overlay dialog is shown.
     */
    private void openFullscreen()
    {
        enterFullscreen(false);
    }

    /**
     * Vertical flings on the level bars: up is the next channel or a step back, down is the
     * previous channel or a step forward.
     */
    private boolean onVerticalSwipe(SwipeGestureListener.SwipeDirection swipeDirection)
    {
        if (!volumeChanging && binding.videoVolumeBrightness.levelLayout.getVisibility() != View.VISIBLE)
        {
            if (swipeDirection == SwipeGestureListener.SwipeDirection.up)
            {
                if (!isArchiveMode && !isTimeshiftPlayer)
                {
                    switchChannel(true, false);
                } else
                {
                    offsetArchiveProgress(false);
                }
                return true;
            }

            if (swipeDirection == SwipeGestureListener.SwipeDirection.down)
            {
                if (!isArchiveMode && !isTimeshiftPlayer)
                {
                    switchChannel(false, false);
                } else
                {
                    offsetArchiveProgress(true);
                }
                return true;
            }
        }

        return false;
    }

    private void toggleFavourite()
    {
        AppSettings.setFavourite(ChannelState.getCurrentChannel(), !isFavourite());
        updateFavouriteIcon();
    }

    private void onSystemUiVisibilityChange(int visibility)
    {
        // Any change of the system bars in the full-screen dialog is answered by applying
        // immersive mode again.
        SystemUiHelper.setImmersiveMode(fullscreenDialog);
    }

    private void showArchiveTab()
    {
        binding.viewPager.setCurrentItem(1, true);
    }

    /**
     * Switches the parental lock for the current session. Unless a password session is saved or
     * the lock is already open, the password dialog opens first and a fragment lifecycle callback
     * waits for a fragment view to be destroyed; if the unlocked state has changed by then, the
     * menu, icons and source are refreshed. The callback unregisters itself at the first such
     * event.
     */
    private void toggleParentalControl()
    {
        if (!isParentalControlEnabled)
        {
            return;
        }

        if (!settings.isParentalControlPasswordSessionSaved() && !settings.isParentalUnlocked())
        {
            // Ask for the password first
            FragmentManager fragmentManager = getSupportFragmentManager();
            new ParentalControlDialog(true, true, ChannelState.getCurrentChannel(), null).show(fragmentManager, "parentalControlFragment");
            fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks()
            {
                // Captured when the callback is created, right after the password dialog is
                // requested, so it holds the state from before any password was entered.
                final boolean wasUnlocked = settings.isParentalUnlocked();

                @Override
                public void onFragmentActivityCreated(FragmentManager manager, Fragment fragment, Bundle bundle)
                {
                    super.onFragmentActivityCreated(manager, fragment, bundle);
                    setControlsVisible(false, 0.9F, 6000);
                }

                @Override
                public void onFragmentViewDestroyed(FragmentManager manager, Fragment fragment)
                {
                    super.onFragmentViewDestroyed(manager, fragment);

                    if (settings.isParentalUnlocked() != wasUnlocked)
                    {
                        invalidateOptionsMenu();
                        updateParentalIcons();
                        reloadPlayer(false);
                    }

                    fragmentManager.unregisterFragmentLifecycleCallbacks(this);
                }
            }, false);
        } else
        {
            // With a saved session or an open lock, the state flips directly and the source
            // reloads, switching between the placeholder video and the real stream.
            settings.setParentalUnlocked(!settings.isParentalUnlocked());
            invalidateOptionsMenu();
            updateParentalIcons();
            reloadPlayer(false);
        }
    }

    /**
     * Builds the item handed to CastPlayer: a MediaInfo with title, logo, stream type and a MIME
     * type chosen the way buildMediaSource chooses its source, wrapped as a queue item and stored
     * in the MediaItem's tag. A non-empty image path is passed to Cast as given.
     */
    private MediaItem buildMediaItem(Uri uri)
    {
        // Live playback goes to Cast as a live stream. Archive and timeshift are sent as
        // buffered, with the program title as subtitle.
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, ChannelState.getCurrentChannel().getName());

        if (!ChannelState.getCurrentChannel().getImage().isEmpty())
        {
            metadata.addImage(new WebImage(Uri.parse(ChannelState.getCurrentChannel().getImage())));
        }

        int streamType;

        if (!isArchiveMode && !isTimeshiftPlayer)
        {
            streamType = MediaInfo.STREAM_TYPE_LIVE;
        } else
        {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, ChannelState.getCurrentChannel().getBroadcastName());
            streamType = MediaInfo.STREAM_TYPE_BUFFERED;
        }

        // RTSP takes the branch of other links.
        int contentType = Util.inferContentType(uri);
        String mimeType;

        // DASH, Smooth Streaming and HLS map to their own MIME types. Other links count as HLS
        // when they look like a playlist or HLS is forced, else MP4 when the URL mentions .mp4,
        // else a bare "video" type. Any other inferred type throws.
        switch (contentType)
        {
            case C.TYPE_DASH:
                mimeType = "application/dash+xml";
                break;

            case C.TYPE_SS:
                mimeType = "application/vnd.ms-sstr+xml";
                break;

            case C.TYPE_HLS:
                mimeType = "application/x-mpegURL";
                break;

            case C.TYPE_RTSP:
            case C.TYPE_OTHER:
                if (!uri.toString().contains("=m3u") && !uri.toString().contains(".m3u") && !forceHlsRenderer)
                {
                    mimeType = uri.toString().contains(".mp4") ? "video/mp4" : "video";
                } else
                {
                    mimeType = "application/x-mpegURL";
                }
                break;

            default:
                throw new IllegalStateException("Unsupported type: " + contentType);
        }

        MediaInfo.Builder infoBuilder = new MediaInfo.Builder(uri.toString());
        infoBuilder.setStreamType(streamType);
        infoBuilder.setContentType(mimeType);
        infoBuilder.setMetadata(metadata);
        MediaInfo info = infoBuilder.build();

        MediaQueueItem item = new MediaQueueItem.Builder(info).build();
        MediaItem.Builder itemBuilder = new MediaItem.Builder();
        itemBuilder.setUri(uri);
        itemBuilder.setTag(item);
        return itemBuilder.build();
    }

    /**
     * Embedded only: when the video frame is as tall as the whole details layout, the player
     * background takes the primary colour; otherwise it is black.
     */
    private void onVideoFrameLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        if (!isFullscreen)
        {
            // Player takes the whole screen: blend it with the background
            if (binding.videoFrame.getMeasuredHeight() == binding.channelDetailsLayout.getMeasuredHeight())
            {
                binding.videoView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                binding.videoView.setShutterBackgroundColor(getResources().getColor(R.color.colorPrimary));
            } else
            {
                binding.videoView.setBackgroundColor(Color.BLACK);
                binding.videoView.setShutterBackgroundColor(Color.BLACK);
            }
        }
    }

    private void onDetailsDialogDismissed(DialogInterface dialog)
    {
        isDetailsDialog = false;
    }

    /**
     * Reverses enterFullscreen. It clears the flag, puts the fullscreen button back, detaches
     * everything from the dialog and adds the video view, overlays and controls back into the
     * embedded frames in drawing order. Then it resets the minimum sizes, layouts, controls,
     * system UI, clock and orientation, and either rebuilds the player or restarts playlist
     * trimming, following the same setting as on entry.
     */
    private void exitFullscreen()
    {
        isFullscreen = false;

        // Set button icon
        views.fullscreenButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_24_fullscreen_in));

        if (AppUtils.isFullScreenAtStart(this))
        {
            views.secondGroupFrame.removeView(views.fullscreenButton);
            views.firstGroupFrame.addView(views.fullscreenButton);
        }

        // Detach views from the dialog
        if (binding.videoView.getParent() != null && ((ViewGroup) binding.videoView.getParent()).getChildCount() > 0)
        {
            ((ViewGroup) binding.videoView.getParent()).removeAllViews();
        }

        // Return player and overlays to "videoFrame"
        binding.videoFrame.addView(binding.videoView);
        binding.videoFrame.addView(binding.videoSourceError.rootView2);
        binding.videoFrame.addView(binding.videoPlayButton.rootView2);
        binding.videoFrame.addView(binding.videoSeekMinutes.rootView2);
        binding.videoFrame.addView(binding.videoReload.rootView2);
        binding.videoFrame.addView(binding.videoParentalControl.rootView2);

        if (binding.videoFocus != null)
        {
            binding.videoFrame.addView(binding.videoFocus.rootView2);
        }

        binding.videoFrame.addView(binding.videoClock.rootView2);
        binding.videoFrame.addView(binding.videoVolumeBrightness.rootView2);

        // Return player controls to "controlsFrame"
        binding.controlsFrame.addView(binding.controlsView);

        // Reset minimal sizes
        binding.videoFrame.setMinimumHeight(0);
        binding.videoFrame.setMinimumWidth(0);
        binding.controlsFrame.setMinimumHeight(0);
        binding.controlsFrame.setMinimumWidth(0);

        updateVideoLayout();

        updateControls(true);

        // Outside full screen setControlsVisible acts only on alpha 1; a timeout of 0 keeps the
        // embedded controls up.
        setControlsVisible(true, 1.0F, 0);

        SystemUiHelper.hideSystemUi(this, null);

        if (AppUtils.shouldShowClock(this) && !isTelevision)
        {
            dateTimeHandler.removeCallbacks(clockRunnable);

            binding.videoClock.clockContainer.setVisibility(View.GONE);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        binding.channelDetailsLayout.setBackgroundColor(Color.TRANSPARENT);

        if (fullscreenDialog != null)
        {
            fullscreenDialog.dismiss();
        }

        views.fullscreenButton.requestFocus();

        if (AppUtils.shouldRebootVideoPlayer(this))
        {
            initPlayer();
            reloadPlayer(false);
        } else
        {
            PlaylistLoader.stopTrimming();
            PlaylistLoader.restartTrimming(this);
        }

        // The black overlay dialog stays up 60 ms longer than the full-screen dialog.
        new Handler(Looper.getMainLooper()).postDelayed(() -> dismissOverlayDialog(), 60L);
    }

    private void onParentalControlClick(View v)
    {
        toggleParentalControl();
    }

    private void onFullscreenParentalControlClick(View v)
    {
        toggleParentalControl();
    }

    /**
     * On non-TV devices, removes any previous banner views and hides the banner container, then
     * calls loadBannerAd unless the refactoring setting is on.
     */
    private void showAdBanner()
    {
        if (isTelevision)
        {
            return;
        }

        if (binding.adBanner != null)
        {
            if (binding.adBanner.getChildCount() > 0)
            {
                binding.adBanner.removeAllViews();
            }

            binding.adBanner.setVisibility(View.GONE);
        }

        if (AppSettings.isPlaylistRefactoringEnabled())
        {
            return;
        }

        loadBannerAd();
    }

    /**
     * Shows a brightness level out of maxProgress as a percentage with an icon: above 65 high,
     * above 35 medium, otherwise low. Only automatic mode at 100 percent keeps the auto icon; any
     * other level sets the stored mode to manual. The percent sign goes first in RTL layouts, and
     * the overlay hides 1.2 s after the last change.
     */
    private void updateBrightnessDisplay(int progress, int maxProgress)
    {
        int percent = AppUtils.percentage(progress, maxProgress);

        binding.videoVolumeBrightness.brightnessSeekBar.setProgress(progress);

        String percentText = AppUtils.isRtlLayout(this) ? "%".concat(String.valueOf(percent))
                : String.valueOf(percent).concat("%");

        binding.videoVolumeBrightness.textViewVolumeBrightness.setText(percentText);

        int icon;

        if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC && percent == 100)
        {
            icon = R.drawable.ic_48_brightness_auto;
        } else
        {
            brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;

            if (percent > 65)
            {
                icon = R.drawable.ic_48_brightness_high;
            } else if (percent > 35)
            {
                icon = R.drawable.ic_48_brightness_medium;
            } else
            {
                icon = R.drawable.ic_48_brightness_low;
            }
        }

        binding.videoVolumeBrightness.imageViewVolumeBrightness.setImageDrawable(ContextCompat.getDrawable(this, icon));

        binding.videoVolumeBrightness.levelLayout.setVisibility(View.VISIBLE);

        controlsHandler.removeCallbacks(disableOverlayRunnable);
        controlsHandler.postDelayed(disableOverlayRunnable, 1200L);
    }

    /**
     * Loads the current group's channel list off the main thread. The subscription is tracked in
     * disposable; failures are ignored and leave channelList as it was.
     */
    private void loadChannelList()
    {
        Single.<List<Channel>>create(emitter -> loadChannels(emitter)).subscribeOn(Schedulers.io()).subscribe(new SingleObserver<List<Channel>>()
        {
            @Override
            public void onSubscribe(Disposable subscription)
            {
                disposable.add(subscription);
            }

            @Override
            public void onSuccess(List<Channel> channels)
            {
                channelList = channels;
            }

            @Override
            public void onError(Throwable throwable)
            {
            }
        });
    }

    /**
     * Shows or hides the seek thumb and turns the bar's input on or off. The progress drawable's
     * alpha is set back to full on the next loop pass, so the played part stays opaque in either
     * state.
     */
    private void setSeekEnabled(boolean enabled)
    {
        if (enabled)
        {
            views.seekBar.getThumb().setAlpha(255);
        } else
        {
            views.seekBar.getThumb().setAlpha(0);
        }

        views.seekBar.setEnabled(enabled);
        views.seekBar.setClickable(enabled);
        views.seekBar.setFocusable(enabled);
        views.seekBar.post(() -> resetSeekBarAlpha());
    }

    /**
     * Takes the next, previous, rewind and fast-forward keys before focused views see them and
     * sends the key-down to onKeyDown; key-ups and other keys continue through normal dispatch.
     * Both the activity and the full-screen dialog call this from dispatchKeyEvent.
     */
    private boolean handleMediaKey(KeyEvent event)
    {
        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    onKeyDown(event.getKeyCode(), event);
                    return true;
                }
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * Reads the music stream level into the volume bar and overlay. Icons: above 65 percent high,
     * above 35 medium, above 0 low, and 0 off. The overlay hides 1.2 s after the last change.
     */
    private void updateVolumeDisplay()
    {
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int percent = AppUtils.percentage(streamVolume, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        binding.videoVolumeBrightness.volumeSeekBar.setProgress(streamVolume);

        String percentText = AppUtils.isRtlLayout(this) ? "%".concat(String.valueOf(percent))
                : String.valueOf(percent).concat("%");

        binding.videoVolumeBrightness.textViewVolumeBrightness.setText(percentText);

        int icon;

        if (percent > 65)
        {
            icon = R.drawable.ic_48_volume_high;
        } else if (percent > 35)
        {
            icon = R.drawable.ic_48_volume_medium;
        } else
        {
            icon = percent > 0 ? R.drawable.ic_48_volume_low : R.drawable.ic_48_volume_off;
        }

        binding.videoVolumeBrightness.imageViewVolumeBrightness.setImageDrawable(ContextCompat.getDrawable(this, icon));

        binding.videoVolumeBrightness.levelLayout.setVisibility(View.VISIBLE);

        controlsHandler.removeCallbacks(disableOverlayRunnable);
        controlsHandler.postDelayed(disableOverlayRunnable, 1200L);
    }

    private void initAds()
    {
        if (!AppSettings.isPlaylistRefactoringEnabled() && !isTelevision)
        {
            loadStartupAd();
        }
    }

    /**
     * Formats seconds as hh:mm:ss and clamps negatives to zero: 3 725 gives "01:02:05" and -5
     * gives "00:00:00". %02d only pads, so 360 000 gives "100:00:00".
     */
    @SuppressLint("DefaultLocale")
    private String formatDuration(int seconds)
    {
        if (seconds < 0)
        {
            seconds = 0;
        }

        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    private void onMoreControlsClick(View v)
    {
        views.firstButtonsGroup.setVisibility(View.GONE);
        views.secondButtonsGroup.setVisibility(View.VISIBLE);
        views.lessButton.requestFocus();
    }

    /**
     * Key handling shared by the activity and the full-screen dialog. In full screen, the D-pad
     * moves between controls, details and the channel menu, and left and right switch channels for
     * live playback or step the position otherwise. OK is tracked so short and long presses can be
     * told apart. Volume, play, pause, stop and track keys act directly, and channel and page keys
     * switch channels even in archive mode. Returning false passes the key on.
     */
    private boolean handleKeyDown(KeyEvent event)
    {
        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (isFullscreen)
                {
                    if (binding.controlsView.isVisible())
                    {
                        if (!binding.controlsView.hasFocus())
                        {
                            views.playPauseButton.requestFocus();
                            return true;
                        }

                        // With controls focused, up goes to the seek bar first when seeking is
                        // possible; only a further up opens the details.
                        if ((isArchiveMode || isTimeshiftPlayer) && !views.seekBar.hasFocus())
                        {
                            views.seekBar.requestFocus();
                            return true;
                        }
                    }

                    views.detailsButton.callOnClick();
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (isFullscreen)
                {
                    if (binding.controlsView.isVisible())
                    {
                        // Down hides the controls unless, in archive or timeshift, the seek bar
                        // has focus, in which case focus moves to play/pause. With the controls
                        // hidden, down opens the channel menu.
                        if (!isArchiveMode && !isTimeshiftPlayer || !views.seekBar.hasFocus())
                        {
                            setControlsVisible(false, 0.9F, 6000);
                        } else
                        {
                            views.playPauseButton.requestFocus();
                        }
                    } else
                    {
                        showChannelMenu(null);
                    }
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (isFullscreen && !binding.controlsView.hasFocus())
                {
                    if (!isArchiveMode && !isTimeshiftPlayer)
                    {
                        switchChannel(false, false);
                    } else
                    {
                        offsetArchiveProgress(false);
                    }
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isFullscreen && !binding.controlsView.hasFocus())
                {
                    if (!isArchiveMode && !isTimeshiftPlayer)
                    {
                        switchChannel(true, false);
                    } else
                    {
                        offsetArchiveProgress(true);
                    }
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Track the press to tell short and long presses apart
                if (isFullscreen)
                {
                    event.startTracking();
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_VOLUME_UP:
                return changeVolume(true);

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return changeVolume(false);

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (player != null)
                {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (player != null)
                {
                    isPlayWhenReadyManual = false;
                    player.setPlayWhenReady(false);
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (player != null)
                {
                    isPlayWhenReadyManual = true;
                    player.setPlayWhenReady(true);
                }
                return true;

            // Next and fast-forward step forward, previous and rewind step back;
            // offsetArchiveProgress ignores them during live playback.
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                offsetArchiveProgress(true);
                return true;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                offsetArchiveProgress(false);
                return true;

            // Forced switch: these keys change channel even while an archive program plays.
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                switchChannel(true, true);
                return true;

            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                switchChannel(false, true);
                return true;

            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                views.audioButton.callOnClick();
                return true;

            default:
                return false;
        }
    }

    /**
     * Works out what reloadPlayer and Cast should play. In archive mode it returns a catch-up URI
     * for timeshiftPosition, built by the same rules as timeshiftRunnable, with start 0. Otherwise
     * it returns the channel's own source, starting at timeshiftPosition milliseconds for the
     * timeshift player, except on a locked channel, whose placeholder starts at 0.
     */
    private Pair<Uri, Long> resolvePlaybackSource()
    {
        long startPosition = 0L;
        Uri uri;

        if (isArchiveMode)
        {
            if (ChannelState.getCurrentChannel().getCatchupType() != 1)
            {
                if (ChannelState.getCurrentChannel().getCatchupType() == 2)
                {
                    uri = AppUtils.buildTimeshiftUrl(ChannelState.getCurrentChannel().getSource(), timeshiftPosition,
                            ChannelState.getCurrentChannel().getBroadcastEnd());
                } else if (!ChannelState.getCurrentChannel().getCatchupSource().isEmpty())
                {
                    uri = ChannelState.getCurrentChannel().getCatchupType() == 3
                            ? AppUtils.buildTemplateUrl(ChannelState.getCurrentChannel().getCatchupSource(),
                            ChannelState.getCurrentChannel().getSource(), timeshiftPosition, ChannelState.getCurrentChannel().getBroadcastEnd())
                            : AppUtils.buildArchiveUrl(ChannelState.getCurrentChannel().getCatchupSource(), timeshiftPosition,
                            ChannelState.getCurrentChannel().getBroadcastEnd());
                } else
                {
                    uri = AppUtils.appendUtcParams(ChannelState.getCurrentChannel().getSource(), timeshiftPosition);
                }
            } else
            {
                uri = AppUtils.appendUtcParams(ChannelState.getCurrentChannel().getSource(), timeshiftPosition);
            }
        } else
        {
            uri = AppUtils.parseUri(ChannelState.getCurrentChannel().getSource());

            if (isTimeshiftPlayer && (!isParentalControlEnabled || !isParentalControl()))
            {
                startPosition = timeshiftPosition;
            }
        }

        return Pair.create(uri, startPosition);
    }

    /**
     * Opens ChannelSortDialog for the given channel and hides the controls without a fade; the
     * list button, down swipes and the menu item pass null.
     */
    private void showChannelMenu(Channel channel)
    {
        // Only one menu opens at a time. The dialog clears isSorting when it is dismissed.
        if (!isSorting)
        {
            isSorting = true;
            setControlsVisible(false, 0.0F, 6000);
            optionsDialog = ChannelSortDialog.newInstance(channel);
            optionsDialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Seconds since the program started, or 0 outside the program. Start 1 000, now 1 600 and
     * duration 3 600 give 600; now 900 or now 5 000 give 0.
     */
    private int getLiveProgress(long duration, long broadcastStart)
    {
        int progress = (int) (AppUtils.getCurrentEpochSeconds() - broadcastStart);

        if (progress >= 0 && progress <= (int) duration)
        {
            return progress;
        }

        return 0;
    }

    private void onLessControlsClick(View v)
    {
        views.firstButtonsGroup.setVisibility(View.VISIBLE);
        views.secondButtonsGroup.setVisibility(View.GONE);
        views.moreButton.requestFocus();
    }

    /**
     * Shows the black overlay dialog and then the full-screen dialog, forcing sensor landscape
     * when the setting asks for it. From onCreate (isPlayerReloaded true) full screen is entered
     * at once and without the player restart; otherwise entry waits 60 ms. Nothing happens without
     * the overlay dialog or while finishing.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void showFullscreen(boolean isPlayerReloaded)
    {
        if (overlayDialog != null && !isFinishing())
        {
            if (settings.isForceLandscapeInFullscreen())
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }

            overlayDialog.show();

            if (isPlayerReloaded)
            {
                enterFullscreen(true);
            } else
            {
                new Handler(Looper.getMainLooper()).postDelayed(() -> openFullscreen(), 60L);
            }
        }
    }

    /**
     * Turns a seek-bar value into a seek target and, for changes made by the user, into the time
     * text and the offset label. Archive drags are clamped to the secondary progress: with 900 s
     * available, a drag to 1 000 snaps back to 900. The timeshift player is not clamped and its
     * target is in milliseconds. The remaining-seconds counter becomes max minus the value, so the
     * next tick continues from there.
     */
    private void onSeekProgress(int progressValue, int startProgress, boolean fromUser)
    {
        if (!isArchiveMode && !isTimeshiftPlayer)
        {
            return;
        }

        if (fromUser)
        {
            int limitedProgress;

            // Don't seek past the available part of the program
            if (views.seekBar.getSecondaryProgress() > 0 && views.seekBar.getSecondaryProgress() <= progressValue)
            {
                views.seekBar.setProgress(views.seekBar.getSecondaryProgress());
                limitedProgress = views.seekBar.getSecondaryProgress();
            } else
            {
                limitedProgress = progressValue;
            }

            if (isTimeshiftPlayer)
            {
                timeshiftPosition = progressValue * 1000L;
            } else
            {
                timeshiftPosition = ChannelState.getCurrentChannel().getBroadcastStart() + limitedProgress;
                progressValue = limitedProgress;
            }

            Channel channel = ChannelState.getCurrentChannel();
            channel.setBroadcastDurationInSeconds(views.seekBar.getMax() - progressValue);
            ChannelState.setCurrentChannel(channel);

            views.timeText.setText(formatTimeLeft(ChannelState.getCurrentChannel().getBroadcastEnd(), ChannelState.getCurrentChannel().getBroadcastDurationInSeconds()));

            // Show seek offset as [+|-]minutes:seconds
            int offset = progressValue - startProgress;
            // Java division rounds toward zero, so for a negative offset both parts are negative
            // and abs makes them positive: 135 gives "+2:15", -65 gives "−1:05", 120 gives
            // "+2:00".
            int minutes = Math.abs(offset / 60);
            int seconds = Math.abs(offset % 60);
            String offsetText;

            if (offset == 0)
            {
                offsetText = "";
            } else
            {
                String minutesText = (offset > 0 ? "+" : "\u2212").concat(String.valueOf(minutes));

                if (seconds <= 0)
                {
                    offsetText = minutesText.concat(":00");
                } else
                {
                    offsetText = (seconds < 10 ? minutesText.concat(":0") : minutesText.concat(":")).concat(String.valueOf(seconds));
                }
            }

            binding.videoSeekMinutes.seekText.setText(offsetText);
        } else if (isTimeshiftPlayer)
        {
            // Changes made in code, by the ticker or by incrementProgressBy, only move the target,
            // with no clamping and no labels.
            timeshiftPosition = progressValue * 1000L;
        } else
        {
            timeshiftPosition = ChannelState.getCurrentChannel().getBroadcastStart() + progressValue;
        }
    }

    /**
     * Opens the subtitle track dialog once tracks are known and no subtitle dialog is open; in
     * every other case, including an already open dialog, it shows the loading toast.
     */
    private void onSubtTracksClick(View v)
    {
        if (trackSelector != null && trackSelections != null && player != null && !isSubtitleDialog)
        {
            isSubtitleDialog = true;
            setControlsVisible(false, 0.0F, 6000);
            TrackDialogFragment.newInstance(this, trackSelector, trackSelections, player, C.TRACK_TYPE_TEXT, dialog -> onSubtitleDialogDismissed(dialog)).show(getSupportFragmentManager(), null);
        } else
        {
            AppUtils.showToast(this, getString(R.string.media_track_list_is_loading), Toast.LENGTH_LONG);
        }
    }

    /**
     * The two lists are matched by index, so each mode and its title must stay at the same
     * position.
     */
    private void setupResizeButton()
    {
        List<Integer> resizeModes = Arrays.asList(AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
                AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        List<String> resizeTitles = Arrays.asList(getString(R.string.resize_mode_fit),
                getString(R.string.resize_mode_fill),
                getString(R.string.resize_mode_zoom),
                getString(R.string.resize_mode_fixed_height),
                getString(R.string.resize_mode_fixed_width));
        views.resizeButton.setOnClickListener(v -> onResizeModeClick(resizeModes, resizeTitles, v));
    }

    /**
     * Does nothing when no Cast player exists.
     */
    private void releaseCastPlayer()
    {
        if (castPlayer != null)
        {
            castPlayer.release();
            castPlayer.setSessionAvailabilityListener(null);
            castPlayer = null;
        }
    }

    /**
     * Brightness bar with 20 levels, applied to both windows as level divided by 20. Its start
     * value is the saved level; with -1 it is the system brightness scaled from 0–255, so a system
     * value of 128 gives 128 / 255 × 20 ≈ 10.04, rounded to 10. Reading the system settings can
     * fail, and the error is then printed. TV devices hide the bar and skip the rest.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupBrightnessControls()
    {
        if (isTelevision)
        {
            binding.videoVolumeBrightness.brightnessSeekBar.setVisibility(View.GONE);
            return;
        }

        binding.videoVolumeBrightness.levelLayout.setVisibility(View.INVISIBLE);
        binding.videoVolumeBrightness.brightnessSeekBar.setMax(20);

        try
        {
            brightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            float systemBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0F;
            float maxLevel = 20;
            int systemLevel = Math.round(systemBrightness * maxLevel);

            if (settings.getBrightness() == -1)
            {
                binding.videoVolumeBrightness.brightnessSeekBar.setProgress(systemLevel);
            } else
            {
                // Restore saved brightness
                binding.videoVolumeBrightness.brightnessSeekBar.setProgress(settings.getBrightness());

                if (fullscreenDialogParams != null && fullscreenDialog.getWindow() != null)
                {
                    fullscreenDialogParams.screenBrightness = settings.getBrightness() / maxLevel;
                    fullscreenDialog.getWindow().setAttributes(fullscreenDialogParams);
                }

                if (windowParams != null && getWindow() != null)
                {
                    windowParams.screenBrightness = settings.getBrightness() / maxLevel;
                    getWindow().setAttributes(windowParams);
                }
            }
        } catch (Exception exception)
        {
            exception.printStackTrace();
        }

        binding.videoVolumeBrightness.brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            int progress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
            {
                if (brightnessChanging)
                {
                    setControlsVisible(false, 0.0F, 6000);

                    if (fullscreenDialogParams != null && fullscreenDialog.getWindow() != null)
                    {
                        // Level 10 gives a screenBrightness of 0.5, and level 0 gives 0.0.
                        fullscreenDialogParams.screenBrightness = (float) progressValue / 20;
                        fullscreenDialog.getWindow().setAttributes(fullscreenDialogParams);
                    }

                    if (windowParams != null && getWindow() != null)
                    {
                        windowParams.screenBrightness = (float) progressValue / 20;
                        getWindow().setAttributes(windowParams);
                    }

                    if (fromUser)
                    {
                        brightnessChanged = true;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                progress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if (brightnessChanging)
                {
                    brightnessChanging = false;
                } else
                {
                    seekBar.setProgress(progress);
                }
            }
        });

        // Same tap, double-tap, long-press and vertical-fling handling as on the volume bar; a
        // sideways scroll starts a brightness change.
        binding.videoVolumeBrightness.brightnessSeekBar.setOnTouchListener(new View.OnTouchListener()
        {
            private final GestureDetector gesture = new GestureDetector(ChannelDetailsActivity.this, new SwipeGestureListener()
            {
                float x;
                float y;

                @Override
                public boolean onScrollDirection(SwipeGestureListener.SwipeDirection swipe)
                {
                    if (swipe == SwipeGestureListener.SwipeDirection.left || swipe == SwipeGestureListener.SwipeDirection.right)
                    {
                        brightnessChanging = true;
                        updateBrightnessDisplay(binding.videoVolumeBrightness.brightnessSeekBar.getProgress(), 20);
                    }
                    return true;
                }

                @Override
                public boolean onFlingDirection(SwipeGestureListener.SwipeDirection swipe)
                {
                    return onVerticalSwipe(swipe);
                }

                @Override
                public boolean onDoubleTap(MotionEvent event)
                {
                    x = event.getX();
                    y = event.getY();

                    return toggleFullscreen();
                }

                @Override
                public void onLongPress(MotionEvent event)
                {
                    onLongPressAction(event, x, y);
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event)
                {
                    return onSingleTap();
                }
            });

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                gesture.onTouchEvent(event);
                return false;
            }
        });
    }

    private void onAudioTracksClick(View v)
    {
        if (trackSelector != null && trackSelections != null && player != null && !isAudioDialog)
        {
            isAudioDialog = true;
            setControlsVisible(false, 0.0F, 6000);
            TrackDialogFragment.newInstance(this, trackSelector, trackSelections, player, C.TRACK_TYPE_AUDIO, dialog -> onAudioDialogDismissed(dialog)).show(getSupportFragmentManager(), null);
        } else
        {
            AppUtils.showToast(this, getString(R.string.media_track_list_is_loading), Toast.LENGTH_LONG);
        }
    }

    private void setupChannelListButton()
    {
        views.channelHeader.setOnClickListener(v -> onChannelListClick(v));
    }

    /**
     * Clears the archive list, then detaches and reattaches its fragment synchronously, which
     * recreates the fragment's view.
     */
    private void reloadArchiveFragment()
    {
        if (detailsFragment != null)
        {
            detailsFragment.adapter.clear();
            Fragment fragment = detailsFragment;
            getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
            getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        }
    }

    private void setupFavouriteButton()
    {
        views.favouriteButton.setOnClickListener(v -> onFavouriteClick(v));
    }

    /**
     * Opens the renderer dialog once at a time, remembering the current mode so the dismiss
     * callback can tell whether it changed.
     */
    private void onRendererModeClick(View v)
    {
        if (player != null && !isRendererDialog)
        {
            isRendererDialog = true;
            int rendererMode = AppSettings.getRendererMode(ChannelState.getCurrentChannel());
            setControlsVisible(false, 0.0F, 6000);
            RendererDialogFragment.newInstance(ChannelState.getCurrentChannel(), dialog -> onRendererDialogDismissed(rendererMode, dialog))
                    .show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Same clear, detach and reattach for the EPG tab.
     */
    private void reloadEpgFragment()
    {
        if (epgFragment != null)
        {
            epgFragment.adapter.clear();
            Fragment fragment = epgFragment;
            getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
            getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        }
    }

    private void setupFullscreenButton()
    {
        views.fullscreenButton.setOnClickListener(v -> onFullscreenClick(v));
    }

    private void loadBannerAd()
    {
    }

    /**
     * Creates the black overlay dialog and the full-screen dialog. The full-screen dialog sends
     * media keys and key-downs through the same handlers as the activity. Back first hides visible
     * controls, then leaves the screen when full screen is the start mode, or otherwise returns to
     * embedded mode. A long OK opens the channel menu, a long Back opens the exit dialog (type 2,
     * whose yes ends in finishAffinity), and a tracked short OK toggles the controls.
     */
    private void setupDialogs()
    {
        overlayDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        fullscreenDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event)
            {
                if (handleMediaKey(event))
                {
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }

            @Override
            public void onBackPressed()
            {
                if (binding.controlsView.isVisible())
                {
                    setControlsVisible(false, 0.9F, 6000);
                } else if (AppUtils.isFullScreenAtStart(ChannelDetailsActivity.this))
                {
                    ChannelDetailsActivity.this.onBackPressed();
                } else
                {
                    exitFullscreen();
                }
            }

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event)
            {
                if (handleKeyDown(event))
                {
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }

            @Override
            public boolean onKeyLongPress(int keyCode, KeyEvent event)
            {
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        new CustomDialogFragment(2).show(ChannelDetailsActivity.this.getSupportFragmentManager(), null);
                        return true;
                    }
                    return super.onKeyLongPress(keyCode, event);
                }

                showChannelMenu(ChannelState.getCurrentChannel());
                return true;
            }

            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event)
            {
                // Short press of OK toggles the controls
                if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && !event.isLongPress() && event.isTracking())
                {
                    if (!isSorting)
                    {
                        if (binding.controlsView.isVisible())
                        {
                            setControlsVisible(false, 0.9F, 6000);
                        } else
                        {
                            setControlsVisible(true, 0.9F, 6000);
                            views.playPauseButton.requestFocus();
                        }
                        return true;
                    }
                }
                return super.onKeyUp(keyCode, event);
            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus)
            {
                // Immersive mode is applied again whenever the dialog's window focus changes.
                super.onWindowFocusChanged(hasFocus);
                SystemUiHelper.setImmersiveMode(fullscreenDialog);
            }
        };
        fullscreenDialog.setOnKeyListener((dialog, keyCode, event) -> onFullscreenDialogKey(dialog, keyCode, event));

        if (fullscreenDialog.getWindow() != null)
        {
            // Kept so that brightness changes can write into the dialog's own window attributes;
            // any change of the system bars applies immersive mode again.
            fullscreenDialogParams = fullscreenDialog.getWindow().getAttributes();
            fullscreenDialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> onSystemUiVisibilityChange(visibility));
        }

        if (overlayDialog.getWindow() != null)
        {
            overlayDialog.getWindow().addFlags(-1946155904);
        }

        if (fullscreenDialog.getWindow() != null)
        {
            fullscreenDialog.getWindow().addFlags(-1946155904);
        }
    }

    private void onOrientationClick(View v)
    {
        // The button flips between sensor landscape and sensor portrait.
        setRequestedOrientation(AppUtils.isPortrait(this) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    private void loadStartupAd()
    {
    }

    /**
     * Adds the layout listener that picks the embedded background colour and, off TV, a
     * rotation-vector listener whose events re-check the orientation button.
     */
    private void setupOrientationSensor()
    {
        binding.videoFrame.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onVideoFrameLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        if (!isTelevision)
        {
            sensorEventListener = new SensorEventListener()
            {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy)
                {
                }

                @Override
                public void onSensorChanged(SensorEvent event)
                {
                    updateOrientationButton();
                }
            };

            SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensorManager = manager;

            if (manager != null)
            {
                manager.registerListener(sensorEventListener, manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /**
     * Collapses the button panel to its first group; it runs whenever the controls are shown,
     * hidden or rebuilt.
     */
    private void resetControlGroups()
    {
        views.firstButtonsGroup.setVisibility(View.VISIBLE);
        views.secondButtonsGroup.setVisibility(View.GONE);
    }

    private void setupParentalButtons()
    {
        views.parentalButton.setOnClickListener(v -> onParentalControlClick(v));

        if (views.parentalFullscreenButton != null)
        {
            views.parentalFullscreenButton.setOnClickListener(v -> onFullscreenParentalControlClick(v));
        }
    }

    /**
     * Key listener on the embedded video view. It tags the controls so their focus handler picks
     * play/pause. OK presses the reload button while that overlay shows, and otherwise opens full
     * screen and lets the key continue. Right, or left in RTL layouts, moves focus to the tabs.
     */
    private boolean onPlayerKey(View v, int keyCode, KeyEvent event)
    {
        views.controlsLayout.setTag("player");

        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (binding.videoReload.reloadLayout.getVisibility() == View.VISIBLE)
            {
                binding.videoReload.reloadButton.callOnClick();
                return true;
            }

            if (!isFullscreen)
            {
                showFullscreen(false);
            }
        }

        // Move focus to the tabs
        if (AppUtils.isRtlLayout(this))
        {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !isFullscreen && event.getAction() == KeyEvent.ACTION_DOWN)
            {
                binding.viewPager.requestFocus();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !isFullscreen && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            binding.viewPager.requestFocus();
            return true;
        }

        return false;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void setupTrackButtons()
    {
        views.moreButton.setOnClickListener(v -> onMoreControlsClick(v));
        views.lessButton.setOnClickListener(v -> onLessControlsClick(v));
        views.subtitlesButton.setOnClickListener(v -> onSubtTracksClick(v));
        views.audioButton.setOnClickListener(v -> onAudioTracksClick(v));
        views.videoStreamButton.setOnClickListener(v -> onRendererModeClick(v));

        if (views.orientationButton != null)
        {
            views.orientationButton.setOnClickListener(v -> onOrientationClick(v));
        }
    }

    /**
     * One seek step for archive or timeshift. It shows the controls, pauses the ticker, remembers
     * where the run started, and moves by 60 s when the seek bar has focus or by the saved step
     * otherwise; RTL layouts swap the direction. Backward steps stop at 0, forward steps stop at
     * the available part or at the end, and the debounced seek runs 1.2 s after the last step.
     */
    private void offsetArchiveProgress(boolean forward)
    {
        if (!isArchiveMode && !isTimeshiftPlayer)
        {
            return;
        }

        if (AppUtils.isRtlLayout(this))
        {
            forward ^= true;
        }

        setControlsVisible(true, 0.9F, 6000);
        binding.videoPlayButton.playButtonLayout.setVisibility(View.GONE);
        cancelProgressTicker();

        if (seekStartProgress == -1)
        {
            seekStartProgress = views.seekBar.getProgress();
        }

        int step;

        if (views.seekBar.isFocused())
        {
            step = 60;
        } else
        {
            step = timeshiftStepSeconds;
        }

        int offset = forward ? step : -step;
        int increment = 0;

        // For example, a 30 s step back from progress 20 puts the bar at 0 and adds no further
        // offset.
        if (!forward && views.seekBar.getProgress() <= step)
        {
            views.seekBar.setProgress(0);
            offset = 0;
        }

        if (forward)
        {
            // Stop at the available part or at the end
            if (views.seekBar.getSecondaryProgress() > 0 && views.seekBar.getProgress() + step >= views.seekBar.getSecondaryProgress())
            {
                // For example, with 900 available, progress 880 and a 60 s step, the bar snaps to
                // 900 and the increment stays 0.
                views.seekBar.setProgress(views.seekBar.getSecondaryProgress());
            } else if (views.seekBar.getProgress() + step < views.seekBar.getMax())
            {
                increment = offset;
            } else
            {
                views.seekBar.setProgress(views.seekBar.getMax());
            }
        } else
        {
            increment = offset;
        }

        // onSeekProgress sees the target before the bar moves, so the labels and seek target are
        // computed for the new value; incrementProgressBy then moves the bar and reports it as a
        // change not made by the user.
        onSeekProgress(views.seekBar.getProgress() + increment, seekStartProgress, true);
        views.seekBar.incrementProgressBy(increment);

        timeshiftHandler.removeCallbacks(timeshiftRunnable);
        timeshiftHandler.postDelayed(timeshiftRunnable, 1200L);
    }

    // Apply time shift
    public void applyTimeshift(long timeshiftPosition, long broadcastStart, long broadcastEnd)
    {
        // Only for archive programs of catch-up type 2 that are still on air and whose source file
        // name contains ".m3u8?". The player then seeks to the difference between the requested
        // point and the program start, or to 1 when that difference is not positive.
        if (isArchiveMode && ChannelState.getCurrentChannel().getCatchupType() == 2 && broadcastEnd > AppUtils.getCurrentEpochSeconds()
                && FilenameUtils.getName(ChannelState.getCurrentChannel().getSource()).contains(".m3u8?"))
        {
            long offset = timeshiftPosition - broadcastStart;

            if (offset > 0L)
            {
                player.seekTo(offset);
            } else
            {
                player.seekTo(1L);
            }
        }
    }

    /**
     * Shows or hides the player controls and sets their alpha and auto-hide timeout. The alpha
     * doubles as a mode filter: full screen acts only on alpha below 1, embedded only on exactly
     * 1, so a call meant for the other mode does nothing. Showing fades in only below alpha 1,
     * hiding fades out unless alpha is 0, and a timeout of 0 keeps the controls up. When already
     * in the requested state, only alpha and timeout change.
     */
    public void setControlsVisible(boolean visible, float alpha, int timeoutMs)
    {
        if (isFullscreen && alpha < 1.0F || !isFullscreen && alpha == 1.0F)
        {
            binding.controlsView.setAlpha(alpha);
            binding.controlsView.setShowTimeoutMs(timeoutMs);

            if (visible && binding.controlsView.isVisible())
            {
                return;
            }

            if (!visible && !binding.controlsView.isVisible())
            {
                return;
            }

            if (visible)
            {
                if (alpha < 1.0F)
                {
                    Animation animation = new AlphaAnimation(0.0F, 1.0F);
                    animation.setDuration(300L);
                    animation.start();
                    binding.controlsView.setAnimation(animation);
                }

                binding.controlsView.show();
            } else
            {
                if (alpha > 0.0F)
                {
                    Animation animation = new AlphaAnimation(1.0F, 0.0F);
                    animation.setDuration(300L);
                    animation.start();
                    binding.controlsView.setAnimation(animation);
                }

                binding.controlsView.hide();
            }

            binding.controlsView.clearFocus();
            resetControlGroups();
        }
    }

    // Player
    public void initPlayer()
    {
        // stopPlayer leaves player null every time, so the block below always runs and each call
        // builds a new player. Before that, this method resumes the EPG updater, restarts playlist
        // trimming, records the group and channel as last opened, and asks for audio focus.
        stopPlayer();

        EpgUpdater.getInstance().update(this);
        PlaylistLoader.restartTrimming(this);

        ChannelState.setLastOpenedGroup(ChannelState.getCurrentGroup());
        ChannelState.setLastOpenedChannel(ChannelState.getCurrentChannel());

        requestAudioFocus();

        if (player == null)
        {
            int rendererMode = AppSettings.getRendererMode(ChannelState.getCurrentChannel());

            renderersFactory = new DefaultRenderersFactory(this);
            renderersFactory.setExtensionRendererMode(rendererMode);

            // Create track selector with saved settings
            DefaultTrackSelector selector = new DefaultTrackSelector(this);
            trackSelector = selector;

            DefaultTrackSelector.ParametersBuilder parametersBuilder = selector.buildUponParameters();
            parametersBuilder.setPreferredAudioLanguage(settings.getPreferredAudioLanguage());
            parametersBuilder.setPreferredTextLanguage(AppSettings.getPreferredSubtitleLanguage());
            parametersBuilder.setMaxAudioChannelCount(settings.getMaxAudioChannelCount());
            // When no track fits the renderers' reported capabilities, one is still selected
            // rather than none, and adaptive audio may switch between MIME types.
            parametersBuilder.setExceedRendererCapabilitiesIfNecessary(true);
            parametersBuilder.setAllowAudioMixedMimeTypeAdaptiveness(true);
            selector.setParameters(parametersBuilder);

            // Custom buffer durations from settings apply when a buffer size is set and the
            // source's path does not contain one particular host; otherwise ExoPlayer's default
            // load control is used.
            String sourceHost = AppUtils.trimToEmpty(FilenameUtils.getFullPath(ChannelState.getCurrentChannel().getSource()));

            if (settings.getBufferSize() != 0 && !sourceHost.contains(".ottg.tv"))
            {
                // Custom buffer sizes
                DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
                loadControlBuilder.setBufferDurationsMs(settings.getBufferValue("MinBufferMs"), settings.getBufferValue("MaxBufferMs"), settings.getBufferValue("BufferForPlaybackMs"),
                        settings.getBufferValue("BufferForPlaybackAfterRebufferMs"));
                DefaultLoadControl loadControl = loadControlBuilder.build();

                SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(this, renderersFactory);
                builder.setLoadControl(loadControl);
                builder.setTrackSelector(trackSelector);
                player = builder.build();
            } else
            {
                SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(this, renderersFactory);
                builder.setTrackSelector(trackSelector);
                player = builder.build();
            }

            createPlayerListeners();

            player.addVideoListener(componentListener);
            player.addListener(eventListener);
            // The new player plays or stays paused as the previous one did.
            player.setPlayWhenReady(isPlayWhenReadyManual);

            binding.videoView.setPlayer(player);
            binding.videoView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
            binding.videoView.setKeepContentOnPlayerReset(true);
            // Both views get a dispatcher that reports fast-forward and rewind as disabled and
            // keeps the controls up while paused.
            binding.videoView.setControlDispatcher(new PlayerControlDispatcher());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Android 8 and later would draw a default focus highlight over the video view; it
                // is turned off.
                binding.videoView.setDefaultFocusHighlightEnabled(false);
            }

            binding.controlsView.setPlayer(player);
            binding.controlsView.setControlDispatcher(new PlayerControlDispatcher());
        }
    }

    public void updateFavouriteIcon()
    {
        if (isFavourite())
        {
            views.favouriteButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_24_is_favourite));
        } else
        {
            views.favouriteButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_24_not_favourite));
        }
    }

    /**
     * Parental buttons show only for a locked channel while parental control is on, with the icon
     * for the current lock state. Layouts that have a full-screen parental button show that one in
     * full screen and the regular one otherwise.
     */
    public void updateParentalIcons()
    {
        if (isParentalControlEnabled && isParentalControl())
        {
            if (settings.isParentalUnlocked())
            {
                views.parentalButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_24_parental_off));

                if (views.parentalFullscreenButton != null)
                {
                    views.parentalFullscreenButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_30_parental_off));
                }
            } else
            {
                views.parentalButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_24_parental_on));

                if (views.parentalFullscreenButton != null)
                {
                    views.parentalFullscreenButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_30_parental_on));
                }
            }

            if (views.parentalFullscreenButton == null)
            {
                views.parentalButton.setVisibility(View.VISIBLE);
                return;
            }

            if (!isFullscreen)
            {
                views.parentalFullscreenButton.setVisibility(View.GONE);
                views.parentalButton.setVisibility(View.VISIBLE);
                return;
            }

            views.parentalFullscreenButton.setVisibility(View.VISIBLE);
            views.parentalButton.setVisibility(View.GONE);
        } else
        {
            views.parentalButton.setVisibility(View.GONE);

            if (views.parentalFullscreenButton != null)
            {
                views.parentalFullscreenButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the details dialog one at a time, passing both the requested program and the current
     * broadcast, and hides the controls without a fade.
     */
    public void showProgramDetails(String title, String description, long broadcastStart, boolean isArchive)
    {
        if (!isDetailsDialog)
        {
            isDetailsDialog = true;
            setControlsVisible(false, 0.0F, 6000);
            TranslationDetailsDialogFragment.newInstance(player, isFullscreen, title, description, broadcastStart, ChannelState.getCurrentChannel().getBroadcastName(),
                    ChannelState.getCurrentChannel().getBroadcastDescription(), ChannelState.getCurrentChannel().getBroadcastStart(), isArchive, isArchiveMode, dialog -> onDetailsDialogDismissed(dialog))
                    .show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Switches playback to a channel, live or archive. Saved list positions are cleared when the
     * group or channel differs. The channel becomes current, the timeshift state is reset (archive
     * starts at the program start), and the parental unlock is dropped. A new player is then built
     * and loaded, the overlays are cleared, and both tab fragments are rebuilt.
     */
    public void playChannel(Channel channel, Group group, boolean isArchive)
    {
        setControlsVisible(true, 0.9F, 6000);

        isArchiveMode = isArchive;

        if (ChannelState.getCurrentGroup().getId() != group.getId() || !ChannelState.getCurrentGroup().getName().equals(group.getName()))
        {
            ChannelState.clearCurrentGroupLayoutPosition();
        }

        if (!ChannelState.getCurrentChannel().getName().equals(channel.getName())
                || !ChannelState.getCurrentChannel().getSource().equals(channel.getSource()))
        {
            ChannelState.clearCurrentChannelLayoutPosition();
        }

        ChannelState.setCurrentChannel(channel);
        ChannelState.setCurrentGroup(group);

        epgTitle = getString(R.string.loading);
        timeshiftPosition = isArchiveMode ? ChannelState.getCurrentChannel().getBroadcastStart() : 0L;
        watchedSeconds = 0;
        isTimeshiftPlayer = false;
        isTimeshiftPause = false;

        views.audioButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_24_audio_stream_empty));
        views.subtitlesButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_24_subtitles_empty));

        if (!isTelevision)
        {
            Toolbar toolbar = binding.toolbar;

            if (toolbar != null)
            {
                toolbar.setTitle(ChannelState.getCurrentChannel().getName());
            }
        }

        // Every channel switch closes the parental lock again.
        settings.setParentalUnlocked(false);

        updateFavouriteIcon();
        updateParentalIcons();
        initPlayer();
        // Live channels reload with resetArchive true; archive programs keep archive mode.
        reloadPlayer(!isArchiveMode);
        invalidateOptionsMenu();

        binding.videoSourceError.errorLayout.setVisibility(View.GONE);
        binding.videoReload.reloadLayout.setVisibility(View.GONE);
        binding.videoPlayButton.playButtonLayout.setVisibility(View.GONE);
        binding.videoParentalControl.parentalLayout.setVisibility(View.GONE);

        updateTabs();
        reloadEpgFragment();
        reloadArchiveFragment();
    }

    /**
     * Points the archive view at one archive program. It resets the bar and times, copies the
     * program's start, end, length, title and description into the current channel, and sets the
     * bar's max to that length, so updateProgressBar starts at 0. The next title comes from EPG
     * item 1 for index 0 and from archive item index - 1 otherwise. Outside archive mode only the
     * reload mode and the lists change.
     */
    @SuppressLint("SetTextI18n")
    public void updateArchiveProgram(int programIndex)
    {
        if (epgFragment != null && detailsFragment != null)
        {
            if (isArchiveMode)
            {
                // A negative index is treated as the first archive program.
                int index = Math.max(programIndex, 0);
                EpgProgram program = detailsFragment.getArchiveItem(index);

                views.timeText.setText("00:00:00");
                views.timeText.setVisibility(View.INVISIBLE);
                views.nextProgramLabel.setVisibility(View.INVISIBLE);
                views.seekBar.setProgress(0);
                views.seekBar.setSecondaryProgress(0);

                Channel channel = ChannelState.getCurrentChannel();
                channel.setBroadcastStart(program.getStart());
                channel.setBroadcastEnd(program.getEnd());
                channel.setBroadcastDurationInSeconds((int) (program.getEnd() - program.getStart()));
                channel.setBroadcastName(AppUtils.trimToEmpty(program.getTitle()));
                channel.setBroadcastDescription(AppUtils.trimToEmpty(program.getDescription()));

                // Title of the next program
                if (index == 0)
                {
                    try
                    {
                        epgTitle = epgFragment.getEpgItem(1).getTitle();
                    } catch (Exception exception)
                    {
                        epgTitle = getString(R.string.no_data);
                    }
                } else
                {
                    epgTitle = detailsFragment.getArchiveItem(index - 1).getTitle();
                }

                views.startTime.setText(AppUtils.formatTime(this, channel.getBroadcastStart()));
                views.endTime.setText(AppUtils.formatTime(this, channel.getBroadcastEnd()));
                views.programTitle.setText(channel.getBroadcastName());
                views.seekBar.setMax(channel.getBroadcastDurationInSeconds());

                ChannelState.setCurrentChannel(channel);

                updateControls(false);
                updateProgressBar();

                epgFragment.setReloadMode(true);
            } else
            {
                epgFragment.setReloadMode(false);
            }

            detailsFragment.refreshList();
            epgFragment.refreshList();
        }
    }

    /**
     * Fills the live program info from the EPG. When the first EPG entry is on air now, its times
     * and titles are used. Otherwise the timeshift player uses the stream's own duration, and live
     * playback runs from now to the value of getTomorrowMidnightSeconds, titled loading, no data
     * or EPG updating. Skipped once isTimeshiftPause is set; in archive mode only the EPG list's
     * reload mode is set.
     */
    @SuppressLint("SetTextI18n")
    public void updateProgressBarDisplay(boolean isLoading)
    {
        if (epgFragment != null && detailsFragment != null && !isTimeshiftPause)
        {
            if (isArchiveMode)
            {
                epgFragment.setReloadMode(true);
            } else
            {
                views.timeText.setText("00:00:00");
                views.timeText.setVisibility(View.INVISIBLE);
                views.nextProgramLabel.setVisibility(View.INVISIBLE);
                views.seekBar.setProgress(0);
                views.seekBar.setSecondaryProgress(0);

                Channel channel = ChannelState.getCurrentChannel();

                try
                {
                    EpgProgram program = epgFragment.getEpgItem(0);

                    // The first program must be on air now
                    if (!(program.getStart() <= AppUtils.getCurrentEpochSeconds() && program.getEnd() >= AppUtils.getCurrentEpochSeconds()))
                    {
                        throw new Exception();
                    }

                    channel.setBroadcastStart(program.getStart());
                    channel.setBroadcastEnd(program.getEnd());
                    channel.setBroadcastDurationInSeconds((int) (program.getEnd() - program.getStart()));
                    channel.setBroadcastName(AppUtils.trimToEmpty(program.getTitle()));
                    channel.setBroadcastDescription(AppUtils.trimToEmpty(program.getDescription()));

                    try
                    {
                        epgTitle = epgFragment.getEpgItem(1).getTitle();
                    } catch (Exception nextProgramException)
                    {
                        epgTitle = getString(R.string.no_data);
                    }

                    views.startTime.setText(AppUtils.formatTime(this, channel.getBroadcastStart()));
                    views.endTime.setText(AppUtils.formatTime(this, channel.getBroadcastEnd()));
                } catch (Exception exception)
                {
                    if (isTimeshiftPlayer && player != null)
                    {
                        // Use the stream duration
                        channel.setBroadcastStart(0L);
                        // The duration in milliseconds becomes seconds: a 5 400 000 ms stream
                        // gives an end of 5 400 and a bar max of 5 400.
                        channel.setBroadcastEnd(player.getDuration() / 1000L);
                        channel.setBroadcastDurationInSeconds((int) (channel.getBroadcastEnd() - channel.getBroadcastStart()));

                        views.startTime.setText("00:00:00");
                        views.endTime.setText(formatDuration(channel.getBroadcastDurationInSeconds()));
                    } else
                    {
                        channel.setBroadcastStart(AppUtils.getCurrentEpochSeconds());
                        channel.setBroadcastEnd(AppUtils.getTomorrowMidnightSeconds());
                        channel.setBroadcastDurationInSeconds((int) (channel.getBroadcastEnd() - channel.getBroadcastStart()));

                        views.startTime.setText(AppUtils.formatTime(this, channel.getBroadcastStart()));
                        views.endTime.setText(AppUtils.formatTime(this, channel.getBroadcastEnd()));
                    }

                    if (isLoading)
                    {
                        channel.setBroadcastName(getString(R.string.loading));
                        epgTitle = getString(R.string.loading);
                    } else if (!EpgUpdateFlags.isEpgUpdating())
                    {
                        channel.setBroadcastName(getString(R.string.no_data));
                        epgTitle = getString(R.string.no_data);
                    } else
                    {
                        channel.setBroadcastName(getString(R.string.epg_is_updating));
                        epgTitle = getString(R.string.epg_is_updating);
                    }

                    channel.setBroadcastDescription("");
                }

                views.programTitle.setText(channel.getBroadcastName());
                views.seekBar.setMax(channel.getBroadcastDurationInSeconds());

                ChannelState.setCurrentChannel(channel);

                updateControls(false);
                updateProgressBar();

                epgFragment.setReloadMode(false);
            }

            epgFragment.refreshList();
            detailsFragment.refreshList();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (handleMediaKey(event))
        {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onNegativeClick(DialogFragment dialog)
    {
        dialog.dismiss();

        // Declining an edit or a save of the sort order turns sorting mode off in the channel
        // menu.
        if (dialog.getTag() != null && (dialog.getTag().equals("sorting_edit") || dialog.getTag().equals("sorting_save")))
        {
            optionsDialog.setSortingActive(false);
        }
    }

    /**
     * Shows a channel's EPG inside the channel menu, unless manual sorting is active.
     */
    @Override
    public void onEpgRequested(Channel channel)
    {
        if (optionsDialog != null && !optionsDialog.isManualSortMode())
        {
            optionsDialog.showChannelDetail(channel);
        }
    }

    // Extractors for multicast streams: one TS extractor that reads a single program.
    public static Extractor[] createExtractors()
    {
        // The timestamp adjuster starts at offset 0; buildMediaSource builds this same extractor
        // set inline for UDP and RTP links.
        return new TsExtractor[]{new TsExtractor(TsExtractor.MODE_SINGLE_PMT, new TimestampAdjuster(0L), new DefaultTsPayloadReaderFactory())};
    }

    /**
     * Builds the media source for a URI and, as side effects, clears trackSelections and sets
     * isArchiveMode. The HTTP factory uses the saved user agent and default timeouts and allows
     * redirects across protocols. The stream type is inferred from the URI, and an unsupported
     * type throws IllegalStateException.
     */
    public MediaSource buildMediaSource(Uri uri, boolean isArchive)
    {
        trackSelections = null;
        isArchiveMode = isArchive;

        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(settings.getUserAgent(0), DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                true);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, httpDataSourceFactory);

        // Locked channel plays the bundled placeholder video
        if (isParentalControlEnabled && isParentalControl() && !settings.isParentalUnlocked())
        {
            return new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(RawResourceDataSource.buildRawResourceUri(R.raw.parental_control)));
        }

        int contentType = Util.inferContentType(uri);

        switch (contentType)
        {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));

            case C.TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));

            case C.TYPE_RTSP:
            case C.TYPE_OTHER:
                // Plain links that don't look like playlists play progressively, with TS streams
                // allowed to start on non-IDR key frames. UDP and RTP links read packets of up to
                // 3 000 bytes with a 20 s socket timeout. Playlist-like links and forced HLS fall
                // through to the HLS case.
                if (!uri.toString().contains("=m3u") && !uri.toString().contains(".m3u") && !forceHlsRenderer)
                {
                    if (!uri.toString().startsWith("udp://") && !uri.toString().startsWith("rtp://"))
                    {
                        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                        extractorsFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
                        return new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri));
                    }

                    // Multicast streams: UDP source with a TS extractor
                    DataSource.Factory udpDataSourceFactory = () -> new UdpDataSource(3000,
                            20000);
                    return new ProgressiveMediaSource.Factory(udpDataSourceFactory, () -> new TsExtractor[]{new TsExtractor(TsExtractor.MODE_SINGLE_PMT, new TimestampAdjuster(0L), new DefaultTsPayloadReaderFactory())}).createMediaSource(MediaItem.fromUri(uri));
                }
                // Playlists are played as HLS

            case C.TYPE_HLS:
                // HLS playlists are prepared by loading segments rather than chunklessly, and
                // CEA-608 captions are exposed even when the playlist does not declare them.
                DefaultHlsExtractorFactory hlsExtractorFactory = new DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES,
                        true);
                HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
                factory.setAllowChunklessPreparation(false);
                factory.setExtractorFactory(hlsExtractorFactory);
                return factory.createMediaSource(MediaItem.fromUri(uri));

            default:
                throw new IllegalStateException("Unsupported type: " + contentType);
        }
    }

    /**
     * Fills the two-button dialog. While the channel menu is open it asks about sorting, either
     * saving changes or entering edit mode with a D-pad or touch hint, and focuses yes. Otherwise
     * it asks about closing the app, naming an unfinished EPG download when one is running, and
     * focuses no.
     */
    @Override
    public void bindViews(TextView messageView, Button positiveButton, Button negativeButton)
    {
        if (isSorting)
        {
            if (optionsDialog.isManualSortMode())
            {
                messageView.setText(R.string.data_has_been_changed);
            } else
            {
                messageView.setText(getString(AppUtils.isTvDevice(this)
                        ? R.string.sort_in_edit_mode_dpad
                        : R.string.sort_in_edit_mode_touch));
            }

            positiveButton.requestFocus();
        } else
        {
            messageView.setText(EpgUpdateFlags.isEpgUpdating() && EpgUpdateFlags.hasNotUpdatedEpg()
                    ? getString(R.string.epg_downloader_close_title, getString(R.string.app_name))
                    : getString(R.string.app_close, getString(R.string.app_name)));

            negativeButton.requestFocus();
        }

        positiveButton.setText(R.string.title_yes);
        negativeButton.setText(R.string.title_no);
    }

    /**
     * Closes the Cast notice and records that it was shown.
     */
    @Override
    public void onSingleButtonClick(DialogFragment dialog)
    {
        dialog.dismiss();
        AppSettings.setChromecastLimitedSupportMessage();
    }

    /**
     * Stops playback before leaving; in full screen the layout background first changes to the
     * primary colour.
     */
    @Override
    public void onBackPressed()
    {
        if (player != null)
        {
            player.stop();
        }

        if (isFullscreen)
        {
            binding.channelDetailsLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }

        super.onBackPressed();
    }

    /**
     * On non-TV devices, sets the toolbar height to the action bar size for the new configuration
     * and rebuilds the constraint layout for the new orientation. It then updates the video
     * scaling, collapses the button groups and resets the banner.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);

        if (isTelevision)
        {
            return;
        }

        if (binding.toolbar != null)
        {
            // The chained assignment sets the height in the layout params and reuses the same
            // value as the minimum height.
            int toolbarHeight = ((ConstraintLayout.LayoutParams) binding.toolbar.getLayoutParams()).height = AppUtils.getActionBarSize(this);
            binding.toolbar.setMinimumHeight(toolbarHeight);
        }

        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            applyPortraitLayout();
        }

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            applyLandscapeLayout();
        }

        updateVideoLayout();
        resetControlGroups();
        showAdBanner();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle bundle)
    {
        // Setup order matters here. audioManager and windowParams are read before the volume and
        // brightness controls use them, and setupDialogs runs before setupPlayerGestures and
        // setupBrightnessControls, which use the full-screen dialog. The player itself is built
        // later, in onStart or onResume.
        super.onCreate(bundle);

        binding = ChannelDetailsBinding.inflate(getLayoutInflater());
        ConstraintLayout layout = binding.getRoot();
        views = ChannelPlayerBinding.bind(layout);
        setContentView(layout);

        isTelevision = AppUtils.isTvDevice(this);
        isParentalControlEnabled = AppUtils.isParentalControlActive(this);
        timeshiftStepSeconds = AppSettings.getVideoRewindStep();

        settings = AppPreferences.getInstance(this);
        // Each opening of the screen starts with the parental lock closed.
        settings.setParentalUnlocked(false);

        ChannelState.setStartAppFromLastChannelCompleted(true);

        initCast();
        setupToolbar(ChannelState.getCurrentChannel().getName());

        Channel channel = ChannelState.getCurrentChannel();

        if (channel.getBroadcastName().isEmpty())
        {
            channel.setBroadcastName(getString(R.string.loading));
            ChannelState.setCurrentChannel(channel);
        }

        epgTitle = getString(R.string.loading);

        views.startTime.setText(AppUtils.formatTime(this, ChannelState.getCurrentChannel().getBroadcastStart()));
        views.endTime.setText(AppUtils.formatTime(this, ChannelState.getCurrentChannel().getBroadcastEnd()));
        views.programTitle.setText(ChannelState.getCurrentChannel().getBroadcastName());
        views.nextProgramTitle.setText(epgTitle);
        binding.videoSeekMinutes.seekText.setText("");

        // A channel flagged to load a catch-up broadcast opens straight into archive mode at that
        // program's start.
        if (ChannelState.getCurrentChannel().isLoadCatchupBroadcast())
        {
            isArchiveMode = true;
            timeshiftPosition = ChannelState.getCurrentChannel().getBroadcastStart();
        }

        updateFavouriteIcon();
        updateParentalIcons();
        updateControls(true);

        views.seekBar.setMax(ChannelState.getCurrentChannel().getBroadcastDurationInSeconds());

        binding.videoSourceError.errorLayout.setVisibility(View.GONE);
        binding.videoReload.reloadLayout.setVisibility(View.GONE);
        binding.videoPlayButton.playButtonLayout.setVisibility(View.GONE);
        binding.videoParentalControl.parentalLayout.setVisibility(View.GONE);

        if (AppUtils.shouldShowClock(this) && isTelevision)
        {
            dateTimeHandler.post(clockRunnable);
            binding.videoClock.clockContainer.setVisibility(View.VISIBLE);
        } else
        {
            binding.videoClock.clockContainer.setVisibility(View.GONE);
        }

        // Only the visible tab fragment is resumed.
        ChannelDetailsPagerAdapter pagerAdapter = new ChannelDetailsPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, this);
        binding.viewPager.setAdapter(pagerAdapter);
        binding.tabs.setupWithViewPager(binding.viewPager);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        windowParams = getWindow().getAttributes();

        loadChannelList();
        initAds();
        setupFullscreenButton();
        setupDialogs();
        setupDetailsButton();
        setupResizeButton();
        setupChannelListButton();
        setupFavouriteButton();
        setupChannelMenuButton();
        setupParentalButtons();
        setupReloadButton();
        setupPlayerGestures();
        setupTrackButtons();
        setupOrientationSensor();
        setupSeekBarListener();
        setupVolumeControls();
        setupBrightnessControls();

        SystemUiHelper.hideSystemUi(this, null);

        // With full screen as the start mode, the screen background turns black and full screen is
        // entered directly, without the player restart.
        if (AppUtils.isFullScreenAtStart(this))
        {
            if (!isTelevision)
            {
                views.backButton.setOnClickListener(v -> onBackClick(v));
            }

            binding.channelDetailsLayout.setBackgroundColor(Color.BLACK);
            showFullscreen(true);
        } else
        {
            views.fullscreenButton.requestFocus();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Locked channels and TV devices get no cast button.
        getMenuInflater().inflate(R.menu.channel_details_items, menu);

        if (!isTelevision && (!isParentalControlEnabled || !isParentalControl()))
        {
            try
            {
                // Without Google Play services the cast framework throws here. The menu then
                // shows no cast button and the player runs on.
                CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.cast_item);
            } catch (Exception | NoClassDefFoundError exception)
            {
                exception.printStackTrace();
            }
        }

        return true;
    }

    @Override
    protected void onDestroy()
    {
        // A brightness level the user chose is saved; then the tickers, the sensor listener, the
        // subscriptions, both dialogs and the Cast player are released.
        super.onDestroy();

        if (brightnessChanged)
        {
            settings.setBrightness(binding.videoVolumeBrightness.brightnessSeekBar.getProgress());
        }

        isArchiveMode = false;
        isTimeshiftPlayer = false;
        isTimeshiftPause = false;

        displayHandler.removeCallbacks(programUpdateRunnable);
        dateTimeHandler.removeCallbacks(clockRunnable);

        if (sensorManager != null && sensorEventListener != null)
        {
            sensorManager.unregisterListener(sensorEventListener);
        }

        if (disposable != null && !disposable.isDisposed())
        {
            disposable.dispose();
        }

        if (fullscreenDialog != null)
        {
            fullscreenDialog.dismiss();
            fullscreenDialog = null;
        }

        if (overlayDialog != null)
        {
            overlayDialog.dismiss();
            overlayDialog = null;
        }

        releaseCastPlayer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (handleKeyDown(event))
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        // A long Back opens the exit dialog, type 2.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            new CustomDialogFragment(2).show(getSupportFragmentManager(), null);
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        if (itemId == R.id.playlist_item)
        {
            showChannelMenu(null);
            return true;
        }

        return false;
    }

    @Override
    public void onPause()
    {
        // Up to API 23 the player is stopped here and rebuilt in onResume; newer versions do both
        // in onStop and onStart, so playback continues while the screen is visible but not in
        // front.
        super.onPause();

        if (Util.SDK_INT <= 23)
        {
            stopPlayer();
        }

        if (isTelevision)
        {
            unregisterReceiver(hdmiConnectionReceiver);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Also rebuilds when no player exists, for example after an HDMI unplug released it.
        if (Util.SDK_INT <= 23 || player == null)
        {
            initPlayer();
            reloadPlayer(false);
        }

        if (isTelevision)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);
            registerReceiver(hdmiConnectionReceiver, filter);
        }

        updateTabs();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (Util.SDK_INT > 23)
        {
            initPlayer();
            reloadPlayer(false);
        }

        // The rotation listener runs only while the screen is seen; onStop unregisters it.
        if (sensorManager != null && sensorEventListener != null)
        {
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (Util.SDK_INT > 23)
        {
            stopPlayer();
        }

        if (sensorManager != null && sensorEventListener != null)
        {
            sensorManager.unregisterListener(sensorEventListener);
        }

        if (disposable != null && !disposable.isDisposed())
        {
            // clear disposes the current subscriptions but keeps the container usable for later
            // ones.
            disposable.clear();
        }
    }

    public void cancelProgressTicker()
    {
        displayHandler.removeCallbacks(programUpdateRunnable);
    }

    /**
     * Loads the current source into the existing player. resolvePlaybackSource gives the URI and
     * start, and buildMediaSource the source; the player is prepared and then either seeks to the
     * timeshift start or lets applyTimeshift decide. resetArchive forces live playback first.
     * Without a player nothing happens, so initPlayer must come first.
     */
    public void reloadPlayer(boolean resetArchive)
    {
        if (player == null)
        {
            return;
        }

        if (resetArchive)
        {
            isArchiveMode = false;
        }

        Pair<Uri, Long> source = resolvePlaybackSource();
        Uri mediaUri = source.first;
        long startPosition = source.second;

        MediaSource videoSource = buildMediaSource(mediaUri, isArchiveMode);

        player.setMediaSource(videoSource);
        player.prepare();

        if (startPosition > 0L)
        {
            player.seekTo(startPosition);
        } else
        {
            applyTimeshift(timeshiftPosition, ChannelState.getCurrentChannel().getBroadcastStart(), ChannelState.getCurrentChannel().getBroadcastEnd());
        }
    }

    /**
     * Yes on the sort dialogs turns on edit mode or saves the order. Yes on any other two-button
     * dialog, the exit question, calls finishAffinity, which closes this activity and those below
     * it with the same affinity.
     */
    @Override
    public void onPositiveClick(DialogFragment dialog)
    {
        dialog.dismiss();

        if (dialog.getTag() != null && dialog.getTag().equals("sorting_edit"))
        {
            optionsDialog.setSortingActive(true);
        } else if (dialog.getTag() != null && dialog.getTag().equals("sorting_save"))
        {
            optionsDialog.saveChannelOrder();
        } else
        {
            finishAffinity();
        }
    }

    /**
     * Releases playback and everything tied to it. It pauses EPG updates and playlist trimming,
     * stops the ticker, gives up audio focus, cancels pending seeks and reloads, clears the seek
     * label and track state, saves the play flag, releases the player and detaches both views.
     * With no player, all steps except the release still run.
     */
    public void stopPlayer()
    {
        EpgUpdater.getInstance().pause();
        PlaylistLoader.stopTrimming();

        cancelProgressTicker();

        if (audioManager != null)
        {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }

        timeshiftHandler.removeCallbacks(timeshiftRunnable);
        reloadHandler.removeCallbacks(sourceReloadRunnable);

        seekStartProgress = -1;
        binding.videoSeekMinutes.seekText.setText("");

        renderersFactory = null;
        trackSelector = null;
        trackSelections = null;

        // Free playback resources
        if (player != null)
        {
            player.removeListener(eventListener);
            player.removeVideoListener(componentListener);
            isPlayWhenReadyManual = player.getPlayWhenReady();
            player.setPlayWhenReady(false);
            player.stop();
            player.release();
            player = null;
        }

        binding.controlsView.setPlayer(null);
        binding.videoView.setPlayer(null);
    }

    /**
     * Text of the one-button dialog: the Cast limited-support notice that initCast shows.
     */
    @Override
    public void bindViews(DialogFragment dialog, TextView messageView, Button button)
    {
        messageView.setText(getString(R.string.chromecast_limited_support));
        button.setText(R.string.app_close_button);
    }

    /**
     * Posts the first tick at once; the runnable then reposts itself every second.
     */
    public void startProgressTicker()
    {
        displayHandler.post(programUpdateRunnable);
    }

    /**
     * Control dispatcher for both player views. Fast-forward and rewind are reported as disabled,
     * and every play/pause press shows the controls, with a 6 s timeout when playing and none when
     * paused.
     */
    class PlayerControlDispatcher extends DefaultControlDispatcher
    {
        @Override
        public boolean isFastForwardEnabled()
        {
            return false;
        }

        @Override
        public boolean isRewindEnabled()
        {
            return false;
        }

        @Override
        public boolean dispatchSetPlayWhenReady(Player exoPlayer, boolean playWhenReady)
        {
            // Keep controls on screen while paused
            setControlsVisible(true, 0.9F, playWhenReady ? 6000 : 0);
            return super.dispatchSetPlayWhenReady(exoPlayer, playWhenReady);
        }
    }
}
