/*
 * Builds and shows a full-screen dialog for choosing one audio or subtitle track of a running
 * ExoPlayer. newInstance stores the selector, the player's current selections and a dismiss
 * listener. It fills the track list at once from the first renderer of the requested type that has
 * track groups. hasSelectableTracks repeats that scan as a count, so callers can check beforehand
 * whether the list will reach two entries. onActivityCreated closes the dialog when the list has
 * fewer, and otherwise sets up the toolbar and gives the list and the selected format id to
 * TrackListAdapter, which applies the choice.
 */
package com.fenvivan.ottplah.channelDetails.trackselection;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.channelDetails.ChannelDetailsActivity;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.DensityScaler;
import com.fenvivan.ottplah.utils.SystemUiHelper;
import com.fenvivan.ottplah.utils.decoration.SkipLastDivider;

import java.util.ArrayList;
import java.util.List;

public class TrackDialogFragment extends DialogFragment {

    /**
     * Null until setupToolbar runs, which happens only when the list has at least two entries.
     */
    private Toolbar toolbar;
    private Dialog dialog;
    /**
     * Null only if initTracks never ran; otherwise a list, empty when nothing could be read.
     */
    private List<MediaTrack> tracks;
    private SimpleExoPlayer player;
    /**
     * Player selections at the moment the dialog was built, used only to decide which entry is
     * marked.
     */
    private TrackSelectionArray trackSelections;
    private DefaultTrackSelector trackSelector;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Expected to be C.TRACK_TYPE_AUDIO or C.TRACK_TYPE_TEXT; any other value gets the subtitles
     * title and no empty-list toast.
     */
    private int trackType;

    /**
     * The list is built here from the selector state at call time, so track changes after this
     * call are not shown.
     */
    public static TrackDialogFragment newInstance(
            Context context,
            DefaultTrackSelector trackSelector,
            TrackSelectionArray trackSelections,
            SimpleExoPlayer simpleExoPlayer,
            int trackType,
            DialogInterface.OnDismissListener dismissListener) {
        TrackDialogFragment d = new TrackDialogFragment();
        d.initTracks(context, trackSelector, trackSelections, simpleExoPlayer, trackType, dismissListener);
        return d;
    }

