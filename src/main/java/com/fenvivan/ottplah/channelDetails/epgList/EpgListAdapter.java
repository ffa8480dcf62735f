/*
 * Renders each EPG program as a list row showing title, time line and duration. getView reuses or
 * inflates a row and fills it from the program. The time line begins with a label. That label
 * depends on whether the program's start equals the broadcast start of the channel held in
 * ChannelState, and on archive and playback flags read live from ChannelDetailsActivity. Durations
 * become text with suffixes taken from resource string arrays indexed by the count itself.
 */
package com.fenvivan.ottplah.channelDetails.epgList;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.channelDetails.ChannelDetailsActivity;
import com.fenvivan.ottplah.epg.EpgProgram;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.DensityScaler;

import java.util.List;

public class EpgListAdapter extends ArrayAdapter<EpgProgram> {

    /**
     * Typed as ChannelDetailsActivity so buildTimeText can read isArchiveMode,
     * isPlayWhenReadyManual and playerState on every bind.
     */
    private final ChannelDetailsActivity activity;

    EpgListAdapter(ChannelDetailsActivity context, List<EpgProgram> programs) {
        // Layout id 0 is unused because getView inflates its own row; the fragment fills this
        // adapter through clear and addAll.
        super(context, 0, programs);
        this.activity = context;
    }

    /**
     * Takes seconds, for example 5400 gives hours 1 and minutes 30, so "1 " + suffix_hours[1] + "
     * 30 " + suffix_minutes[30]; each suffix array needs an entry for every count it may be
     * indexed with.
     */
    private String formatDuration(int duration) {
        int hours = duration / 3600;
        int minutes = (duration % 3600) / 60;

        // Exactly 24 hours still goes on to the lookup; only more than 24 gives no_data here.
        if (hours > 24) {
            return getContext().getResources().getString(R.string.no_data);
        }

        try {
            // Under one hour shows minutes only, so 45 seconds gives minutes 0 and looks up
            // suffix_minutes[0].
            if (hours == 0) {
                return minutes + " " + (getContext().getResources().getStringArray(R.array.suffix_minutes))[minutes];
            } else if (minutes == 0) {
                return hours + " " + (getContext().getResources().getStringArray(R.array.suffix_hours))[hours];
            } else {
                return hours + " " + (getContext().getResources().getStringArray(R.array.suffix_hours))[hours] + " "
                        + minutes + " " + (getContext().getResources().getStringArray(R.array.suffix_minutes))[minutes];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // A short suffix array, or a negative duration such as -1800 (minutes -30), lands here
            // and yields no_data.
            e.printStackTrace();
            return getContext().getResources().getString(R.string.no_data);
        }
    }

    /**
     * Builds "label / start – end", with non-breaking spaces around the fullwidth hyphen so the
     * range does not wrap.
     */
    private Spannable buildTimeText(long startTime, long endTime) {
        String start = AppUtils.formatTime(getContext(), startTime);
        String end = AppUtils.formatTime(getContext(), endTime);
        String date = AppUtils.formatDayDate(startTime);
        String currentLabel;
        if (!activity.isArchiveMode) {
            // In live mode the current program reads "now" while playback was started manually or
            // is buffering, and "stopped" otherwise.
            currentLabel = (activity.isPlayWhenReadyManual || activity.playerState == Player.STATE_BUFFERING)
                    ? getContext().getResources().getString(R.string.translation_now)
                    : getContext().getResources().getString(R.string.translation_stopped);
        } else {
            currentLabel = getContext().getResources().getString(R.string.translation_today);
        }
        String today = getContext().getResources().getString(R.string.translation_today);
        Spannable spanTxt;
        // The non-short-circuit & evaluates both sides. A program today that is not the current
        // broadcast gets the today label.
        if ((AppUtils.isToday(startTime)) & (startTime != ChannelState.getCurrentChannel().getBroadcastStart())) {
            spanTxt = new SpannableString(today + " / " +
                    start + "\u00a0\uff0d\u00a0" + end);
        } else if (startTime == ChannelState.getCurrentChannel().getBroadcastStart()) {
            spanTxt = new SpannableString(currentLabel + " / " +
                    start + "\u00a0\uff0d\u00a0" + end);
            // Only the label's characters are styled, and only in live mode.
            if (!activity.isArchiveMode) {
                spanTxt.setSpan(new TextAppearanceSpan(getContext(), R.style.Font12AM),
                        0, currentLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            // Any other day is labelled with the formatted date of its start.
            spanTxt = new SpannableString(date + " / " +
                    start + "\u00a0\uff0d\u00a0" + end);
        }
        return spanTxt;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Apply density scale
        DensityScaler.applyDensity(getContext()
        );

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.content_live_list_item, parent, false);
        }

        EpgProgram program = getItem(position);

        if (program != null) {
            TextView programName = convertView.findViewById(R.id.live_translation_name);
            programName.setText(program.getTitle());
            TextView programTime = convertView.findViewById(R.id.live_translation_time);
            programTime.setText(buildTimeText(
                    program.getStart(), program.getEnd()));
            TextView duration = convertView.findViewById(R.id.live_translation_duration);
            // Program times are in seconds, so their difference is passed as seconds to
            // formatDuration.
            duration.setText(formatDuration((int) (program.getEnd() - program.getStart())));
        }
        return convertView;
    }
}
