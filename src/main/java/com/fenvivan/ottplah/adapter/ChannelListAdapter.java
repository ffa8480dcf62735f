/*
 * Feeds channels to an AbsListView as list rows or as small or large grid cells, picked by the
 * view type given at construction. It keeps a full list and a filtered list; the count, getItem
 * and every bind read the filtered one, and ChannelFilter replaces it with the channels whose
 * names contain the typed text, then scrolls to the top. Each bind first resets the recycled row
 * synchronously, then fetches the channel's current programme on a background thread, copies it
 * into the Channel object, loads the logo and sends a "channel_item_loaded" local broadcast. All
 * in-flight loads sit in one CompositeDisposable, which pauseLoading empties and releaseLoading
 * shuts for good.
 */
package com.fenvivan.ottplah.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.channelDetails.ChannelDetailsActivity;
import com.fenvivan.ottplah.epgsetup.PlaylistLoader;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.DensityScaler;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ChannelListAdapter extends ArrayAdapter<Channel> implements Filterable {
    private List<Channel> items = new ArrayList<>();
    private List<Channel> filteredItems = new ArrayList<>();
    private ChannelFilter filter;

    private final boolean isBlockedMode;
    private final boolean hasFavoritesSupport;
    private final int viewType;
    private final Activity activity;
    private final String sourceType;
    private final AbsListView listView;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final Intent channelLoadedIntent = new Intent("channel_item_loaded");

    public ChannelListAdapter(Activity activity, String sourceType, int viewType, AbsListView listView) {
        // The base class never inflates resource 0, because getView, getCount and getItem are all
        // overridden.
        super(activity, 0);
        this.activity = activity;
        this.viewType = viewType;
        this.sourceType = sourceType;
        // Parental control and the favourites-from-all-playlists setting are read once here, so a
        // later change needs a new adapter before rows reflect it.
        this.isBlockedMode = AppUtils.isParentalControlActive(activity);
        this.hasFavoritesSupport = AppSettings.isFavouritesFromAllPlaylists();
        this.listView = listView;
        // Creates the filter up front so it exists before any filtering call.
        getFilter();
    }

    @Override
    public int getCount() {
        // Counts the filtered list, so the view only shows rows that passed the filter.
        return getItems().size();
    }


    @Override
    public void clear() {
        // New lists replace the old ones rather than emptying them, so a list handed to
        // setChannels is left untouched.
        items = new ArrayList<>();
        filteredItems = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DensityScaler.applyDensity(parent.getContext());

        // Only a fresh row is inflated; a recycled convertView already carries the holder that
        // createItemView stored as its tag.
        if (convertView == null) {
            convertView = createItemView(parent);
        }

        ChannelListViewHolder holder = (ChannelListViewHolder) convertView.getTag();
        Channel item = getItem(position);
        // A null element leaves the recycled row showing what it last displayed.
        if (item != null) {
            holder.bindItem(item);
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Built once and reused, so the constructor and later callers share one ChannelFilter.
        if (filter == null) {
            filter = new ChannelFilter();
        }
        return filter;
    }

    /**
     * Disposes the current loads so their results never reach rows, but the container still
     * accepts new loads; a row whose load was cancelled keeps its loader until it is bound again.
     */
    public void pauseLoading() {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
    }

    /**
     * Shuts the container for good: RxJava disposes any later load as soon as it is added, so rows
     * bound after this never get programme details or images.
     */
    public void releaseLoading() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread, so the
     * filtered list is swapped on the UI thread.
     */
    private class ChannelFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Channel> filteredList;
            String filterPattern = constraint.toString();

            // Empty text returns the full list object itself rather than a copy, so afterwards
            // items and filteredItems are the same list.
            if (filterPattern.isEmpty()) {
                filteredList = items;
            } else {
                filteredList = new ArrayList<>();
                    for (Channel item : items) {
                        // Case-insensitive substring match using the default locale; for example
                        // "one" matches both "BBC One" and "Phone TV".
                        if (item.getName().toLowerCase().contains(filterPattern.toLowerCase())) {
                            filteredList.add(item);
                        }
                    }
            }
            FilterResults filteredResults = new FilterResults();
            filteredResults.values = filteredList;

            return filteredResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The cast holds because performFiltering only stores a List<Channel> in values.
            updateList((List<Channel>) results.values);
        }
    }

    public List<Channel> getItems() {
        // A null filtered list reads as an empty one, so getCount returns 0 instead of throwing.
        if (filteredItems == null) {
            return new ArrayList<>();
        }
        return filteredItems;
    }

    public int getViewType() {
        return viewType;
    }

    @Override
    public Channel getItem(int position) {
        // Positions index the filtered list, not the full one.
        return getItems().get(position);
    }

    private View createItemView(ViewGroup parent) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // View type 0 is the list row, 1 the large grid cell and 2 the small grid cell; any other
        // value falls back to the list row.
        switch (getViewType()) {
            case 0:
                view = inflater.inflate(R.layout.content_channel_list_item, parent, false);
                break;
            case 2:
                view = inflater.inflate(R.layout.content_channel_grid_item_small, parent, false);
                break;
            case 1:
                view = inflater.inflate(R.layout.content_channel_grid_item_large, parent, false);
                break;
            default:
                view = inflater.inflate(R.layout.content_channel_list_item, parent, false);
                break;
        }

        ChannelListViewHolder holder = new ChannelListViewHolder(view);
        // The holder rides on the view as its tag, which getView reads back for recycled rows.
        view.setTag(holder);

        return view;
    }

    /**
     * Removes the first element equal to the channel from each list, then redraws.
     */
    public void removeItem(Channel channel) {
        items.remove(channel);
        filteredItems.remove(channel);
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Works out the current channel's position first, so restoreScroll can fall back to it when
     * the saved state is not used.
     */
    public void restoreState(Parcelable listState) {
        int selectedPosition = findSelectedPosition();
        restoreScroll(selectedPosition, listState);
    }

    /**
     * Looks for the current channel by id first and by source only when no id matches, returning 0
     * when neither is found or the current channel's source is empty. For example, if no row has
     * the current id but the row at index 4 has the same source, 4 is returned.
     */
    private int findSelectedPosition() {
        long currentItemId = ChannelState.getCurrentChannel().getId();
        String currentItemUrl = ChannelState.getCurrentChannel().getSource();

        if (currentItemUrl.isEmpty()) {
            return 0;
        } else {
            int idx = 0;
            for (Channel item : getItems()) {
                if (item.getId() == currentItemId) {
                    return idx;
                }
                idx++;
            }

            idx = 0;
            for (Channel item : getItems()) {
                if (item.getSource().equals(currentItemUrl)) {
                    return idx;
                }
                idx++;
            }
            return 0;
        }
    }

    private void restoreScroll(int selectedPosition, Parcelable listState) {
        // Restore info about where was the scroll
        if (listState != null && ChannelState.isCurrentChannelLayoutPosition()) {
            // The saved state wins only when it exists and ChannelState reports the
            // layout-position flag; otherwise the list jumps to the current channel's row.
            listView.onRestoreInstanceState(listState);
        } else {
            listView.setSelection(selectedPosition);
        }
    }

    /**
     * Both fields take the caller's list by reference, so any filter text in effect is dropped
     * until the filter runs again.
     */
    public void setChannels(List<Channel> channels) {
        this.items = channels;
        filteredItems = channels;

        if (channels.isEmpty()) {
            // An empty list binds no rows, so no loadImage would send "channel_item_loaded"; it is
            // sent here instead.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(channelLoadedIntent);
        }

        notifyDataSetChanged();
    }

    private void updateList(List<Channel> updatedList) {
        filteredItems = updatedList;
        notifyDataSetChanged();
        // Scrolls to the first row after each filter result, since the old position may lie beyond
        // the new list.
        listView.setSelectionFromTop(0, 0);
    }

    /**
     * Holds a row's child views and the loading state for whichever channel the row shows now; one
     * holder lives on each inflated view and is reused as the view is recycled.
     */
    private class ChannelListViewHolder {
        View itemView;
        LinearLayout loaderLayout;
        TextView nameView;
        ImageView imageView;
        TextView textView;
        ImageView archiveBadge;
        TextView translationView; // Broadcast name
        View progressView; // Broadcast progress
        ProgressBar progressBar;
        FrameLayout backgroundView;

        /**
         * Id of the channel last passed to loadDetailsAsync; results for any other id are dropped,
         * and -1 marks a holder not yet bound.
         */
        long loadedChannelId = -1;

        /**
         * Shows the progress bar. It is posted on bind and removed
         * once loadImage finishes, so the spinner appears only if loading takes more than 500 ms.
         */
        Runnable showProgressTask = ()-> showProgress();

        private ChannelListViewHolder(View itemView) {
            this.itemView = itemView;
            // Channel details in list
            loaderLayout = itemView.findViewById(R.id.channel_item_loader);
            nameView = itemView.findViewById(R.id.channel_name_channel_list);
            imageView = itemView.findViewById(R.id.channel_image_channel_list);
            textView = itemView.findViewById(R.id.channel_text_channel_list);
            archiveBadge = itemView.findViewById(R.id.archive_badge_channel_list);
            translationView = itemView.findViewById(R.id.translation_name_channel_list);
            progressView = itemView.findViewById(R.id.progress_channel_list);
            progressBar = itemView.findViewById(R.id.channel_item_loader_progress);
            backgroundView = itemView.findViewById(R.id.channel_item_background_view);
        }

        private void showProgress() {
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Runs on the computation scheduler and skips the lookup when the subscription is already
         * disposed; the emitted Channel carries the programme fields that onSuccess copies.
         */
        private void emitItemData(Channel channel, SingleEmitter<Channel> emitter) {
            if (!emitter.isDisposed()) {
                emitter.onSuccess(PlaylistLoader.getCurrentProgram(itemView.getContext(), channel));
            }
        }

        /**
         * Returns the elapsed share of the broadcast as pixels of the row's width, never below 1.
         * For example, a start 900 s ago with a 3600 s duration on a 400 px row gives 900*100/3600
         * = 25, then 25*400/100 = 100 px; a start in the future gives 1.
         */
        int calculateProgressWidth(long broadcastStart, long broadcastDuration) {
            long broadcastRealDuration = AppUtils.getCurrentEpochSeconds() - broadcastStart;
            int width;
            if (broadcastRealDuration > 0 && broadcastDuration > 0) {
                // Integer division goes to whole percent before scaling, and elapsed time past the
                // end gives widths wider than the row. A broadcastDuration of 0 or less gives the
                // minimum width.
                width = (int) (broadcastRealDuration * 100 / broadcastDuration * itemView.getWidth() / 100);
            } else {
                width = 0;
            }
            // Values of 0 or less become 1 because a ConstraintLayout width of 0 means
            // match-constraint, which would size the bar by its constraints; a row not yet laid
            // out has width 0 and also gets 1.
            return width <= 0 ? 1 : width;
        }

        /**
         * Resets a recycled row before the asynchronous load: the loader is shown, old text and
         * image are cleared, and name, colours, background and badge are set from the Channel
         * alone.
         */
        void bindBasicInfo(Channel channel) {
            // Show the loader; its progress bar appears after a delay
            progressBar.setVisibility(View.INVISIBLE);
            // The same Runnable instance is posted on each bind, so the one removeCallbacks in
            // loadImage cancels every pending post from this holder.
            progressBar.postDelayed(showProgressTask, 500);
            loaderLayout.setVisibility(View.VISIBLE);

            // Channel text details
            textView.setText("");
            // Clearing the previous logo and the initial-letter fallback keeps the earlier
            // channel's picture from showing while the new image loads.
            imageView.setImageDrawable(null);
            if (hasFavoritesSupport && sourceType.equals("televizo-fav")) {
                // Builds "Name (Playlist)": for name "News" and playlist "Main" this is "News
                // (Main)", and the grey span runs from index 5, the "(", to 11, the end.
                String composedPlaylistName = channel.getName().concat(" (").concat(channel.getPlaylistName().concat(")"));
                // Greys the "(playlist)" suffix. The span starts at the bracket after the channel
                // name, counted from the name's length, so shared text in the two names can't move it.
                nameView.setText(AppUtils.createColoredSpannable(composedPlaylistName, channel.getName().length() + 1,
                        composedPlaylistName.length(), itemView.getResources().getColor(R.color.colorWhiteHalf)));
            } else {
                nameView.setText(channel.getName());
            }
            // Grid cells get a fixed line count, 3 when the playlist suffix is added and 2
            // otherwise; list rows keep the layout's own setting.
            if (getViewType() != 0) {
                if (hasFavoritesSupport && sourceType.equals("televizo-fav")) {
                    nameView.setLines(3);
                } else {
                    nameView.setLines(2);
                }
            }
            // In the favourites source, all names stay white. Elsewhere,
            // favourite channels use the accent color.
            nameView.setTextColor(sourceType.equals("televizo-fav") || !AppSettings.isFavourite(channel) ? Color.WHITE : itemView.getResources().getColor(R.color.colorAccent));

            // Channel EPG details
            if (getViewType() != 2) {
                // The small grid cell skips the programme line. A Channel already filled by an
                // earlier load shows its programme name at once, since onSuccess writes it into
                // the object.
                if (!channel.getBroadcastName().isEmpty()) {
                    translationView.setText(channel.getBroadcastName());
                } else {
                    translationView.setText(R.string.epg_not_available);
                }
                // Progress
                progressView.setVisibility(View.INVISIBLE);
            }

            // Color check last played channel
            if ((activity instanceof ChannelDetailsActivity) &&
                    (ChannelState.getCurrentChannel().getName().equals(channel.getName())) &&
                    (ChannelState.getCurrentChannel().getSource().equals(channel.getSource()))) {
                // The playing highlight applies only inside ChannelDetailsActivity and matches on
                // name and source, not id; it takes precedence over the blocked colour.
                backgroundView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cell_background_playing));
            } else if (isBlockedMode && AppSettings.isBlocked(channel)) {
                // Blocked channels turn red only when parental control was active at construction.
                backgroundView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cell_background_red));
            } else {
                // Default background
                backgroundView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cell_background));
            }

            // Channel has EPG archive support
            if (channel.getCatchupDays() > 0) {
                // The archive badge shows for any positive catch-up day count.
                archiveBadge.setVisibility(View.VISIBLE);
            } else {
                archiveBadge.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Starts a background lookup of the current programme, delayed 16 ms on the computation
         * scheduler and delivered on the main thread.
         */
        void loadDetailsAsync(Channel channel) {
            // Set before subscribing, so a later bind of this holder overwrites it and the earlier
            // result is ignored; bound to id 7 and then recycled to id 9 before 7 returns, the
            // result for 7 sees 9 here and is dropped.
            loadedChannelId = channel.getId();
            // Load the current program in the background
            Single.<Channel>create(emitter -> emitItemData(channel, emitter))
                    .delay(16, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Channel>() { // Execute emit event on main thread
                        private Disposable disposable;

                        @Override
                        public void onSubscribe(Disposable d) {
                            disposable = d;
                            // Joining the shared container lets pauseLoading and releaseLoading
                            // cancel this load; after releaseLoading the add disposes it at once.
                            disposables.add(d);
                        }

                        @Override
                        public void onSuccess(Channel programChannel) {
                            // A finished load leaves the container, so binds don't pile up in it.
                            disposables.delete(disposable);
                            // Skips the result when the row has since been bound to another
                            // channel.
                            if (loadedChannelId == channel.getId()) {
                                // Load channel image and details
                                channel.setEpgChannelId(programChannel.getEpgChannelId());
                                channel.setBroadcastName(programChannel.getBroadcastName());
                                channel.setBroadcastDescription(programChannel.getBroadcastDescription());
                                channel.setBroadcastStart(programChannel.getBroadcastStart());
                                channel.setBroadcastEnd(programChannel.getBroadcastEnd());
                                channel.setBroadcastDurationInSeconds(programChannel.getBroadcastDurationInSeconds());
                                // The playlist's own logo wins; the programme's image only fills
                                // an empty one.
                                if (channel.getImage().isEmpty()) {
                                    channel.setImage(programChannel.getImage());
                                }

                                loadImage(channel);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Without a programme the row still gets its image, loses its loader
                            // and sends "channel_item_loaded".
                            disposables.delete(disposable);
                            // The same check as onSuccess keeps a recycled row from showing
                            // another channel's image.
                            if (loadedChannelId == channel.getId()) {
                                loadImage(channel);
                            }
                        }
                    });
        }

        // Bind view elements and load additional info
        void bindItem(Channel channel) {
            // Order matters: bindBasicInfo shows the loader, which loadImage, reached from the
            // async load, later hides.
            bindBasicInfo(channel);

            loadDetailsAsync(channel);
        }

        /**
         * Finishes a row: loads the logo, fills the programme name and progress, then hides the
         * loader and announces the row as loaded.
         */
        void loadImage(Channel channel) {
            String channelImage = channel.getImage();
            // Check for external source image url, local path, or no image
            if (!(channelImage.contains("http://") ||
                    channelImage.contains("https://") ||
                    channelImage.contains("ftp://") ||
                    channelImage.contains("file://") ||
                    channelImage.isEmpty())) {
                channelImage = "file://".concat(channelImage);
            }
            if (channelImage.isEmpty()) {
                // Picasso rejects an empty path string, so an empty image is passed on as the text
                // "null" instead.
                channelImage = "null";
            }

            RequestCreator picasso = Picasso.get().load(channelImage);
            // Fits the image within 256 by 256 keeping its aspect ratio; onlyScaleDown leaves
            // smaller images at their own size.
            picasso.resize(256, 256);
            picasso.onlyScaleDown();
            picasso.centerInside();
            picasso.into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    // On failure the row shows the first character of the displayed name over a
                    // placeholder image; an empty name leaves just the placeholder.
                    if (nameView.getText().length() > 0) {
                        textView.setText(String.valueOf(nameView.getText().charAt(0)));
                    }
                    imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(),
                            R.drawable.ic_50_fake_image_bg));
                }
            });

            // Broadcast info is not shown in the small grid view
            if (getViewType() != 2) {
                // Channel EPG details
                if (!channel.getBroadcastName().isEmpty()) {
                    // An empty name keeps the placeholder text set in bindBasicInfo.
                    translationView.setText(channel.getBroadcastName());
                }

                // If there is EPG info for channel, broadcast start and duration will be defined
                long broadcastStart = channel.getBroadcastStart();
                long broadcastDuration = channel.getBroadcastDurationInSeconds();
                // The bar shows unless both start and duration are 0 or less; bindBasicInfo hid
                // it.
                if (!(broadcastStart <= 0 && broadcastDuration <= 0)) {
                    // Progress
                    progressView.setVisibility(View.VISIBLE);

                    // The cast needs the progress view's parent in the inflated layout to be a
                    // ConstraintLayout.
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) progressView.getLayoutParams();
                    params.width = calculateProgressWidth(broadcastStart, broadcastDuration);
                    progressView.setLayoutParams(params);
                }
            }

            // Cancels the delayed spinner; when loading beat the 500 ms delay the spinner never
            // appeared.
            progressBar.removeCallbacks(showProgressTask);
            loaderLayout.setVisibility(View.INVISIBLE);
            // Sent once per finished row, whether the programme lookup succeeded or failed.
            LocalBroadcastManager.getInstance(itemView.getContext()).sendBroadcast(channelLoadedIntent);
        }
    }
}
