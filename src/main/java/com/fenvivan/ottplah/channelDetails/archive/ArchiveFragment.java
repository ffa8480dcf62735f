/*
 * Shows a channel's past programs in a list, loads them through the loader with id 3, and starts
 * catch-up playback on the activity's player when a row is chosen. onActivityCreated wires the
 * adapter, listeners and first load to the views found in onCreateView. onLoadFinished fills the
 * list, finds the program on air from ChannelState's broadcast start, and may start playing it
 * when the activity reports that the archive ended. Both playback paths pick a stream URL builder
 * from the current channel's catch-up type, then prepare the player and apply the timeshift
 * window. While its view exists, the fragment is registered as the activity's detailsFragment.
 */
package com.fenvivan.ottplah.channelDetails.archive;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.exoplayer2.source.MediaSource;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.channelDetails.ChannelDetailsActivity;
import com.fenvivan.ottplah.epg.EpgProgram;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;

import java.util.ArrayList;
import java.util.List;

public class ArchiveFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<EpgProgram>>
{

    private io.reactivex.rxjava3.disposables.CompositeDisposable cancelHandle;

    /**
     * Row index of the program on air, or negative when there is none. It is -1 when that program
     * is missing from the list, and after an archive end it is one less than its index, so -2 when
     * missing.
     */
    private int selectedIndex;
    public ArchiveAdapter adapter;
    private ChannelDetailsActivity activity;
    private ListView listView;
    private ProgressBar loadingSpinner;
    private TextView emptyView;

    /**
     * Returns the first program whose start equals the current channel's broadcast start, or null,
     * which adapter.getPosition turns into -1 unless the list holds a null entry.
     */
    private EpgProgram findCurrentItem(List<EpgProgram> list) {
        for (EpgProgram item : list) {
            if (item.getStart() == ChannelState.getCurrentChannel().getBroadcastStart()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Only key-down events of the horizontal D-pad keys are consumed, so key-up events and other
     * keys fall through to default list handling. In right-to-left layouts, right goes to the
     * first pager page and left focuses the tabs; in left-to-right layouts, right focuses the
     * tabs.
     */
    private boolean handleKey(View v, int keyCode, KeyEvent event) {
        if (activity == null) return false;
        if (AppUtils.isRtlLayout(v.getContext())) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                activity.binding.viewPager.setCurrentItem(0, true);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                activity.binding.tabs.requestFocus();
                return true;
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                activity.binding.tabs.requestFocus();
                return true;
            }
        }
        return false;
    }

    private void setItemClickListener() {
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
    }

    private void setupListeners() {
        // The empty view gets the same key handling so navigation still works when no rows are
        // shown.
        listView.setOnKeyListener((v, keyCode, event) -> handleKey(v, keyCode, event));
        listView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(parent, view, position, id));
        emptyView.setOnKeyListener((v, keyCode, event) -> handleKey(v, keyCode, event));
    }

