package com.fenvivan.ottplah.groups;

import android.content.Context;

import com.fenvivan.ottplah.utils.ChannelListUtils;

import java.util.List;

/**
 * Loader that reads the group list through ChannelListUtils.
 */
public class GroupLoader extends b.p.b.a<List<Group>> {

    GroupLoader(Context context) {
        super(context);
        this.context = context;
    }

    private final Context context;

    @Override
    public List<Group> B() {
        return ChannelListUtils.getGroups(context);
    }

    @Override
    protected void p() {
        // Starts loading as soon as the loader is started, with no cached result kept.
        h();
    }
}
