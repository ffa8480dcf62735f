/*
 * Loads one EPG channel's programs in the background, from the current epoch second up to
 * Long.MAX_VALUE, through PlaylistLoader.getEpgPrograms. The id is fixed at construction.
 * onStartLoading always forces a new load instead of returning a cached result.
 */
package com.fenvivan.ottplah.channelDetails.epgList;

import android.content.Context;

import com.fenvivan.ottplah.epg.EpgProgram;
import com.fenvivan.ottplah.epgsetup.PlaylistLoader;
import com.fenvivan.ottplah.utils.AppUtils;

import java.util.List;

public class EpgListLoader extends androidx.loader.content.AsyncTaskLoader<List<EpgProgram>> {

    private final long epgChannelId;

    EpgListLoader(Context context, long epgChannelId) {
        super(context);
        this.epgChannelId = epgChannelId;
    }

    @Override
    public List<EpgProgram> loadInBackground() {
        return PlaylistLoader
                .getEpgPrograms(getContext(), epgChannelId,
                        AppUtils.getCurrentEpochSeconds(), Long.MAX_VALUE, false, 0, 1);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
