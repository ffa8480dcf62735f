/*
 * Shows a list of playlists in a RecyclerView, in one of two layouts fixed at construction. Layout
 * type 0 lists source entries and tints each one by whether it is enabled and readable; tapping
 * one opens SrcPlaylistActivity with the playlist passed as JSON. Any other type marks the current
 * default playlist with an icon, and tapping an entry makes it the default, resets the shared
 * channel state in ChannelState and, inside MainActivity, reloads its data.
 */
package com.fenvivan.ottplah.playlists;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import com.fenvivan.ottplah.MainActivity;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.DensityUtils;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ListItemViewHolder> {

    /**
     * The caller's list is stored as given, not copied, and replaceItems clears and refills this
     * same list, so anyone holding the reference sees the change.
     */
    private final List<Playlist> items;
    private final Activity activity;
    // 0 shows the editable source list, any other value the selectable playlist list
    private final int layoutType;

    public PlaylistAdapter(Activity activity, List<Playlist> items, int layoutType) {
        this.items = items;
        this.activity = activity;
        this.layoutType = layoutType;
    }

    static class ListItemViewHolder extends RecyclerView.ViewHolder {

        View itemView;

        ListItemViewHolder(View v) {
            super(v);
            this.itemView = v;
        }
    }

    /**
     * The whole playlist is serialized with Gson under the extra key "playlist_data", and the
     * receiving activity has to read that key to rebuild the Playlist.
     */
    private void openSourcePlaylist(@NonNull Playlist item, View view) {
        Intent intent = new Intent(activity, SrcPlaylistActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(item, Playlist.class);
        intent.putExtra("playlist_data", json);
        activity.startActivity(intent);
    }

    private void onItemClick(@NonNull Playlist item, View view) {
        selectPlaylist(item);
    }

    /**
     * The last opened group and channel are cleared only when the source differs from the current
     * default, so reselecting the same playlist keeps them; groups held in memory are also dropped
     * when parental control is active.
     */
    private void selectPlaylist(@NonNull Playlist playlist) {
        // This only schedules a rebind, and binding runs on a later layout pass after the new
        // default is set below, so the default icon moves to the tapped item.
        this.notifyDataSetChanged();
        if (! ChannelState.getDefaultPlaylist().getSource().equals(playlist.getSource())) {
            if (AppUtils.isParentalControlActive(activity)) {
                AppSettings.clearGroupsInMemory();
            }
            ChannelState.clearLastOpenedGroup();
            ChannelState.clearLastOpenedChannel();
        }
        ChannelState.setDefaultPlaylist(playlist);
        ChannelState.clearCurrentGroup();
        ChannelState.clearCurrentGroupLayoutPosition();
        // Outside MainActivity only the shared state changes; inside it, pending subscriptions are
        // cleared, the popup's empty view receives a click and the data is reloaded for the new
        // playlist.
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            if (mainActivity.disposables != null && !mainActivity.disposables.isDisposed()) {
                mainActivity.disposables.clear();
            }
            mainActivity.binding.popupEmptyView.callOnClick();
            mainActivity.reloadData();
        }
    }

    @NonNull
    @Override
    public ListItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View mViewHolder;
        // Both branches inflate with attachToRoot false because the RecyclerView attaches the item
        // views itself.
        if (layoutType != 0) {
            mViewHolder = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.content_playlist_list_item, viewGroup, false);
            return new ListItemViewHolder(mViewHolder);
        } else {
            mViewHolder = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.content_playlist_item, viewGroup, false);
            return new ListItemViewHolder(mViewHolder);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ListItemViewHolder holder, int position) {
        TextView itemTitle;
        TextView itemSubtitle;
        final Playlist item = items.get(position);

        if (layoutType != 0) {
            itemTitle = holder.itemView.findViewById(R.id.playlist_list_name);
            itemSubtitle = holder.itemView.findViewById(R.id.playlist_list_src);
            ImageView defaultImageView = holder.itemView.findViewById(R.id.playlist_list_image);

            // When URLs are hidden, the subtitle is removed and the title gets an 8 dp bottom
            // margin in its place. The else branch has to reset the margin to 0, because a
            // recycled view keeps the margin from its previous binding.
            if (AppUtils.isPlaylistUrlHidden(activity)) {
                itemSubtitle.setVisibility(View.GONE);
                ConstraintLayout.LayoutParams nameLayoutParams = (ConstraintLayout.LayoutParams) itemTitle.getLayoutParams();
                nameLayoutParams.bottomMargin = DensityUtils.dpToPx(activity, 8.0F);
            } else {
                itemSubtitle.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams nameLayoutParams = (ConstraintLayout.LayoutParams) itemTitle.getLayoutParams();
                nameLayoutParams.bottomMargin = 0;
            }

            // An item counts as the default only when both its name and its source match, so two
            // entries that share a source but have different names are not both marked.
            if (ChannelState.getDefaultPlaylist().getName().equals(item.getName())
                    && ChannelState.getDefaultPlaylist().getSource().equals(item.getSource())) {
                defaultImageView.setVisibility(View.VISIBLE);
                defaultImageView.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_20_default));
            } else {
                defaultImageView.setVisibility(View.GONE);
            }
            holder.itemView.setOnClickListener((View v) -> onItemClick(item, v));
        } else {
            itemTitle = holder.itemView.findViewById(R.id.available_list_name);
            itemSubtitle = holder.itemView.findViewById(R.id.available_list_src);
            // A red cell means the playlist is disabled or ChannelState cannot read it; only
            // entries that pass both checks get the normal background.
            if (item.isEnabled() && ChannelState.canReadPlaylist(activity, item)) {
                holder.itemView.setBackground(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.cell_background));
            } else {
                holder.itemView.setBackground(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.cell_background_red));
            }
            holder.itemView.setOnClickListener((View v) -> openSourcePlaylist(item, v));
        }

        itemTitle.setText(item.getName());
        itemSubtitle.setText(item.getSource());
    }

    @Override
    public int getItemCount() {
        // A null list gives a count of 0, so the adapter can be built without data.
        return items == null ? 0 : items.size();
    }

    /**
     * If the adapter was built with a null list, newItems are ignored and nothing is shown.
     * Passing null for newItems on a real list just empties it.
     */
    public void replaceItems(List<Playlist> newItems) {
        if (items != null) {
            items.clear();
            if (newItems != null) {
                items.addAll(newItems);
            }
        }
        notifyDataSetChanged();
    }
}
