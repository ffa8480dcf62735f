/*
 * Feeds a list or grid of channel groups, where each row shows the group's name and a channel
 * count. When parental control is on and blocked channels are hidden, setGroups starts a
 * background query for the rows findCatchupByPlaylistId returns for the default playlist. Once
 * they arrive, each bound row that lacks a cached count shows a spinner while computeCount tallies
 * the unblocked channels of its group on an io thread. Results are cached in AppSettings by group
 * name and drawn on the main thread only if the row still shows that group. All subscriptions
 * share one CompositeDisposable, which stopLoading clears and resetLoading disposes.
 */
package com.fenvivan.ottplah.groups;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.adapter.TextFields;
import com.fenvivan.ottplah.database.PlaylistDatabase;
import com.fenvivan.ottplah.playlists.Playlist;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.DensityScaler;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends ArrayAdapter<Group> {

    private final AbsListView listView;
    private final Resources resources;
    private final AppPreferences settings;

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Null until setGroups or clear runs; every read goes through getGroups, which substitutes an
     * empty list.
     */
    private List<Group> groups;

    /**
     * Read once at construction; 1 picks the grid layout in createView, and any other value picks
     * the one-row list layout.
     */
    private final int viewMode;
    /**
     * Captured in setGroups and read by bind and render, so a changed setting shows only after the
     * next setGroups.
     */
    private boolean parentalControlActive;
    /**
     * Null while the query from loadItems is pending, after it fails, or if it never ran;
     * loadCount does nothing while it is null.
     */
    private List<TextFields> items;
    /**
     * Default playlist captured in setGroups; its source keys the getSourceValue lookups and its
     * id drives the item query.
     */
    private Playlist playlist;

    GroupAdapter(Context context, AbsListView listView) {
        super(context, 0);
        this.listView = listView;
        this.settings = AppPreferences.getInstance(context);
        this.resources = context.getResources();
        this.viewMode = ChannelState.getGroupViewMode(context);

        // Drops counts cached by an earlier adapter, so every group is counted again for the
        // current state.
        AppSettings.clearGroupsInMemory();
    }

    @Override
    public void clear() {
        // Overridden because getCount and getItem read only this field, not the ArrayAdapter's own
        // storage.
        groups = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getGroups().size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DensityScaler.applyDensity(parent.getContext());
        // createView stores a ViewHolder in each view's tag, so the cast holds for every view this
        // adapter inflated.
        View view = convertView != null ? convertView : createView(parent);
        ViewHolder holder = (ViewHolder) view.getTag();
        Group group = getItem(position);
        if (group != null) {
            holder.bind(group, holder);
        }
        return view;
    }

    public void stopLoading() {
        // Nothing is done once the container has been disposed; clear() only drops pending work,
        // while resetLoading's dispose() also drops further loads.
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
    }

    public void resetLoading() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    public List<Group> getGroups() {
        // Before setGroups the adapter reports zero items; the fresh list is not stored, so adding
        // to it changes nothing.
        return groups == null ? new ArrayList<>() : groups;
    }

    @Override
    public Group getItem(int position) {
        return getGroups().get(position);
    }

    public void restoreState(Parcelable state) {
        // The fallback position is computed even when restorePosition ends up restoring the saved
        // state instead.
        int selectedPosition = findSelectedPosition();
        restorePosition(selectedPosition, state);
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
        notifyDataSetChanged();

        playlist = ChannelState.getDefaultPlaylist();
        parentalControlActive = AppUtils.isParentalControlActive(getContext());
        // Items are fetched only when counts must exclude blocked channels and nothing is cached
        // yet; otherwise rows use the cache or each group's own count.
        if (parentalControlActive && settings.isHideBlockedChannels() && AppSettings.isGroupsInMemoryEmpty()) {
            loadItems();
        }
    }

    private View createView(ViewGroup parent) {
        int resource = viewMode == 1 ?
                R.layout.content_group_grid_item : R.layout.content_group_list_item_one_row;
        View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    /**
     * Looks up the current group by id first, then by name; an empty current name or no match
     * selects row 0. Example: with rows A (id 5) and B (id 7), a current group with id 9 named B
     * misses the id pass and returns 1 from the name pass.
     */
    private int findSelectedPosition() {
        long groupId = ChannelState.getCurrentGroup().getId();
        String groupName = ChannelState.getCurrentGroup().getName();
        int selected = 0;

        if (groupName.isEmpty()) {
            return selected;
        }

        int count = 0;
        for (Group group : getGroups()) {
            if (group.getId() == groupId) {
                return count;
            }
            count++;
        }

        count = 0;
        for (Group group : getGroups()) {
            if (group.getName().equals(groupName)) {
                return count;
            }
            count++;
        }
        return selected;
    }

    // Counts the channels of the group that are not blocked, unless already cached
    private void computeCount(Group group, SingleEmitter emitter) {
        // Checked first so a count cancelled through disposables does no work.
        if (emitter.isDisposed()) {
            return;
        }
        // A cached group is emitted unchanged; render reads its count back from AppSettings.
        if (!AppSettings.isGroupInMemory(group.getName())) {
            int counter = 0;
            String source = playlist.getSource();
            // When the group's source value is 1, the case render paints with the red background,
            // the count stays 0 and no items are scanned.
            if (settings.getSourceValue(source, group.getName()) != 1) {
                // The "televizo-all" group counts every item. Other groups count only items whose
                // getGroupName equals the group's name.
                if (group.getName().equals("televizo-all")) {
                    for (TextFields item : items) {
                        // Each item is rebuilt as a Channel that holds only the playlist source,
                        // name, source and group name, which is all isBlocked receives.
                        Channel.ChannelBuilder builder = Channel.builder();
                        builder.playlistSource(item.getPlaylistSource());
                        builder.name(item.getName());
                        builder.source(item.getSource());
                        builder.groupName(item.getGroupName());
                        if (!AppSettings.isBlocked(builder.build())) {
                            counter++;
                        }
                    }
                } else {
                    // Example: items News, News and Sport, with one News channel blocked, give
                    // News 1, Sport 1 and televizo-all 2.
                    for (TextFields item : items) {
                        if (item.getGroupName().equals(group.getName())) {
                            Channel.ChannelBuilder builder = Channel.builder();
                            builder.playlistSource(item.getPlaylistSource());
                            builder.name(item.getName());
                            builder.source(item.getSource());
                            builder.groupName(item.getGroupName());
                            if (!AppSettings.isBlocked(builder.build())) {
                                counter++;
                            }
                        }
                    }
                }
            }
            // Written onto the Group itself; loadCount's onSuccess then copies it into the
            // AppSettings cache.
            group.setChannelCount(counter);
        }
        emitter.onSuccess(group);
    }

    private void queryItems(SingleEmitter emitter) {
        if (emitter.isDisposed()) {
            return;
        }
        // Runs on an io thread and reads the playlist captured by setGroups, so the database call
        // stays off the main thread.
        long id = playlist.getId();
        List<TextFields> list = PlaylistDatabase.getInstance(getContext()).getChannelDao().findCatchupByPlaylistId(id);
        emitter.onSuccess(list);
    }

    private void loadItems() {
        // Marks the items as pending so loadCount returns early until the new result arrives.
        items = null;

        // The query runs on Schedulers.io() and the result is delivered on the main thread. The subscription
        // goes into disposables so stopLoading can cancel it.
        Single.create((SingleEmitter<List<TextFields>> emitter) -> queryItems(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<TextFields>>() {
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(List<TextFields> inputItems) {
                        items = inputItems;
                        // Redraws the rows, so those still showing a spinner call loadCount again,
                        // this time with items set.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure items stays null, so uncached rows keep their spinner and no
                        // count is computed.
                        e.printStackTrace();
                    }
                });
    }

    private void restorePosition(int position, Parcelable state) {
        // The saved scroll state is used only when ChannelState asks for the layout position;
        // otherwise the current group's row is selected.
        if (state != null && ChannelState.isCurrentGroupLayoutPosition()) {
            listView.onRestoreInstanceState(state);
        } else {
            listView.setSelection(position);
        }
        listView.requestFocus();
    }

    /**
     * Caches one inflated row's views; createView creates one per view and stores it in the view's
     * tag.
     */
    private class ViewHolder {
        /**
         * Id of the group last bound to this row; loadCount compares it with the result to drop
         * counts meant for a row that now shows another group.
         */
        long groupId;

        private final TextView nameView;
        private final TextView moreView;
        private final FrameLayout background;
        private final ProgressBar progressView;

        private ViewHolder(View view) {
            this.nameView = view.findViewById(R.id.list_name);
            this.moreView = view.findViewById(R.id.list_more);
            this.background = view.findViewById(R.id.list_background);
            this.progressView = view.findViewById(R.id.list_progress);
        }

        /**
         * getView passes the holder itself, so holder and this are the same object here.
         */
        private void bind(Group group, GroupAdapter.ViewHolder holder) {
            holder.groupId = group.getId();
            // The count is ready without work when parental control or hiding is off, for
            // televizo-all with its count hidden, for televizo-fav, or when the group is cached;
            // any other group shows a spinner while loadCount computes it.
            if (!parentalControlActive
                    || !settings.isHideBlockedChannels()
                    || (group.getName().equals("televizo-all") && settings.isHideAllChannelsCount())
                    || group.getName().equals("televizo-fav")
                    || AppSettings.isGroupInMemory(group.getName())) {
                holder.render(group, false);
            } else {
                holder.render(group, true);
                loadCount(group, holder);
            }
        }

        private void render(Group group, boolean loading) {
            nameView.setText(AppUtils.resolveGroupName(getContext(), group.getName()));
            if (group.getName().equals("televizo-fav")) {
                nameView.setTextColor(resources.getColor(R.color.colorAccent));
            } else {
                nameView.setTextColor(Color.WHITE);
            }

            // A source value of 1 under parental control marks the row with the red cell
            // background.
            if (parentalControlActive && settings.getSourceValue(playlist.getSource(), group.getName()) == 1) {
                background.setBackground(resources.getDrawable(R.drawable.cell_background_red));
            } else {
                background.setBackground(resources.getDrawable(R.drawable.cell_background));
            }

            // While loading, the previous count is set but kept invisible behind the progress bar.
            if (loading) {
                moreView.setText(String.valueOf(group.getChannelCount()));
                moreView.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.VISIBLE);
            } else {
                if (group.getName().equals("televizo-fav")
                        || (group.getName().equals("televizo-all")
                                && parentalControlActive && settings.isHideAllChannelsCount())) {
                    moreView.setText("");
                } else {
                    // With hiding on, bind reaches this branch only for cached groups, and
                    // loadCount reaches it only after putGroupInMemory, so the cache holds the
                    // count.
                    if (parentalControlActive && settings.isHideBlockedChannels()) {
                        moreView.setText(String.valueOf(AppSettings.getGroupInMemory(group.getName())));
                    } else {
                        moreView.setText(String.valueOf(group.getChannelCount()));
                    }
                }
                progressView.setVisibility(View.INVISIBLE);
                moreView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadCount(Group group, GroupAdapter.ViewHolder holder) {
        // While items are still loading, the row keeps its spinner; the notify in loadItems'
        // onSuccess rebinds the row and calls this again.
        if (items == null) {
            return;
        }
        // Each call starts its own count, so a group bound again before its result arrives is
        // counted again.
        Single.create((SingleEmitter<Group> emitter) -> computeCount(group, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Group>() {
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(Group inputGroup) {
                        // the holder may have been recycled for another group meanwhile
                        if (holder.groupId == inputGroup.getId()) {
                            // Caching comes before render because render reads the count back from
                            // AppSettings when hiding is on.
                            AppSettings.putGroupInMemory(inputGroup.getName(), inputGroup.getChannelCount());
                            holder.render(inputGroup, false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });
    }
}
