/*
 * Tells DiffUtil how two channel lists differ, so a RecyclerView adapter gets move, insert, remove
 * and change events instead of a full refresh. Rows match by channel id, and a matched row is
 * rebound when Channel.equals reports a change.
 */
package com.fenvivan.ottplah.adapter;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public class ChannelDiffCallback extends DiffUtil.Callback {
    private final List<Channel> oldList;
    private final List<Channel> newList;

    ChannelDiffCallback(List<Channel> oldChannels, List<Channel> newChannels) {
        this.oldList = oldChannels;
        this.newList = newChannels;
    }

    @Override
    public int getOldListSize() {
        // A null list counts as empty, so DiffUtil never asks for a position in it.
        return oldList == null ? 0 : oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList == null ? 0 : newList.size();
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        Channel oldChannel = oldList.get(oldPosition);
        Channel newChannel = newList.get(newPosition);
        return oldChannel.equals(newChannel);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        Channel oldChannel = oldList.get(oldPosition);
        Channel newChannel = newList.get(newPosition);
        // Ids are compared as primitives, so two different Channel objects with the same id count
        // as the same row.
        return oldChannel.getId() == newChannel.getId();
    }

    @Override
    public Object getChangePayload(int oldPosition, int newPosition) {
        // The base implementation returns null, so a changed row is rebound in full.
        return super.getChangePayload(oldPosition, newPosition);
    }
}
