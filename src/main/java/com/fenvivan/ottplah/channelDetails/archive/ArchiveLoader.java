/*
 * Loads, on a background thread, the EPG programs of one channel for the archive list, from epoch
 * second 0 up to the current time, passing the catch-up day count given by the fragment.
 */
package com.fenvivan.ottplah.channelDetails.archive;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.fenvivan.ottplah.epg.EpgProgram;
import com.fenvivan.ottplah.epgsetup.PlaylistLoader;
import com.fenvivan.ottplah.utils.AppUtils;

import java.util.List;

public class ArchiveLoader extends AsyncTaskLoader<List<EpgProgram>> {

    private final int catchupDays;
    private final long epgChannelId;

    ArchiveLoader(Context context, long epgChannelId, int catchupDays) {
        super(context);
        this.catchupDays = catchupDays;
        this.epgChannelId = epgChannelId;
    }

    @Override
    public List<EpgProgram> loadInBackground() {
        return PlaylistLoader.getEpgPrograms(getContext(), epgChannelId, 0L, AppUtils.getCurrentEpochSeconds(), true, catchupDays, 0);
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start of the loader runs the query again.
        forceLoad();
    }
}
