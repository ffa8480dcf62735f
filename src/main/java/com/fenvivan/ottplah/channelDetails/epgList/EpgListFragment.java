/*
 * Shows the current channel's programme guide inside ChannelDetailsActivity and moves D-pad focus
 * among the list, the reload button and the add-source button. onCreateView binds the views;
 * onActivityCreated then builds the adapter and listeners. If the channel has no EPG channel id
 * yet, loadEpg resolves it first; otherwise the loader starts at once. loadEpg fetches channel
 * data off the main thread, merges it into ChannelState and calls startLoader to run
 * EpgListLoader. onLoadFinished fills the list or an empty state, polls again every 10 seconds
 * while an EPG update is running, and destroys the loader. The fragment registers itself as the
 * activity's epgFragment and clears that in onDestroyView.
 */
package com.fenvivan.ottplah.channelDetails.epgList;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.loader.app.LoaderManager;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.channelDetails.ChannelDetailsActivity;
import com.fenvivan.ottplah.epg.EpgProgram;
import com.fenvivan.ottplah.epg.EpgSourceActivity;
import com.fenvivan.ottplah.epgsetup.PlaylistLoader;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.EpgUpdateFlags;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleObserver;

import java.util.ArrayList;
import java.util.List;

public class EpgListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<EpgProgram>> {

    /**
     * One id is shared by getLoader, restartLoader and destroyLoader, so all of them refer to the
     * same loader.
     */
    private static final int EPG_LOADER_ID = 2;
    public EpgListAdapter adapter;
    public Button addEpgButton;
    private ChannelDetailsActivity channelActivity;
    private AppPreferences preferences;
    /**
     * The same refreshRunnable instance is posted and removed, so removeCallbacks cancels any
     * pending re-poll.
     */
    private Handler handler;
    private Runnable refreshRunnable;
    /**
     * Holds every loadEpg subscription; onDestroyView disposes them, and a disposed
     * CompositeDisposable also disposes anything added afterwards.
     */
    private io.reactivex.rxjava3.disposables.CompositeDisposable subscriptions;
    private ListView listView;
    private TextView emptyView;
    private FrameLayout reloadLayout;
    private ProgressBar loadingSpinner;
    private ImageButton reloadButton;

