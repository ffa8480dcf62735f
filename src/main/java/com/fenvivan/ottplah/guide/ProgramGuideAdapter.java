/*
 * Turns a list of EPG programs into guide rows that show each program's title, a time-range line
 * with a status label, and a duration. getView fills each row and hands start and stop epoch
 * seconds to formatBroadcast and formatDuration. formatBroadcast colours the row's status strip by
 * comparing those times with the current time, and it picks the label text. In a
 * ChannelDetailsActivity showing the playing channel, the row whose start equals the current
 * channel's broadcast start gets a playback-state label. The statusView field is set in getView
 * and then read by formatBroadcast, so the two must run in that order for each row.
 */
package com.fenvivan.ottplah.guide;

import android.app.Activity;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.Player;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.channelDetails.ChannelDetailsActivity;
import com.fenvivan.ottplah.epg.EpgProgram;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.DensityScaler;

import java.util.List;

public class ProgramGuideAdapter extends ArrayAdapter<EpgProgram> {

    /**
     * These four strings are compared pairwise in formatBroadcast to decide whether this guide
     * belongs to the channel that is playing now.
     */
    private final String channelName;
    private final String channelSource;
    private final String playingChannelName;
    private final String playingChannelSource;
    private final Activity activity;
    private final List<EpgProgram> broadcasts;
    /**
     * Chooses the "recording" label over "now" for on-air rows; the fragment passes its hasArchive
     * flag here.
     */
    private final boolean recording;
    /**
     * Status strip of the row being bound right now; it is overwritten on each getView call and
     * used by the next formatBroadcast call.
     */
    private View statusView;

    ProgramGuideAdapter(Activity activity, List<EpgProgram> broadcasts, boolean recording, String channelName, String channelSource, String playingChannelName, String playingChannelSource) {
        super(activity, 0, broadcasts);
        this.broadcasts = broadcasts;
        this.activity = activity;
        this.recording = recording;

        // Null values become empty strings, so the equals checks in formatBroadcast never throw
        // and two missing values count as the same channel.
        this.channelName = channelName != null ? channelName : "";
        this.channelSource = channelSource != null ? channelSource : "";
        this.playingChannelName = playingChannelName != null ? playingChannelName : "";
        this.playingChannelSource = playingChannelSource != null ? playingChannelSource : "";
    }

    @Override
    public @NonNull View getView(int position, View view, @NonNull ViewGroup parent) {
        DensityScaler.applyDensity(getContext());

        // A recycled row is reused as is; only a missing one is inflated.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.content_program_guide_list_item, parent, false);
        }

        EpgProgram program = getItem(position);

        if (program != null) {
            long start = program.getStart();
            long stop = program.getEnd();

            // Must be assigned before formatBroadcast runs two steps later, because that method
            // shows, hides and colours this view.
            statusView = view.findViewById(R.id.program_guide_status);
            TextView broadcastNameView = view.findViewById(R.id.program_guide_broadcast_name);
            broadcastNameView.setText(program.getTitle());

            TextView broadcastTimeView = view.findViewById(R.id.program_guide_broadcast_time);
            broadcastTimeView.setText(formatBroadcast(start, stop));

            TextView broadcastDurationView = view.findViewById(R.id.program_guide_broadcast_duration);
            // The length in seconds is cast to int, e.g. start 72000 and stop 77400 give 5400,
            // which is shown as 1 hour 30 minutes.
            broadcastDurationView.setText(formatDuration((int)(stop - start)));
        }