    /**
     * Does nothing unless both the activity and its player exist, and a null item only shows an
     * error toast.
     */
    private void onItemClick(AdapterView parent, View view, int position, long id) {

        EpgProgram program = adapter.getItem(position);
        if (program == null) {
            AppUtils.showToast(activity, getString(R.string.source_unexpected_error), Toast.LENGTH_SHORT);
            return;
        }

        if (activity != null && activity.player != null) {

            // initPlayer runs before the new source is built and set, and setMediaSource, prepare
            // and applyTimeshift then follow in that order.
            activity.initPlayer();

            long start = program.getStart();
            long end = program.getEnd();

            // Type 1 appends UTC parameters for the start only, and type 2 builds a timeshift URL
            // from start and end. Other types with a catch-up source use it as a template (type 3,
            // which also gets the live source) or as an archive base URL with start and end.
            MediaSource mediaSource;

            // The archive URL format depends on the channel's archive type
            if (ChannelState.getCurrentChannel().getCatchupType() == 1) {
                mediaSource = activity.buildMediaSource(AppUtils.appendUtcParams(ChannelState.getCurrentChannel().getSource(), start), true);

            } else if (ChannelState.getCurrentChannel().getCatchupType() == 2) {
                mediaSource = activity.buildMediaSource(AppUtils.buildTimeshiftUrl(ChannelState.getCurrentChannel().getSource(), start, end), true);

            } else {
                // Types other than 1 and 2 need a catch-up source; without one they fall back to
                // the same UTC-parameter URL as type 1.
                if (!ChannelState.getCurrentChannel().getCatchupSource().isEmpty()) {

                    if (ChannelState.getCurrentChannel().getCatchupType() == 3) {
                        mediaSource = activity.buildMediaSource(AppUtils.buildTemplateUrl(ChannelState.getCurrentChannel().getCatchupSource(), ChannelState.getCurrentChannel().getSource(), start, end), true);
                    } else {
                        mediaSource = activity.buildMediaSource(AppUtils.buildArchiveUrl(ChannelState.getCurrentChannel().getCatchupSource(), start, end), true);
                    }
                } else {
                    mediaSource = activity.buildMediaSource(AppUtils.appendUtcParams(ChannelState.getCurrentChannel().getSource(), start), true);
                }
            }

            activity.player.setMediaSource(mediaSource);
            activity.player.prepare();
            activity.applyTimeshift(0, start, end);
            // The clicked row becomes the activity's archive program and is scrolled to the top of
            // the list.
            activity.updateArchiveProgram(position);
            listView.smoothScrollToPositionFromTop(position, 0);
        }
    }