    /**
     * Returns true only for keys it consumes and false otherwise, so unhandled keys keep their
     * default focus handling; with no activity nothing is consumed.
     */
    private boolean handleDpadKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        if (channelActivity != null) {
            // In right-to-left layouts the D-pad directions are mirrored: left goes to page 1 of
            // the pager while the tabs are shown, and right moves focus to the video.
            if (AppUtils.isRtlLayout(v.getContext())) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN
                        && channelActivity.binding.channelTabsFrame.getVisibility() == View.VISIBLE) {
                    channelActivity.binding.viewPager.setCurrentItem(1, true);
                    result = true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    channelActivity.binding.videoView.requestFocus();
                    result = true;
                }
            } else {
                // In left-to-right layouts a right press is swallowed while the tabs are hidden,
                // keeping focus in this list.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN
                        && channelActivity.binding.channelTabsFrame.getVisibility() != View.VISIBLE) {
                    result = true;
                }
            }
        }
        return result;
    }

    private void setupAddButton() {
        addEpgButton.setOnClickListener(this::openEpgSource);
    }

    private void setupListClicks() {
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (channelActivity != null) {
                // The first row restarts playback with initPlayer then reloadPlayer(true); every
                // other row opens that program's details.
                if (position == 0) {
                    channelActivity.initPlayer();
                    channelActivity.reloadPlayer(true);
                } else {
                    channelActivity.showProgramDetails(getEpgItem(position).getTitle(), getEpgItem(position).getDescription(),
                            getEpgItem(position).getStart(), false);
                }
            }
        });

        // Long press opens details for any row, including the first; returning true consumes the
        // press.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            if (channelActivity != null) {
                channelActivity.showProgramDetails(getEpgItem(position).getTitle(), getEpgItem(position).getDescription(),
                        getEpgItem(position).getStart(), false);
                return true;
            } else {
                return false;
            }
        });
    }

    private void setupKeyListeners() {
        reloadButton.setOnKeyListener(this::onReloadKey);

        addEpgButton.setOnKeyListener(this::onAddButtonKey);

        listView.setOnKeyListener(this::onListKey);

        listView.setOnFocusChangeListener(this::onListFocusChange);

        emptyView.setOnKeyListener(this::onEmptyViewKey);
        emptyView.setOnFocusChangeListener(this::onEmptyViewFocusChange);
    }

    private void setupReloadButton() {
        reloadButton.setOnClickListener(this::onReloadClick);
    }

    private void openEpgSource(View v) {
        Intent addEpgIntent = new Intent(getActivity(), EpgSourceActivity.class);
        // Starts the source screen with CLEAR_TOP and finishes the details activity, so it leaves
        // this screen.
        addEpgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(addEpgIntent);
        channelActivity.finish();
    }

    /**
     * The empty view hands focus to the visible action, preferring reload over add.
     */
    private void onEmptyViewFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (reloadLayout.getVisibility() == View.VISIBLE) {
                reloadButton.requestFocus();
            } else if (addEpgButton.getVisibility() == View.VISIBLE) {
                addEpgButton.requestFocus();
            }
        }
    }

    private boolean onReloadKey(View v, int keyCode, KeyEvent event) {
        // Centre or Enter clicks the button; up and down are swallowed so focus stays on it; other
        // keys go to handleDpadKey.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            reloadButton.callOnClick();
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_UP)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        return handleDpadKey(v, keyCode, event);
    }

    // "Add EPG Source" button on-key listener
    private boolean onAddButtonKey(View v, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_UP)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        return handleDpadKey(v, keyCode, event);
    }

    private boolean onListKey(View v, int keyCode, KeyEvent event) {
        // Tags the controls layout with "liveList" on every key, before the shared D-pad handling.
        channelActivity.views.controlsLayout.setTag("liveList");
        return handleDpadKey(v, keyCode, event);
    }

    // In archive mode, focus on the list moves to the reload button
    private void onListFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (channelActivity.isArchiveMode) {
                reloadButton.requestFocus();
            }
        }
    }

    private boolean onEmptyViewKey(View v, int keyCode, KeyEvent event) {
        channelActivity.views.controlsLayout.setTag("liveList");
        return handleDpadKey(v, keyCode, event);
    }

    /**
     * Acts only once a player exists. It spins the button a further 360 degrees from its current
     * rotation, so repeated presses keep turning, and reloads only when the animation ends.
     */
    private void onReloadClick(View v) {
        if (channelActivity != null
                && channelActivity.player != null) {
            reloadButton.animate().rotation(reloadButton.getRotation() + 360)
                    .withEndAction(this::reloadAndRefresh)
                    .start();
        }
    }

    /**
     * Hides the reload layout and re-enables the list first, then restarts playback and reloads
     * the guide.
     */
    private void reloadAndRefresh() {
        setReloadMode(false);
        channelActivity.initPlayer();
        channelActivity.reloadPlayer(true);
        loadEpg();
    }

    /**
     * Target of refreshRunnable, used both for the initial post and for the 10-second re-polls.
     */
    private void refreshIfActive() {
        if (channelActivity != null) {
            loadEpg();
        }
    }

    private void fetchEpgSource(SingleEmitter<Channel> fetched) {
        // Runs on the io scheduler and skips emitting once the observer has been disposed.
        if (!fetched.isDisposed()) {
            fetched.onSuccess(PlaylistLoader
                    .getCurrentProgram(getContext(), ChannelState.getCurrentChannel()));
        }
    }

    private void loadEpg() {
        // Shows the spinner at once. In live mode the details fragment's spinner is shown too;
        // both give way once applyEpgData triggers their loads.
        showLoadingState();
        if (channelActivity.detailsFragment != null
                && !channelActivity.isArchiveMode) {
            channelActivity.detailsFragment.showLoading();
        }
        // Fetches on Schedulers.io() and delivers results on AndroidSchedulers.mainThread(); each subscription is
        // kept in subscriptions so onDestroyView can dispose it. An error goes on with the channel
        // as it stands, so the loaders start and the spinners give way to the lists or their empty text.
        Single.create(this::fetchEpgSource)
        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
        .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new SingleObserver<Channel>() {
            @Override
            public void onSubscribe(io.reactivex.rxjava3.disposables.Disposable d) {
                subscriptions.add(d);
            }

            @Override
            public void onSuccess(Channel channel) {
                applyEpgData(channel);
            }

            @Override
            public void onError(Throwable e) {
                applyEpgData(ChannelState.getCurrentChannel());
            }
        });
    }

    private void showLoadingState() {
        loadingSpinner.setVisibility(View.VISIBLE);
        emptyView.setText("");
        addEpgButton.setVisibility(View.GONE);
    }

    /**
     * Merges fetched data into the stored current channel, then starts the list loader and, in
     * live mode, the details fragment's archive load.
     */
    private void applyEpgData(Channel channel) {
        if (channelActivity != null && channel != null) {
            Channel currentChannel = ChannelState.getCurrentChannel();
            // A fetched id of 0 or less never overwrites a known id.
            if (channel.getEpgChannelId() > 0) {
                currentChannel.setEpgChannelId(channel.getEpgChannelId());
            }
            // An image is copied only when the current channel has none.
            if (!channel.getImage().isEmpty() && currentChannel.getImage().isEmpty()) {
                currentChannel.setImage(channel.getImage());
            }
            ChannelState.setCurrentChannel(currentChannel);
            startLoader();
            if (channelActivity.detailsFragment != null
                    && !channelActivity.isArchiveMode) {
                channelActivity.detailsFragment.loadArchive();
            }
        }
    }

    /**
     * Position is an adapter index, matching the list positions used in the click listeners.
     */
    public EpgProgram getEpgItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public androidx.loader.content.Loader<List<EpgProgram>> onCreateLoader(int id, Bundle args) {
        // The current channel's EPG channel id is read when the loader is created.
        return new EpgListLoader(getContext(), ChannelState.getCurrentChannel().getEpgChannelId());
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<List<EpgProgram>> loader) {
        // Empties the rows when the loader is reset.
        adapter.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        channelActivity = (ChannelDetailsActivity) getActivity();
        // A fresh CompositeDisposable per creation, because onDestroyView disposes the previous
        // one.
        subscriptions = new io.reactivex.rxjava3.disposables.CompositeDisposable();

        if (channelActivity != null) {
            preferences = AppPreferences.getInstance(channelActivity
            );
            // Let the activity reach this fragment
            channelActivity.epgFragment = this;
            // Relies on listView, emptyView and the buttons bound in onCreateView.
            adapter = new EpgListAdapter(channelActivity, new ArrayList<>());

            // Uses views set in onCreateView, so this must run after the view is created.
            listView.setAdapter(adapter);
            // The empty view is shown whenever the adapter has no rows.
            listView.setEmptyView(emptyView);

            reloadLayout.setVisibility(View.GONE);
            addEpgButton.setVisibility(View.GONE);

            setupReloadButton();
            setupListClicks();
            setupKeyListeners();

            setupAddButton();

            // Created here on the main thread, so posted refreshes run on the UI thread.
            handler = new Handler();
            refreshRunnable = this::refreshIfActive;

            // An id of 0 means the EPG channel is unknown. Posting defers loadEpg until this
            // callback returns; a known id loads directly.
            if (ChannelState.getCurrentChannel().getEpgChannelId() == 0) {
                handler.post(refreshRunnable);
            } else {
                startLoader();
            }
        }
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<List<EpgProgram>> loader, List<EpgProgram> data) {
        // Cancels any pending re-poll first, so at most one is queued after this run.
        handler.removeCallbacks(refreshRunnable);

        loadingSpinner.setVisibility(View.GONE);

        emptyView.setText("");
        addEpgButton.setVisibility(View.GONE);

        adapter.clear();

        if (data == null || data.isEmpty()) {
            // With a channel source: during an update the screen shows "updating" and checks again
            // in 10 s; with no EPG sources configured only the add button appears; otherwise it
            // shows "not available". Without a source it always shows "not available".
            if (!ChannelState.getCurrentChannel().getSource().isEmpty()) {
                if (EpgUpdateFlags.isEpgUpdating()) {
                    handler.postDelayed(refreshRunnable, 10000);
                    emptyView.setText(R.string.epg_is_updating);
                } else if (preferences.getEpgSourcesCount() <= 0) {
                    addEpgButton.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setText(R.string.epg_not_available);
                }
            } else {
                emptyView.setText(R.string.epg_not_available);
            }
        } else {
            adapter.addAll(data);

            // A single program while an update is running also triggers a re-check in 10 s, since
            // more may follow.
            if (data.size() == 1
                    && EpgUpdateFlags.isEpgUpdating()) {
                handler.postDelayed(refreshRunnable, 10000);
            }
        }

        channelActivity.updateProgressBarDisplay(false);

        // After this, getLoader returns null, so the next startLoader goes through
        // loadIfNetworkAvailable instead of restartLoader.
        LoaderManager.getInstance(this).destroyLoader(EPG_LOADER_ID);
    }

    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * restartLoader calls onCreateLoader again, so a changed EPG channel id in ChannelState is
     * picked up.
     */
    public void startLoader() {
        if (channelActivity != null) {
            showLoadingState();

            androidx.loader.content.Loader<List<EpgProgram>> loader =
                    LoaderManager.getInstance(this).getLoader(EPG_LOADER_ID);

            if (loader == null) {
                // Passes the spinner id, the empty view and the no-connection message along with
                // the loader id and callbacks.
                AppUtils.loadIfNetworkAvailable(channelActivity, this, EPG_LOADER_ID, this, R.id.live_loading_spinner, emptyView, R.string.no_internet_connection);
            } else {
                LoaderManager.getInstance(this).restartLoader(EPG_LOADER_ID, null, this);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live, container, false);

        listView = rootView.findViewById(R.id.list_live);
        emptyView = rootView.findViewById(R.id.live_empty_view);
        reloadLayout = rootView.findViewById(R.id.live_reload_list);
        loadingSpinner = rootView.findViewById(R.id.live_loading_spinner);
        reloadButton = rootView.findViewById(R.id.live_reload_button);
        addEpgButton = rootView.findViewById(R.id.list_add_epg);

        return rootView;
    }

    /**
     * True shows the reload layout, hides the spinner and add button and disables the list. False
     * only hides the layout and re-enables the list, leaving the spinner and button as they were.
     */
    public void setReloadMode(boolean reload) {
        if (reload) {
            addEpgButton.setVisibility(View.GONE);
            loadingSpinner.setVisibility(View.GONE);
            reloadLayout.setVisibility(View.VISIBLE);
            listView.setEnabled(false);
        } else {
            reloadLayout.setVisibility(View.GONE);
            listView.setEnabled(true);
        }
    }

    // Section of lifecycle methods
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending re-polls and in-flight fetches so no callback reaches the destroyed views,
        // then clears the activity's back reference.
        handler.removeCallbacks(refreshRunnable);
        if (subscriptions != null && !subscriptions.isDisposed())
            subscriptions.dispose();
        if (channelActivity != null) {
            channelActivity.epgFragment = null;
        }
    }
}