    /**
     * Walks every renderer's current selection and compares its selected format id with the listed
     * entries. A match stores that id, and a later match overwrites it. A non-null selection that
     * leaves the result still empty sets the marker "RENDERER_IS_OFF". Example for subtitles with
     * the text renderer disabled: its selection is null and the other renderers' formats match no
     * subtitle entry, so the result is "RENDERER_IS_OFF" and the turn-off entry gets the mark.
     * With no selections the result is null.
     */
    private String findSelectedTrackId() {
        String selectedTrackId = null;
        try {
            if (trackSelections != null && trackSelections.length > 0) {
                for (int rendererIndex = 0; rendererIndex < trackSelections.length; rendererIndex++) {
                    TrackSelection selections = trackSelections.get(rendererIndex);
                    if (selections != null) {
                        Format format = ((com.google.android.exoplayer2.trackselection.ExoTrackSelection) selections).getSelectedFormat();
                        for (MediaTrack item : tracks) {
                            if (item.getFullTrackId() != null && item.getFullTrackId().equals(format.id)) {
                                selectedTrackId = format.id;
                                break;
                            }
                        }
                        if (selectedTrackId == null || selectedTrackId.isEmpty()) {
                            selectedTrackId = "RENDERER_IS_OFF";
                        }
                    }
                }
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        return selectedTrackId;
    }

    /**
     * Keeps only tracks the renderer reports as FORMAT_HANDLED or FORMAT_EXCEEDS_CAPABILITIES;
     * every other support level is dropped.
     */
    private void initTracks(
            Context context,
            DefaultTrackSelector trackSelector,
            TrackSelectionArray trackSelections,
            SimpleExoPlayer simpleExoPlayer,
            int trackType,
            DialogInterface.OnDismissListener dismissListener) {
        this.player = simpleExoPlayer;
        this.trackSelector = trackSelector;
        this.trackSelections = trackSelections;
        this.dismissListener = dismissListener;
        // Assigned before the early return, so the list is empty rather than null when there is no
        // mapped info or player.
        tracks = new ArrayList<>();
        this.trackType = trackType;

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null || simpleExoPlayer == null) {
            return;
        }

        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            com.google.android.exoplayer2.source.TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            if (trackGroups.length > 0 && simpleExoPlayer.getRendererType(rendererIndex) == this.trackType) {
                // For subtitles a turn-off entry comes first, with indexes -1 and id
                // "RENDERER_IS_OFF". TrackListAdapter treats position 0 as this entry, and
                // findSelectedTrackId yields the same id when no subtitle matches.
                if (this.trackType == C.TRACK_TYPE_TEXT) {
                    tracks.add(new MediaTrack(rendererIndex,
                            -1,
                            -1,
                            context.getString(R.string.app_turn_off_button),
                            "RENDERER_IS_OFF",
                            null,
                            -1));
                }
                for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                    TrackGroup group = trackGroups.get(groupIndex);
                    for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                        // The label is built from the track's format by ExoPlayer's
                        // DefaultTrackNameProvider, then passed through AppUtils.capitalize.
                        String trackName = AppUtils.capitalize(
                                new com.google.android.exoplayer2.ui.DefaultTrackNameProvider(context.getResources()).getTrackName(group.getFormat(trackIndex))
                        );
                        String trackId = group.getFormat(trackIndex).id;
                        String trackLang = group.getFormat(trackIndex).language;
                        int trackChCount = group.getFormat(trackIndex).channelCount;
                        int trackSupport = mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex);
                        if (trackSupport == C.FORMAT_HANDLED
                                || trackSupport == C.FORMAT_EXCEEDS_CAPABILITIES) {
                                tracks.add(new MediaTrack(
                                        rendererIndex,
                                        groupIndex,
                                        trackIndex,
                                        trackName,
                                        trackId,
                                        trackLang,
                                        trackChCount));
                        }
                    }
                }
                // Only the first matching renderer is read, as in hasSelectableTracks, so both
                // count the same entries.
                break;
            }
        }
    }

    /**
     * Needs the content view set in onCreateDialog. TV devices get no close icon; the popup theme
     * follows the layout direction.
     */
    private void setupToolbar(String toolbarName) {
        toolbar = dialog.findViewById(R.id.media_track_toolbar);
        toolbar.setTitle(toolbarName);
        if (AppUtils.isTvDevice(dialog.getContext())) {
            toolbar.setNavigationIcon(null);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_24_close);
        }
        if (AppUtils.isRtlLayout(dialog.getContext())) {
            toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay_RTL);
        } else {
            toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay_LTR);
        }
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    /**
     * Counts the entries initTracks would build without building them: each supported track counts
     * once, and subtitles add one for the turn-off entry. Example: a text renderer with one
     * supported subtitle gives 1 + 1 = 2, so true; an audio renderer with one supported track
     * gives 1, so false. The threshold of two matches the check in onActivityCreated.
     */
    public static boolean hasSelectableTracks(DefaultTrackSelector trackSelector,
                                              SimpleExoPlayer simpleExoPlayer,
                                              int trackType) {

        int trackCount = 0;
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null || simpleExoPlayer == null) {
            return false;
        }

        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            com.google.android.exoplayer2.source.TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            if (trackGroups.length > 0 && simpleExoPlayer.getRendererType(rendererIndex) == trackType) {
                if (trackType == C.TRACK_TYPE_TEXT) {
                    trackCount = 1;
                }
                for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                    TrackGroup group = trackGroups.get(groupIndex);
                    for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                        int trackSupport = mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex);
                        if (trackSupport == C.FORMAT_HANDLED
                                || trackSupport == C.FORMAT_EXCEEDS_CAPABILITIES) {
                            trackCount++;
                        }
                    }
                }
                return (trackCount >= 2);
            }
        }
        return false;
    }

    /**
     * Handled like the back key, which cancels and so dismisses the dialog.
     */
    private void onNavigationClick(View view) {
        dialog.onBackPressed();
    }

    /**
     * Clears the FLAG_NOT_FOCUSABLE set in onCreateDialog once the window is visible, so from then
     * on the dialog can take focus and key input such as D-pad moves.
     */
    private void onDialogShown(DialogInterface dialog1) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * The dialog closes whenever the fragment pauses, so it is not shown again when the host
     * resumes.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        dialog = super.onCreateDialog(savedInstanceState);

        /*
         * Set the dialog to not focusable.
         */

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            // requestFeature has to run before setContentView, so the title is removed first.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialog.setContentView(R.layout.fragment_media_track);
            // Set after setContentView so the window fills the screen; orientation-dependent
            // padding is applied later through AppUtils.applyDialogPadding.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnShowListener(this::onDialogShown);

        }
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fewer than two entries leaves nothing to choose. For subtitles the turn-off entry
        // counts, so one real subtitle is enough to go on. Otherwise the dialog closes and a toast
        // says the audio or subtitle list is empty.
        if (tracks == null || tracks.size() < 2) {
            dismiss();
            if (trackType == C.TRACK_TYPE_AUDIO) {
                AppUtils.showToast(dialog.getContext(), getString(R.string.audio_track_list_is_empty), Toast.LENGTH_SHORT);
            } else if (trackType == C.TRACK_TYPE_TEXT) {
                AppUtils.showToast(dialog.getContext(), getString(R.string.subtitles_list_is_empty), Toast.LENGTH_SHORT);
            }
            return;
        }

        if (trackType == C.TRACK_TYPE_AUDIO) {
            setupToolbar(getResources().getString(R.string.audio_track_title));
        } else {
            setupToolbar(getResources().getString(R.string.subtitles_title));
        }

        AppUtils.applyDialogPadding(dialog, getResources().getConfiguration().orientation);

        RecyclerView recyclerView = dialog.findViewById(R.id.media_track_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new SkipLastDivider(dialog.getContext(), DividerItemDecoration.VERTICAL, false));

        // The adapter gets the dialog so a tap can close it, and the player and selector so it can
        // apply the chosen track.
        final TrackListAdapter adapter = new TrackListAdapter(dialog, player, trackSelector, trackType);
        recyclerView.setAdapter(adapter);
        // The selected id is worked out only now, so the adapter can mark the matching row when it
        // first binds.
        adapter.setTracks(tracks, findSelectedTrackId());

        // Only ChannelDetailsActivity is matched: its isFullscreen flag picks which SystemUiHelper
        // call sets the dialog's system UI, and other hosts get neither.
        if (getActivity() != null && getActivity() instanceof ChannelDetailsActivity) {
            ChannelDetailsActivity activity = (ChannelDetailsActivity) getActivity();
            if (activity.isFullscreen) {
                SystemUiHelper.setImmersiveMode(dialog);
            } else {
                SystemUiHelper.applyImmersiveFlags(activity, dialog);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DensityScaler.applyDensity(dialog.getContext());
        AppUtils.applyDialogPadding(dialog, newConfig.orientation);
        // The toolbar is set only after onActivityCreated passes the empty-list check, so after
        // the early close there is no toolbar to resize.
        if (toolbar == null) {
            return;
        }
        // The toolbar height follows the action bar size of the new configuration, for example
        // after a rotation.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
        layoutParams.height = AppUtils.getActionBarSize(dialog.getContext());
        toolbar.setMinimumHeight(layoutParams.height);
    }

    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