    /**
     * Opens the program details with the row's title, description and start. Returning true
     * consumes the long press so it does not also count as a click.
     */
    private boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        if (activity != null) {
            activity.showProgramDetails(getArchiveItem(position).getTitle(), getArchiveItem(position).getDescription(),
                    getArchiveItem(position).getStart(), true);
            return true;
        }
        return false;
    }

    /**
     * Plays the program on air using ChannelState's broadcast start and end rather than a list
     * row, choosing the URL the same way as onItemClick. A negative selectedIndex instead stops
     * and resets the player.
     */
    private void playCurrentProgram() {
        if (activity == null) return;
        if (selectedIndex > -1) {
            MediaSource mediaSource;
            activity.initPlayer();
            if (ChannelState.getCurrentChannel().getCatchupType() == 1) {
                mediaSource = activity.buildMediaSource(AppUtils.appendUtcParams(ChannelState.getCurrentChannel().getSource(), ChannelState.getCurrentChannel().getBroadcastStart()), true);

            } else if (ChannelState.getCurrentChannel().getCatchupType() == 2) {
                mediaSource = activity.buildMediaSource(AppUtils.buildTimeshiftUrl(ChannelState.getCurrentChannel().getSource(),
                        ChannelState.getCurrentChannel().getBroadcastStart(), ChannelState.getCurrentChannel().getBroadcastEnd()), true);
            } else {
                if (!ChannelState.getCurrentChannel().getCatchupSource().isEmpty()) {

                    if (ChannelState.getCurrentChannel().getCatchupType() == 3) {
                        mediaSource = activity.buildMediaSource(AppUtils.buildTemplateUrl(ChannelState.getCurrentChannel().getCatchupSource(), ChannelState.getCurrentChannel().getSource(),
                                ChannelState.getCurrentChannel().getBroadcastStart(), ChannelState.getCurrentChannel().getBroadcastEnd()), true);
                    } else {
                        mediaSource = activity.buildMediaSource(AppUtils.buildArchiveUrl(ChannelState.getCurrentChannel().getCatchupSource(), ChannelState.getCurrentChannel().getBroadcastStart(),
                                ChannelState.getCurrentChannel().getBroadcastEnd()), true);
                    }
                } else {
                    mediaSource = activity.buildMediaSource(AppUtils.appendUtcParams(ChannelState.getCurrentChannel().getSource(), ChannelState.getCurrentChannel().getBroadcastStart()), true);
                }
            }
            if (activity.player != null) {
                activity.player.setMediaSource(mediaSource);
                activity.player.prepare();
                activity.applyTimeshift(0, ChannelState.getCurrentChannel().getBroadcastStart(), ChannelState.getCurrentChannel().getBroadcastEnd());
            }
        } else {
            if (activity.player != null) activity.player.stop(true);
        }
    }

    public EpgProgram getArchiveItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public void onLoadFinished(Loader<List<EpgProgram>> loader, List<EpgProgram> data) {

        // The not-available text is set first and cleared only when data arrives, so a null or
        // empty result leaves the list empty with that message.
        loadingSpinner.setVisibility(View.GONE);

        emptyView.setText(R.string.archive_recordings_not_available);
        adapter.clear();
        if (data != null && !data.isEmpty()) {
            adapter.addAll(data);
            emptyView.setText("");

            if (activity.isArchiveEnd) {
                // After the archive ended, the index is one before the on-air row. For example,
                // on-air at row 5 gives 4, and playCurrentProgram plays the broadcast window;
                // on-air at row 0, or missing, gives -1 or -2 and stops the player. The flag is
                // then cleared so this happens once per archive end.
                selectedIndex = adapter.getPosition(findCurrentItem(data)) - 1;
                activity.updateArchiveProgram(selectedIndex);

                playCurrentProgram();

                activity.isArchiveEnd = false;
            } else {
                selectedIndex = adapter.getPosition(findCurrentItem(data));
                activity.updateArchiveProgram(selectedIndex);
            }

            boolean hasSelection = (selectedIndex > -1);
            // Selection moves to the on-air program only in archive mode and only when the index
            // is not negative.
            if (activity.isArchiveMode & hasSelection) listView.setSelection(selectedIndex);
        }
        // The loader is destroyed after each delivery, so the next loadArchive finds no loader and
        // goes through the network-availability path again.
        LoaderManager.getInstance(this).destroyLoader(3);
    }

    /**
     * Rebinds the visible rows so their time labels pick up the activity's changed playback state.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the spinner, then starts loader 3 through AppUtils when none exists, or restarts the
     * existing one. Does nothing before onActivityCreated has set the activity.
     */
    public void loadArchive() {
        if (activity != null) {
            showLoading();
            if (LoaderManager.getInstance(this).getLoader(3) == null) {
                AppUtils.loadIfNetworkAvailable(activity, this, 3, this,
                        R.id.archive_loading_spinner, emptyView, R.string.no_internet_connection);
            } else {
                LoaderManager.getInstance(this).restartLoader(3, null, this);
            }
        }
    }

    public void showLoading() {
        loadingSpinner.setVisibility(View.VISIBLE);
        // Clearing the text keeps the not-available message hidden while loading.
        emptyView.setText("");
    }

    @Override
    public Loader<List<EpgProgram>> onCreateLoader(int id, Bundle bundle) {
        // EPG channel id and archive days are read when the loader is created, so a restart
        // picks up the current ChannelState.
        return new ArchiveLoader(getContext(), ChannelState.getCurrentChannel().getEpgChannelId(), ChannelState.getCurrentChannel().getCatchupDays());
    }

    @Override
    public void onLoaderReset(Loader<List<EpgProgram>> loader) {
        // Drops the rows when the loader's data is reset.
        adapter.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (ChannelDetailsActivity)getActivity();
        cancelHandle = new io.reactivex.rxjava3.disposables.CompositeDisposable();

        if (activity != null) {
            // The activity reaches this fragment through detailsFragment until onDestroyView
            // clears it.
            activity.detailsFragment = this;

            adapter = new ArchiveAdapter(activity, new ArrayList<>());
            // The adapter starts empty, and rows arrive in onLoadFinished.
            listView.setAdapter(adapter);
            listView.setEmptyView(emptyView);

            setItemClickListener();
            setupListeners();

            loadArchive();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                         @Nullable Bundle savedInstanceState)
    {
        // The views are looked up here because onActivityCreated, which runs after this, needs
        // them for the adapter and listeners.
        View view = inflater.inflate(R.layout.fragment_archive, container, false);

        listView = view.findViewById(R.id.list_archive);
        emptyView = view.findViewById(R.id.archive_empty_view);
        loadingSpinner = view.findViewById(R.id.archive_loading_spinner);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cancelHandle != null && !cancelHandle.isDisposed()) cancelHandle.dispose();
        if (activity.detailsFragment != null) activity.detailsFragment = null;
    }
}