        return view;
    }

    private Spannable formatBroadcast(long fromEpoch, long toEpoch) {
        Spannable sp;
        String startTime = AppUtils.formatTime(getContext(), fromEpoch);
        String stopTime = AppUtils.formatTime(getContext(), toEpoch);
        String programDate = AppUtils.formatDayDate(fromEpoch);
        Resources resources = getContext().getResources();

        // Both name and source must match; after the constructor's null handling, two absent names
        // also count as a match.
        boolean isSameChannel = channelName.equals(playingChannelName) && channelSource.equals(playingChannelSource);

        // These defaults apply outside the same-channel details case, so the first branch below
        // then matches only a program whose start is -1.
        long startEpoch = -1;
        boolean isCatchup = false;
        boolean isStopped = false;
        int playbackState = -1;
        if(activity instanceof ChannelDetailsActivity && isSameChannel) {
            ChannelDetailsActivity channelDetailsActivity = (ChannelDetailsActivity) activity;
            startEpoch = ChannelState.getCurrentChannel().getBroadcastStart();
            isCatchup = channelDetailsActivity.isArchiveMode;
            isStopped = channelDetailsActivity.isPlayWhenReadyManual;
            playbackState = channelDetailsActivity.playerState;
        }

        statusView.setVisibility(View.VISIBLE);
        // Ended programs get an orange strip, on-air ones a green strip, and future ones hide the
        // strip; a program whose end equals the current second is counted as ended by neither
        // check here, so it is treated as on air.
        if(AppUtils.getCurrentEpochSeconds() > toEpoch) {
            statusView.setBackgroundColor(getContext().getResources().getColor(R.color.colorOrange));
        } else if(isOnAir(fromEpoch, toEpoch)) {
            statusView.setBackgroundColor(getContext().getResources().getColor(R.color.colorGreen));
        } else {
            statusView.setVisibility(View.GONE);
        }

        // Marks the broadcast the player is positioned on. If the player was not stopped by hand
        // and is not buffering, the label is the "stopped" string. Otherwise the label is
        // "recording" or "now" when not in archive mode, and "playing" in archive mode.
        if(fromEpoch == startEpoch) {
            String timeStatus = isSameChannel && !isStopped && playbackState != Player.STATE_BUFFERING ? resources.getString(R.string.translation_stopped) :
                                !isCatchup ? recording ? resources.getString(R.string.translation_recording) : resources.getString(R.string.translation_now) :
                                            resources.getString(R.string.translation_playing);

            // Non-breaking spaces around the dash keep the time range on one line, giving text
            // such as "Now / 20:00 - 21:00".
            sp = new SpannableString(timeStatus + " / " + startTime + "\u00A0－\u00A0" + stopTime);
            if(isSameChannel) {
                // Only the label part, from index 0 to its length, gets the Font12AM style.
                sp.setSpan(new TextAppearanceSpan(getContext(), R.style.Font12AM), 0, timeStatus.length(), Spanned.SPAN_POINT_MARK);
            }
        } else if(isOnAir(fromEpoch, toEpoch)) {
            String timeStatus = recording ? resources.getString(R.string.translation_recording) : resources.getString(R.string.translation_now);
            sp = new SpannableString(timeStatus + " / " + startTime + "\u00A0－\u00A0" + stopTime);
        } else if(AppUtils.isToday(toEpoch)){
            String dateStatus = resources.getString(R.string.translation_today);
            sp = new SpannableString(dateStatus + " / " + startTime + "\u00A0－\u00A0" + stopTime);
        } else {
            sp = new SpannableString(programDate + " / " + startTime + "\u00A0－\u00A0" + stopTime);
        }

        return sp;
    }

    /**
     * Both ends are inclusive, and the clock is read separately for each comparison.
     */
    private boolean isOnAir(long fromEpoch, long toEpoch) {
        return fromEpoch <= AppUtils.getCurrentEpochSeconds() && toEpoch >= AppUtils.getCurrentEpochSeconds();
    }

    /**
     * Splits seconds into whole hours and leftover minutes, e.g. 3900 gives 1 hour 5 minutes. Each
     * count indexes a suffix array to pick its word form. An index the array lacks, including a
     * negative one from stop before start (e.g. -120 gives minutes -2), is caught and shows
     * no_data, as do spans over 24 hours.
     */
    private String formatDuration(int diff) {
        String diffStr = "";
        int hours = diff / 3600;
        int minutes = (diff % 3600) / 60;

        if(hours > 24) {
            diffStr = getContext().getResources().getString(R.string.no_data);
        } else {
            try {
                if (hours == 0) {
                    diffStr = minutes + " " + getContext().getResources().getStringArray(R.array.suffix_minutes)[minutes];
                } else if (minutes == 0) {
                    diffStr = hours + " " + getContext().getResources().getStringArray(R.array.suffix_hours)[hours];
                } else {
                    diffStr = hours + " " + getContext().getResources().getStringArray(R.array.suffix_hours)[hours] + " " + minutes + " " + getContext().getResources().getStringArray(R.array.suffix_minutes)[minutes];
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                diffStr = getContext().getResources().getString(R.string.no_data);
            }
        }

        return diffStr;
    }

    /**
     * ArrayAdapter keeps the list it was built with as its backing list, so clear and addAll on
     * this adapter change what this returns.
     */
    List<EpgProgram> getBroadcasts() {
        return broadcasts;
    }
}
