/*
 * Loads the group list on a background thread through ChannelListUtils.getGroups, and calls
 * forceLoad each time loading starts instead of reusing a result it already delivered.
 */
package com.fenvivan.ottplah.groups;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.fenvivan.ottplah.utils.ChannelListUtils;

import java.util.List;

public class GroupLoader extends AsyncTaskLoader<List<Group>> {

    GroupLoader(Context context) {
        super(context);
        this.context = context;
    }

    private final Context context;

    @Override
    public List<Group> loadInBackground() {
        return ChannelListUtils.getGroups(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
