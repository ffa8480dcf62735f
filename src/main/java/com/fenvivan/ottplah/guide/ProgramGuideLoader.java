/*
 * Loads one channel's EPG programs on a background thread, from the given number of catch-up days
 * before now with no upper time limit.
 */
package com.fenvivan.ottplah.guide;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.fenvivan.ottplah.epgsetup.PlaylistLoader;
import com.fenvivan.ottplah.epg.EpgProgram;
import com.fenvivan.ottplah.utils.AppUtils;

import java.util.List;

public class ProgramGuideLoader extends AsyncTaskLoader<List<EpgProgram>> {

    private final int days;
    private final long channelId;
    private final Context context;

    ProgramGuideLoader(Context context, int days, long channelId) {
        super(context);
        this.days = days;
        this.channelId = channelId;
        this.context = context;
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so each start loads again.
        forceLoad();
    }

    @Override
    public List<EpgProgram> loadInBackground() {
        // The window starts 86400 seconds per catch-up day before now, e.g. 3 days gives now minus
        // 259200; 0 days starts at now.
        long fromTime = AppUtils.getCurrentEpochSeconds() - (86400 * days);
        return PlaylistLoader.getEpgPrograms(context, channelId, fromTime, Long.MAX_VALUE, false, days, 1);
    }
}
