/*
 * Shows channels in a RecyclerView with a single list-row layout, adding drag-and-drop reordering
 * and key handling on top of the same bind steps as the list adapter. setChannels diffs the old
 * and new lists with ChannelDiffCallback, dispatches the changes, then takes the new list by
 * reference. Each bind resets the row, attaches long-press and key listeners, then loads the
 * current programme on a background thread and finishes the row in loadImage, which sends
 * "channel_item_loaded". A long press hands the holder to the drag listener; onItemMove reorders
 * the list in place, while onItemSelected and onItemClear switch the row's drag look on and off.
 * Loads share one CompositeDisposable that pauseLoading empties and releaseLoading shuts.
 */
package com.fenvivan.ottplah.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.channelDetails.ChannelDetailsActivity;
import com.fenvivan.ottplah.epgsetup.PlaylistLoader;
import com.fenvivan.ottplah.touch.DragStateHolder;
import com.fenvivan.ottplah.touch.ItemMoveListener;
import com.fenvivan.ottplah.touch.StartDragListener;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.DensityScaler;
import com.fenvivan.ottplah.utils.layoutManager.CenterLinearLayoutManager;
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

public class ChannelRecyclerAdapter extends RecyclerView.Adapter<ChannelRecyclerAdapter.ChannelRecyclerViewHolder> implements ItemMoveListener {
    /**
     * After setChannels both fields point at the caller's list, so onItemMove reorders that list
     * too.
     */
    private List<Channel> items = new ArrayList<>();
    private List<Channel> filteredItems = new ArrayList<>();


    private final ChannelKeyListener keyListener;
    private final StartDragListener dragStartListener;
    private final boolean isBlockedMode;
    private final boolean hasFavoritesSupport;
    private final Animation blinkAnimation;
    private final Activity activity;
    private final String sourceType;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final Intent channelLoadedIntent = new Intent("channel_item_loaded");

    /**
     * Receives every key event a focused row gets, along with its holder; the row's key listener
     * returns this value, so true consumes the event.
     */
    public interface ChannelKeyListener {
        boolean handleKey(int keyCode, KeyEvent keyEvent, RecyclerView.ViewHolder holder);
    }

    public ChannelRecyclerAdapter(final Activity activity,
                                  final String sourceType,
                                  final ChannelKeyListener keyListener,
                                  final StartDragListener dragStartListener) {
        this.activity = activity;
        this.sourceType = sourceType;
        // Both settings are read once here, so a later change needs a new adapter.
        this.isBlockedMode = AppUtils.isParentalControlActive(activity);
        this.hasFavoritesSupport = AppSettings.isFavouritesFromAllPlaylists();
        this.keyListener = keyListener;
        this.dragStartListener = dragStartListener;
        // One Animation instance serves every row's drag highlight.
        blinkAnimation = AnimationUtils.loadAnimation(activity, R.anim.animation_blink);
    }

    /**
     * Holds a row's views, its saved background during a drag and the loading steps for the
     * channel it shows now; itemView's tag carries that channel's id.
     */
    class ChannelRecyclerViewHolder extends RecyclerView.ViewHolder implements DragStateHolder {
        View itemView;
        LinearLayout loaderLayout;
        TextView nameView;
        ImageView imageView;
        TextView textView;
        ImageView archiveBadge;
        TextView translationView; // Broadcast name
        View progressView; // Broadcast progress
        ProgressBar progressBar;
        View dragSelectionView;

        /**
         * The background in place before a drag began, put back by onItemClear; null until
         * onItemSelected first runs.
         */
        private Drawable savedBackground;

        /**
         * One Runnable per holder, so removeCallbacks in loadImage cancels only this row's pending
         * spinner, which appears 500 ms after bind.
         */
        Runnable showProgressTask = ()-> showProgress();

        ChannelRecyclerViewHolder(View itemView) {
            super(itemView);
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
            dragSelectionView = itemView.findViewById(R.id.channel_drag_selection);
        }

        private boolean onLongClick(ChannelRecyclerViewHolder holder, View v) {
            // Returning true consumes the long press, so it is not also treated as a click.
            dragStartListener.onStartDrag(holder);
            return true;
        }

