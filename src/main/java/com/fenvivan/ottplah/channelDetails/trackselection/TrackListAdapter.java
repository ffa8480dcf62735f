/*
 * Shows the track entries as a single-choice list in the track dialog and applies a tap to the
 * player. setTracks supplies the entries and the format id to mark; the first bound entry with
 * that id becomes the marked position. A tap on a different entry moves the mark, overrides or
 * disables the renderer through the DefaultTrackSelector and stores language preferences. Any tap
 * closes the dialog.
 */
package com.fenvivan.ottplah.channelDetails.trackselection;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;

import java.util.List;

public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Null until setTracks; getItemCount reads it, so setTracks must run before the list is laid
     * out, as TrackDialogFragment does right after setAdapter.
     */
    private List<MediaTrack> items;
    /**
     * Position of the marked entry, NO_POSITION until a bind matches selectedId or a tap sets it.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * Id still waiting to be matched while binding; emptied once matched or after a tap, so later
     * binds cannot move the mark.
     */
    private String selectedId;
    private final SimpleExoPlayer player;
    private final Dialog dialog;
    private final DefaultTrackSelector trackSelector;
    private final int trackType;

    TrackListAdapter(Dialog dialog, SimpleExoPlayer player, DefaultTrackSelector trackSelector, int trackType) {
        this.dialog = dialog;
        this.trackSelector = trackSelector;
        this.trackType = trackType;
        this.player = player;
    }

    @NonNull
    @Override
    public TrackListAdapter.TrackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_options_list_item_one_row, parent, false);
        return new TrackListAdapter.TrackViewHolder(v);
    }

    /**
     * @param t - current holder
     * @param pos - current adapter position
     */
    @Override
    public void onBindViewHolder(@NonNull TrackViewHolder t, int pos) {
        t.bind(items.get(pos));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class TrackViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ImageView selectedImage;

        TrackViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.options_title);
            selectedImage = v.findViewById(R.id.options_selected_image);
        }

        /**
         * Tapping the marked entry only closes the dialog. Otherwise the old row is redrawn
         * without its mark and the new entry is applied to the player. For audio, the language and
         * channel count go to AppPreferences; for subtitles, the language goes to AppSettings. The
         * turn-off entry passes a null language.
         */
        private void onItemClick(View view) {
            selectedImage.setVisibility(View.VISIBLE);
            if (selectedPosition != getAdapterPosition()) {
                notifyItemChanged(selectedPosition);
                selectedPosition = getAdapterPosition();
                selectedId = "";
                if (getSelectedItem() != null) {
                    applySelection(getSelectedItem().getRendererIndex(),
                            getSelectedItem().getGroupIndex(),
                            getSelectedItem().getTrackIndex()
                    );
                    if (trackType == C.TRACK_TYPE_AUDIO) {
                        AppPreferences.getInstance(itemView.getContext()).setPreferredAudioLanguage(
                                getSelectedItem().getTrackLanguage()
                        );
                        AppPreferences.getInstance(itemView.getContext()).setMaxAudioChannelCount(
                                getSelectedItem().getAudioChannelCount()
                        );
                    }

                    if (trackType == C.TRACK_TYPE_TEXT) {
                        AppSettings.setPreferredSubtitleLanguage(
                                getSelectedItem().getTrackLanguage()
                        );
                    }
                }
            }
            dialog.dismiss();
        }

        /**
         * @param t - item to display
         */
        void bind(MediaTrack t) {
            // The first bound row whose id equals selectedId takes the mark, and selectedId is
            // then emptied so no other row can match. A null or empty entry id never matches.
            if ((t.getFullTrackId() != null && !t.getFullTrackId().isEmpty())
                    && (t.getFullTrackId().equals(AppUtils.trimToEmpty(selectedId)))) {
                selectedPosition = getAdapterPosition();
                selectedId = "";
            }
            // Rows are recycled, so the mark is hidden or shown on every bind.
            if (selectedPosition == RecyclerView.NO_POSITION || selectedPosition != getAdapterPosition()) {
                selectedImage.setVisibility(View.GONE);
            } else {
                selectedImage.setVisibility(View.VISIBLE);
            }
            titleView.setText(t.getTrackName());
            itemView.setOnClickListener(this::onItemClick);
        }
    }

    /**
     * Does nothing without a player or selector, and pauses playback only around the change if it
     * was playing. For subtitles, position 0 is the turn-off entry, so the renderer is disabled
     * and its overrides cleared. Any other entry re-enables the renderer and overrides it with the
     * entry's group and track index against its current track groups. With no mapped track info
     * nothing changes.
     */
    private void applySelection(int rendererIndex, int groupIndex, int trackIndex) {
        if (player == null || trackSelector == null) return;
        DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
        boolean wasPlaying = player.isPlaying();
        if (wasPlaying) {
            player.pause();
        }
        if (trackType == C.TRACK_TYPE_TEXT && selectedPosition == 0) {
            // The first text entry is the "turn off" item: disable the renderer
            DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
            parameters.setRendererDisabled(rendererIndex, true);
            parameters.clearSelectionOverrides(rendererIndex);
            trackSelector.setParameters(parameters);
        } else {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                com.google.android.exoplayer2.source.TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
                DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
                parameters.setRendererDisabled(rendererIndex, false);
                parameters.setSelectionOverride(rendererIndex, trackGroups, override);
                trackSelector.setParameters(parameters);
            }
        }
        if (wasPlaying) {
            player.play();
        }
    }

    /**
     * Replaces the entries and the id to mark, then redraws every row; selectedPosition is left as
     * it was.
     */
    void setTracks(List<MediaTrack> items, String selectedId) {
        this.items = items;
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    /**
     * Null when no entry is marked; otherwise the entry at the marked position.
     */
    private MediaTrack getSelectedItem() {
        if (selectedPosition != RecyclerView.NO_POSITION) {
            return items.get(selectedPosition);
        }
        return null;
    }
}
