/*
 * Renders each EPG program of a channel's archive as a list row with its title, a time label and a
 * duration. getView fills three text views per row and reuses a recycled row when the list hands
 * one in. The time label reads the activity's archive-mode and player flags and ChannelState's
 * current broadcast start, so calling notifyDataSetChanged after those change relabels the rows.
 * Durations are spelled out with per-count suffix strings picked from resource arrays.
 */
package com.fenvivan.ottplah.channelDetails.archive;

import android.text.Spannable;
import android.text.SpannableString;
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

public class ArchiveAdapter extends ArrayAdapter<EpgProgram> {

    /**
     * Read on every bind for isArchiveMode, isPlayWhenReadyManual and playerState, which decide
     * the label of the program now on air.
     */
    private final ChannelDetailsActivity activity;

    ArchiveAdapter(ChannelDetailsActivity activity, List<EpgProgram> programList) {
        // Resource id 0 is passed because getView inflates its own row layout instead of letting
        // ArrayAdapter do it.
        super(activity, 0, programList);
        this.activity = activity;
    }

    /**
     * Splits seconds into whole hours and leftover minutes and drops the remaining seconds; e.g.
     * 5400 gives 1 hour and 30 minutes, 3600 gives 1 hour with no minute part, and 1500 gives 25
     * minutes only.
     */
    private String formatDuration(int seconds) {

        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;

        // More than 24 hours is shown as no data, but exactly 24 still goes on to the suffix
        // lookup.
        if (hours > 24) {
            return getContext().getResources().getString(R.string.no_data);
        }

        String duration;

        // Each count indexes its suffix array directly, so the arrays must hold an entry for every
        // count used. A count past the end, or a negative one from an end before the start (e.g.
        // -60 seconds gives minutes -1), throws and falls to the catch below.
        try {
            if (hours == 0) {
                duration = minutes + " " + getContext().getResources().getStringArray(R.array.suffix_minutes)[minutes];
            } else if (minutes == 0) {
                duration = hours + " " + getContext().getResources().getStringArray(R.array.suffix_hours)[hours];
            } else {
                duration = hours
                        + " " + getContext().getResources().getStringArray(R.array.suffix_hours)[hours]
                        + " " + minutes + " " + getContext().getResources().getStringArray(R.array.suffix_minutes)[minutes];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            duration = getContext().getResources().getString(R.string.no_data);
        }
        return duration;
    }

    private Spannable buildTimeText(long start, long end) {

        String startString = AppUtils.formatTime(getContext(), start);
        String endString = AppUtils.formatTime(getContext(), end);
        String dayMonth = AppUtils.formatDayDate(start);
        // The label for the current program depends on mode: in archive mode it reads playing
        // while playing or buffering, stopped otherwise; outside archive mode it reads recording.
        String translation = (activity.isArchiveMode ? (activity.isPlayWhenReadyManual || activity.playerState == Player.STATE_BUFFERING ?
                getContext().getResources().getString(R.string.translation_playing) : getContext().getResources().getString(R.string.translation_stopped)) : getContext().getResources().getString(R.string.translation_recording));
        long now = AppUtils.getCurrentEpochSeconds();
        // Programs today that have not yet ended are labelled recording, and finished ones are
        // labelled today.
        String today = (end >= now ? getContext().getResources().getString(R.string.translation_recording) : getContext().getResources().getString(R.string.translation_today));

        Spannable time;

        // Date and time text
        if (AppUtils.isToday(start) & start != ChannelState.getCurrentChannel().getBroadcastStart()) {
            time = new SpannableString(today + " / " + startString + "\u00a0\uff0d\u00a0" + endString);
        } else if (start == ChannelState.getCurrentChannel().getBroadcastStart()) {
            time = new SpannableString(translation + " / " + startString + "\u00a0\uff0d\u00a0" + endString);
            // Only the leading label is restyled, and only in archive mode.
            if (activity.isArchiveMode) time.setSpan(new TextAppearanceSpan(getContext(), R.style.Font12AM), 0,
                    translation.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            time = new SpannableString(dayMonth + " / " + startString + "\u00a0\uff0d\u00a0" + endString);
        }

        return time;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        DensityScaler.applyDensity(getContext());

        View listItemView = convertView;

        // A row handed back by the list is reused, and only a missing one is inflated.
        if (listItemView == null) {
            listItemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.content_archive_list_item, parent, false);
        }

        EpgProgram currentProgram = getItem(position);

        if (currentProgram != null) {
            TextView nameView = listItemView.findViewById(R.id.archive_translation_name);
            nameView.setText(currentProgram.getTitle());

            TextView timeView = listItemView.findViewById(R.id.archive_translation_time);
            timeView.setText(buildTimeText(currentProgram.getStart(), currentProgram.getEnd()));

            TextView durationView = listItemView.findViewById(R.id.archive_translation_duration);
            // End minus start in seconds, narrowed to int for formatDuration.
            durationView.setText(formatDuration((int)(currentProgram.getEnd() - currentProgram.getStart())));
        }

        return listItemView;
    }
}