        private boolean onKey(ChannelRecyclerViewHolder holder, View v, int keyCode, KeyEvent keyEvent) {
            // Sets a static value shared through CenterLinearLayoutManager on every key event, 25
            // while a held key repeats and 100 for a first press, before the key goes to the
            // listener.
            CenterLinearLayoutManager.scrollSpeed = keyEvent.getRepeatCount() > 0 ? 25.0F : 100.0F;
            return keyListener.handleKey(keyCode, keyEvent, holder);
        }

        private void showProgress() {
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Runs on the computation scheduler and skips the lookup once the subscription is
         * disposed.
         */
        private void emitItemData(Channel channel, SingleEmitter<Channel> emitter) {
            if (!emitter.isDisposed()) {
                emitter.onSuccess(PlaylistLoader.getCurrentProgram(itemView.getContext(), channel));
            }
        }

        // Bind view elements and load additional info
        void bindItem(ChannelRecyclerViewHolder holder, int itemPosition) {
            // The holder argument is this same holder, as onBindViewHolder passes it; the channel
            // is read from the filtered list at the bound position.
            Channel channel = getItems().get(itemPosition);

            bindBasicInfo(channel);

            // Listeners are set on every bind and capture the holder, replacing any left from the
            // row's earlier use.
            setListeners(holder);

            loadDetailsAsync(channel);
        }

        /**
         * Returns the elapsed share of the broadcast as pixels of the row's width, never below 1.
         */
        int calculateProgressWidth(long broadcastStart, long broadcastDuration) {
            long broadcastRealDuration = AppUtils.getCurrentEpochSeconds() - broadcastStart;
            int width;
            if (broadcastRealDuration > 0 && broadcastDuration > 0) {
                // Same scaling as the list adapter. For example, 1800 s elapsed of 3600 s on a 600
                // px row gives 50%, or 300 px. A duration of 0 or less gives the minimum width.
                width = (int) (broadcastRealDuration * 100 / broadcastDuration * itemView.getWidth() / 100);
            } else {
                width = 0;
            }
            // At least 1, since a ConstraintLayout width of 0 means match-constraint; a row not
            // yet laid out has width 0 and gets 1 too.
            return width <= 0 ? 1 : width;

        }

        @SuppressLint("ClickableViewAccessibility")
        void setListeners(ChannelRecyclerViewHolder holder) {
            itemView.setOnLongClickListener((v)-> onLongClick(holder, v));
            itemView.setOnKeyListener((v, keyCode, keyEvent)-> onKey(holder, v, keyCode, keyEvent));
        }

        /**
         * Resets a recycled row from the Channel's own fields before the async load; unlike the
         * list adapter it always shows the programme line and sets the background on the row
         * itself.
         */
        void bindBasicInfo(Channel channel) {
            // Show the loader; its progress bar appears after a delay
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.postDelayed(showProgressTask, 500);
            loaderLayout.setVisibility(View.VISIBLE);

            // Focusable rows can take focus, so the key listener attached in setListeners receives
            // key events.
            itemView.setFocusable(true);
            itemView.setClickable(true);

            // Channel text details
            textView.setText("");
            // Clears the earlier channel's logo and initial-letter fallback before the new image
            // arrives.
            imageView.setImageDrawable(null);
            if (hasFavoritesSupport && sourceType.equals("televizo-fav")) {
                String composedPlaylistName = channel.getName().concat(" (").concat(channel.getPlaylistName().concat(")"));
                // Greys the "(playlist)" suffix starting just after the name; "News (Main)" spans
                // indices 5 to 11.
                nameView.setText(AppUtils.createColoredSpannable(composedPlaylistName, channel.getName().length() + 1,
                        composedPlaylistName.length(), itemView.getResources().getColor(R.color.colorWhiteHalf)));
            } else {
                nameView.setText(channel.getName());
            }
            // Update layout
            nameView.requestLayout();
            // In the favourites source, all names stay white. Elsewhere,
            // favourite channels use the accent color.
            nameView.setTextColor(sourceType.equals("televizo-fav") || !AppSettings.isFavourite(channel) ? Color.WHITE : itemView.getResources().getColor(R.color.colorAccent));

            // Channel EPG details
            if (!channel.getBroadcastName().isEmpty()) {
                // A Channel filled by an earlier load shows its programme name straight away; an
                // empty name shows the placeholder text.
                translationView.setText(channel.getBroadcastName());
            } else {
                translationView.setText(R.string.epg_not_available);
            }
            // Progress
            progressView.setVisibility(View.INVISIBLE);

            // Color check last played channel
            if ((activity instanceof ChannelDetailsActivity) &&
                    (ChannelState.getCurrentChannel().getName().equals(channel.getName())) &&
                    (ChannelState.getCurrentChannel().getSource().equals(channel.getSource()))) {
                // The playing highlight applies only inside ChannelDetailsActivity and matches by
                // name and source; it beats the blocked colour, and onItemSelected saves whichever
                // background is set here.
                itemView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cell_background_playing));
            } else if (isBlockedMode && AppSettings.isBlocked(channel)) {
                itemView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cell_background_red));
            } else {
                // Default background
                itemView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cell_background));
            }

            // Channel has EPG archive support
            if (channel.getCatchupDays() > 0) {
                // Shown for any positive catch-up day count.
                archiveBadge.setVisibility(View.VISIBLE);
            } else {
                archiveBadge.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Starts the programme lookup, delayed 16 ms on the computation scheduler and delivered on
         * the main thread.
         */
        void loadDetailsAsync(Channel channel) {
            // The tag holds the id as a boxed Long and each bind overwrites it; results compare it
            // by value with equals and drop loads for a channel the row no longer shows.
            itemView.setTag(channel.getId());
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
                            // Adding to the shared container lets pauseLoading and releaseLoading
                            // cancel the load; once released, RxJava disposes it on add.
                            disposables.add(d);
                        }

                        @Override
                        public void onSuccess(Channel programChannel) {
                            // A finished load leaves the container, so binds don't pile up in it.
                            disposables.delete(disposable);
                            // Check for same channel (at top of list while scrolling)
                            if (itemView.getTag().equals(channel.getId())) {
                                // Load channel image and details
                                channel.setEpgChannelId(programChannel.getEpgChannelId());
                                // Copies the programme fields into the adapter's own Channel, so a
                                // later bind shows them immediately.
                                channel.setBroadcastName(programChannel.getBroadcastName());
                                channel.setBroadcastDescription(programChannel.getBroadcastDescription());
                                channel.setBroadcastStart(programChannel.getBroadcastStart());
                                channel.setBroadcastEnd(programChannel.getBroadcastEnd());
                                channel.setBroadcastDurationInSeconds(programChannel.getBroadcastDurationInSeconds());
                                if (channel.getImage().isEmpty()) {
                                    // The programme image only fills a missing logo.
                                    channel.setImage(programChannel.getImage());
                                }

                                loadImage(channel);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Without a programme the row still gets its image, loses its loader
                            // and sends "channel_item_loaded".
                            e.printStackTrace();
                            disposables.delete(disposable);
                            // With the same check as onSuccess, a failed lookup finishes the row
                            // only while it still shows this channel.
                            if (itemView.getTag().equals(channel.getId())) {
                                loadImage(channel);
                            }
                        }
                    });
        }

        /**
         * Finishes a row: the logo via Picasso with a first-letter fallback, the programme name
         * and progress width, then hides the loader and broadcasts that the row is loaded.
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
                // Picasso throws on an empty path, so the text "null" is passed instead.
                channelImage = "null";
            }

            RequestCreator picasso = Picasso.get().load(channelImage);
            // Bounded to 256 by 256 with the aspect ratio kept, and smaller images are not
            // enlarged.
            picasso.resize(256, 256);
            picasso.onlyScaleDown();
            picasso.centerInside();
            picasso.into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    if (nameView.getText().length() > 0) {
                        // Failure shows the name's first character over a placeholder; with a
                        // favourites suffix this is still the first character of the channel name.
                        textView.setText(String.valueOf(nameView.getText().charAt(0)));
                    }
                    imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(),
                            R.drawable.ic_50_fake_image_bg));
                }
            });

            // Channel EPG details
            if (!channel.getBroadcastName().isEmpty()) {
                // Only a non-empty name replaces the placeholder set during bind.
                translationView.setText(channel.getBroadcastName());
            }
            // Update layout
            translationView.requestLayout();

            // Progress
            long broadcastStart = channel.getBroadcastStart();
            long broadcastDuration = channel.getBroadcastDurationInSeconds();
            // Shown unless both start and duration are 0 or less; bindBasicInfo hid it.
            if (!(broadcastStart <= 0 && broadcastDuration <= 0)) {
                // Progress
                progressView.setVisibility(View.VISIBLE);

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) progressView.getLayoutParams();
                // Setting the width needs ConstraintLayout params, so the progress view must sit
                // in a ConstraintLayout.
                params.width = calculateProgressWidth(broadcastStart, broadcastDuration);
                progressView.setLayoutParams(params);
            }

            // Removes the pending spinner post; a load under 500 ms never shows it.
            progressBar.removeCallbacks(showProgressTask);
            loaderLayout.setVisibility(View.INVISIBLE);

            // Sent once per finished row, after either success or error of the lookup.
            LocalBroadcastManager.getInstance(itemView.getContext()).sendBroadcast(channelLoadedIntent);
        }


        // Begin drag and drop

        @Override
        public void onItemClear() {
            // Undoes onItemSelected: restores the saved background, lowers the row, shows progress
            // again and stops the blink.
            itemView.setBackground(savedBackground);
            itemView.setZ(0);
            itemView.setSelected(false);
            progressView.setAlpha(1);

            dragSelectionView.setVisibility(View.GONE);
            dragSelectionView.clearAnimation();
        }


        @Override
        public void onItemSelected() {
            // Saved before it is replaced, so onItemClear can restore the playing, blocked or
            // default background.
            savedBackground = itemView.getBackground();
            itemView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.color.colorAccentDragAndDrop));
            // Raised elevation draws the dragged row above its neighbours.
            itemView.setZ(1);
            itemView.setSelected(true);
            // The progress bar is hidden while dragging, and onItemClear sets its alpha back to 1.
            progressView.setAlpha(0);

            dragSelectionView.setVisibility(View.VISIBLE);
            dragSelectionView.startAnimation(blinkAnimation);
        }
        // End drag and drop
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Removes and then reinserts, so toPosition indexes the list after removal: for [A, B, C,
        // D], moving 0 to 2 gives [B, C, A, D]. The change lands in the filtered list, which
        // setChannels made the same list as items and the caller's.
        Channel prevChannel = getItems().get(fromPosition);
        getItems().remove(fromPosition);
        getItems().add(toPosition, prevChannel);
        notifyItemMoved(fromPosition, toPosition);

        // Every move is reported as accepted.
        return true;
    }

    /**
     * Disposes current loads but keeps the container usable; rows whose load was cancelled keep
     * their loader until rebound.
     */
    public void pauseLoading() {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
    }

    /**
     * Shuts the container for good; later loads are disposed as they are added, so rows bound
     * afterwards never finish loading.
     */
    public void releaseLoading() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    public List<Channel> getItems() {
        // A null list reads as empty.
        if (filteredItems == null) {
            return new ArrayList<>();
        }
        return filteredItems;
    }

    @Override
    public ChannelRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Every row uses the list layout, whatever viewType is passed.
        View view = inflater.inflate(R.layout.content_channel_list_item, parent, false);

        return new ChannelRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChannelRecyclerViewHolder holder, int position) {
        // Runs before every bind, with the activity as context.
        DensityScaler.applyDensity(activity);

        holder.bindItem(holder, position);
    }

    public void setChannels(List<Channel> channels) {
        // Calculate the item changes to apply for RecyclerView items
        ChannelDiffCallback diffCallback = new ChannelDiffCallback(this.items, channels);
        // calculateDiff runs synchronously on the calling thread.
        DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this);

        // The adapter keeps the caller's list by reference, and onItemMove later reorders it in
        // place.
        this.items = channels;
        filteredItems = channels;

        if (channels.isEmpty()) {
            // An empty list binds no rows, so nothing else would send "channel_item_loaded".
            LocalBroadcastManager.getInstance(activity).sendBroadcast(channelLoadedIntent);
        }
    }
}
