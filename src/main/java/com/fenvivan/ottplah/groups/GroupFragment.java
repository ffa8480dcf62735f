package com.fenvivan.ottplah.groups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvivan.ottplah.EpgUpdater;
import com.fenvivan.ottplah.MainActivity;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.binding.GroupBinding;
import com.fenvivan.ottplah.channelList.ChannelListActivity;
import com.fenvivan.ottplah.database.PlaylistDatabase;
import com.fenvivan.ottplah.dialog.CustomDialogFragment;
import com.fenvivan.ottplah.groupoptions.GroupOptionsDialogFragment;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.DensityScaler;
import com.fenvivan.ottplah.utils.DensityUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shows the groups of the default playlist as a list (view mode 0) or a grid (mode 1). It loads
 * them through a loader with ID 0 and handles parental block changes made in the options dialog.
 */
public class GroupFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Group>> {

    private MainActivity activity;
    private GroupBinding binding;
    private GroupAdapter adapter;
    private Parcelable listState;
    private AppPreferences parentalStore;

    /**
     * Shows the shared progress overlay and requests focus for it, so remote input cannot reach
     * the list while channels are updated.
     */
    private void applyBlockStateAsync(Context context, Group group, boolean isBlocked) {
        // Show the message to user
        activity.binding.progressView.getRoot().setVisibility(View.VISIBLE);
        activity.binding.progressView.progressViewTitle.setText(R.string.please_wait);

        activity.binding.progressView.getRoot().requestFocus();

        // The one-second delay gives the overlay time to appear before the database work starts.
        // Errors and success are both handled on the UI thread, and each path hides the overlay.
        Single.fromCallable(() -> updateBlockState(context, group, isBlocked))
                .delay(1, TimeUnit.SECONDS) // Delay by one second
                .subscribeOn(Schedulers.io()) // Run in background
                .observeOn(AndroidSchedulers.mainThread()) // Show result in UI thread
                .doOnError(this::onBlockError)
                .doOnSuccess(this::onBlockDone)
                .subscribe();
    }

    /**
     * Portrait uses 2 columns, or 3 on tablets and TV. Landscape uses 3, or 4 on tablets and TV.
     * Any other orientation auto-fits columns of 240dp.
     */
    private void updateColumns() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (AppUtils.isTablet(activity) || AppUtils.isTvDevice(activity)) {
                binding.groupsGrid.setNumColumns(3);
            }
            else {
                binding.groupsGrid.setNumColumns(2);
            }
        }
        else if  (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (AppUtils.isTablet(activity) || AppUtils.isTvDevice(activity)) {
                binding.groupsGrid.setNumColumns(4);
            }
            else {
                binding.groupsGrid.setNumColumns(3);
            }
        }
        else {
            binding.groupsGrid.setNumColumns(GridView.AUTO_FIT);
            binding.groupsGrid.setColumnWidth(DensityUtils.dpToPx(activity, 240));
        }
    }

    private void openGroup(Group group, View view) {
        if (group != null) {
            ChannelState.setCurrentGroup(group); // storing current group in memory

            // Start channel list activity
            Intent intent = new Intent(view.getContext(), ChannelListActivity.class);
            startActivity(intent);
        }
    }

    private boolean showGroupOptions(Group group) {
        // The two system groups, all channels and favourites, cannot be blocked, so no options
        // dialog opens for them. Returning false lets the long press fall through.
        if (group != null && !group.getName().equals("televizo-all") &&
                !group.getName().equals("televizo-fav"))
        {
            ChannelState.setCurrentGroup(group); // storing current group in memory

            // Copy the state before it is updated to detect the change
            int prevBlockState = parentalStore.getSourceValue(ChannelState.getDefaultPlaylist().getSource(),
                    group.getName());

            // Show the group options
            GroupOptionsDialogFragment dialog = GroupOptionsDialogFragment.newInstance(group,
                    dialogInterface -> onOptionsDismissed(group, prevBlockState, dialogInterface));

            dialog.show(getChildFragmentManager(), null);
            return true;
        }
        return false;
    }

    /**
     * Builds a group that has only a name. Its id and playlistId stay 0, so this group carries no
     * playlist identity.
     */
    private void openSystemGroup(String systemGroupName) {
        Group.GroupBuilder builder = Group.builder();
        builder.name(systemGroupName);

        ChannelState.setCurrentGroup(builder.build()); // storing current group in memory

        // Start channel list activity
        Intent intent = new Intent(activity, ChannelListActivity.class);
        startActivity(intent);
    }

    private void setupAddButton() {
        binding.createPlaylistButton.setOnClickListener(this::onAddClicked);
    }

    private void setupItemListeners() {
        // List click & long click listeners
        binding.groupsList.setOnItemClickListener(this::onListItemClick);
        binding.groupsList.setOnItemLongClickListener(this::onListItemLongClick);

        // Grid click & long click listeners
        binding.groupsGrid.setOnItemClickListener(this::onGridItemClick);
        binding.groupsGrid.setOnItemLongClickListener(this::onGridItemLongClick);
    }

    /**
     * Runs off the UI thread. It marks every channel in the group as blocked or unblocked. The
     * returned text is only passed to onBlockDone, which ignores it.
     */
    private String updateBlockState(Context context, Group group, boolean isBlocked) {
        PlaylistDatabase database = PlaylistDatabase.getInstance(context);
        List<Channel> channels = database.getChannelDao().findByPlaylistAndGroup(group.getPlaylistId(),
                group.getName());

        for (Channel ch : channels) {
            AppSettings.setBlocked(ch, isBlocked);

            // Clear stored values of the channel when the group is unblocked
            if (!isBlocked) {
                parentalStore.clearSourceValues(ch.getPlaylistSource(), ch);
            }
        }

        return "Blocked: "+isBlocked + ", count: "+channels.size();
    }

    private void onBlockError(Throwable throwable) {
        activity.binding.progressView.getRoot().setVisibility(View.GONE);
        throwable.printStackTrace();
    }

    private void onBlockDone(String message) {
        // The channels are updated even when the user has left the screen meanwhile; the list
        // work below is then skipped, as the view is gone.
        // Store the last view to restore when groups are refreshed
        if (binding != null) saveListState();

        // Groups cache must be cleared to refresh blocks in list
        AppSettings.clearGroupsInMemory();

        // Channels Blocked, hide message
        activity.binding.progressView.getRoot().setVisibility(View.GONE);

        // Reload groups after a group is blocked or unblocked
        if (binding != null) reloadGroups();
    }

    private void onOptionsDismissed(Group group, int prevBlockState,
                                    DialogInterface dialogInterface)
    {
        // Get block state which may be changed in dialog
        int newBlockState = parentalStore.getSourceValue(ChannelState.getDefaultPlaylist().getSource(),
                group.getName());

        // Check if block state has changed
        if (prevBlockState != newBlockState) {
            // Stored value 1 means blocked. Any other changed value is applied as unblocked.
            applyBlockStateAsync(activity, group, newBlockState == 1);
        }
    }

    private void onAddClicked(View view) {
        // Checking playlist URL after button click
        if (ChannelState.getDefaultPlaylist().getSource().isEmpty()) {
            // Playlist is empty, show alert dialog with explanation
            CustomDialogFragment dialog = new CustomDialogFragment(1);
            dialog.show(getParentFragmentManager(), "is_only_a_player");
        }
        else {
            // Reload groups
            reloadGroups();
        }
    }

    private void onListItemClick(AdapterView parent, View view, int position, long id) {
        openGroup(adapter.getItem(position), view);
    }

    private boolean onListItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return showGroupOptions(adapter.getItem(position));
    }

    private void onGridItemClick(AdapterView parent, View view, int position, long id) {
        openGroup(adapter.getItem(position), view);
    }

    private boolean onGridItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return showGroupOptions(adapter.getItem(position));
    }

    /*
        Fragment lifecycle callbacks
     */

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start special group from settings
        try {
            // Start favourites group on app start
            if (ChannelState.isStartAppFromFavourites() &&
                    !ChannelState.isStartAppFromFavouritesCompleted())
            {
                // The "completed" flags are expected to stop these from running again on every
                // resume. Both checks can pass, and then two activities start.
                openSystemGroup("televizo-fav");
            }

            // Start group of the last opened channel on app start
            if (ChannelState.isStartAppFromLastChannel() &&
                    !ChannelState.isStartAppFromLastChannelCompleted())
            {
                // All of this sits inside the try, so a failure in the start-up jump is only
                // logged.
                Group lastGroup = ChannelState.getLastOpenedGroup();

                if (!lastGroup.getName().isEmpty()) { // Check if group name defined
                    openSystemGroup(lastGroup.getName());
                }
            }
        }
        catch (Exception e) {e.printStackTrace();}
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here ensures a broadcast cannot call reloadGroups after the fragment has
        // stopped.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(refreshReceiver);

        if (adapter != null) {
            adapter.stopLoading();
        }
    }

    /*
        LoaderManager callbacks
     */

    @Override
    public Loader<List<Group>> onCreateLoader(int id, Bundle args) {
        return new GroupLoader(activity);
    }

    @Override
    public void onLoaderReset(Loader<List<Group>> loader) {
        adapter.clear();
    }

    @Override
    public void onLoadFinished(Loader<List<Group>> loader, List<Group> data) {

        // Clear empty text after refresh
        binding.emptyView.setText("");

        // Clear adapter earlier
        adapter.clear();

        // Undoes what showLoading did to whichever view the current mode uses.
        if (ChannelState.getGroupViewMode(activity) == 0) {
            binding.groupsList.setAlpha(1f); // Show list again
            binding.groupsList.setFocusable(true);
            binding.groupsList.setEnabled(true);
        }
        else {
            binding.groupsGrid.setAlpha(1f);
            binding.groupsGrid.setFocusable(true);
            binding.groupsGrid.setEnabled(true);
        }

        // Hide loading spinner
        binding.loadingSpinnerBackground.setVisibility(View.GONE);

        EpgUpdater epgUpdater = EpgUpdater.getInstance(); // Get instance to run updates on load
        epgUpdater.update(activity);

        // Check has data
        if (data != null && !data.isEmpty()) {
            // The scroll position is restored only when there is data. An empty result shows the
            // empty layout instead.
            adapter.setGroups(data);

            // Restore user scroll position in list
            adapter.restoreState(listState);
        }
        else {
            binding.playlistEmptyLayout.setVisibility(View.VISIBLE);

            // The button text depends on the URL. An empty URL gives "create playlist", otherwise
            // "update playlist". onAddClicked makes the same check.
            if (ChannelState.getDefaultPlaylist().getSource().isEmpty()) {
                binding.createPlaylistButton.setText(R.string.playlist_create);
            }
            else {
                binding.createPlaylistButton.setText(R.string.item_update_playlist);
            }

            binding.createPlaylistButton.requestFocus(); // Create playlist button focused
        }

        // Menu button is no longer focusable
        if (activity != null) {
            activity.binding.playlistPopupButton.setFocusable(false);
        }

        // Destroy the loader
        LoaderManager.getInstance(this).destroyLoader(0);
    }

    private void saveListState() {
        // Unknown modes return early, and the current group layout position is cleared only when a
        // state was saved.
        switch (ChannelState.getGroupViewMode(activity)) {
            case 0:
                listState = binding.groupsList.onSaveInstanceState();
                break;
            case 1:
                listState = binding.groupsGrid.onSaveInstanceState();
                break;
            default:
                return;
        }

        ChannelState.clearCurrentGroupLayoutPosition();
    }

    public void showLoading() {
        if (adapter != null) {
            adapter.clear();
            adapter.stopLoading();
        }

        binding.loadingSpinnerBackground.setVisibility(View.VISIBLE); // Show loading spinner

        // Clear empty text when loading with refresh icon
        binding.emptyView.setText("");

        binding.playlistEmptyLayout.setVisibility(View.GONE);

        // Hiding with alpha keeps the view laid out, so its size stays fixed. Disabling and making
        // it unfocusable stops a hidden view from taking remote input.
        if (ChannelState.getGroupViewMode(activity) == 0) {
            binding.groupsList.setFocusable(false);
            binding.groupsList.setEnabled(false);
            binding.groupsList.setAlpha(0f); // Hide list
        }
        else {
            binding.groupsGrid.setFocusable(false);
            binding.groupsGrid.setEnabled(false);
            binding.groupsGrid.setAlpha(0f); // Hide grid
        }

        // Make the menu button focusable again and focus it
        if (activity != null) {
            activity.binding.playlistPopupButton.setFocusable(true);
            activity.binding.playlistPopupButton.requestFocus();
        }
    }

    /*
        Broadcast receiver
     */

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reload groups
            reloadGroups();
        }
    };

    public void reloadGroups() {
        showLoading();

        // Unregister the refresh receiver
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(refreshReceiver);

        // Check if playlist is on loading
        if (ChannelState.isDefaultPlaylistUpdating()) {
            // Playlist on loading: register receiver to reload groups once loading has finished
            LocalBroadcastManager.getInstance(activity).registerReceiver(refreshReceiver,
                    new IntentFilter("group_items_loaded"));

            return;
        }

        // Start the loader if it does not exist yet, otherwise restart it
        Loader<List<Group>> loader = LoaderManager.getInstance(this).getLoader(0);

        if (loader  == null) {
            // Check internet connection
            AppUtils.loadIfNetworkAvailable(activity, this, 0, this,
                    R.id.groups_loading_spinner_bg, binding.emptyView, R.string.no_internet_connection);
        }
        else {
            // Trigger loader after loading spinners are shown
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    /**
     * The old adapter is detached from both views before a new one is made for the current mode.
     * For a mode other than 0 or 1 the adapter stays null.
     */
    public void setupAdapter() {
        int mode = ChannelState.getGroupViewMode(activity);

        // Detach adapters from list and grid
        binding.groupsList.setAdapter(null);
        binding.groupsGrid.setAdapter(null);

        if (adapter != null) {
            // Set empty data in adapter
            adapter.clear();
            adapter = null;
        }

        switch (mode) {
            case 0:
                binding.groupsList.setVisibility(View.VISIBLE);
                binding.groupsGrid.setVisibility(View.INVISIBLE);
                adapter = new GroupAdapter(activity, binding.groupsList);
                binding.groupsList.setAdapter(adapter);
                break;
            case 1:
                binding.groupsList.setVisibility(View.INVISIBLE);
                binding.groupsGrid.setVisibility(View.VISIBLE);
                updateColumns();
                adapter = new GroupAdapter(activity, binding.groupsGrid);
                binding.groupsGrid.setAdapter(adapter);
                break;
        }
    }

    public void setListTopPadding(boolean show) {
        if (show) {
            binding.groupsGrid.setPaddingRelative(0, DensityUtils.dpToPx(activity, 8), 0, 0);
        }
        else {
            binding.groupsGrid.setPaddingRelative(0, 0, 0, 0);
        }
    }

    /*
        Override Fragment methods
     */

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DensityScaler.applyDensity(activity); // Apply new density on rotate
        updateColumns();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        binding = GroupBinding.inflate(inflater, container, false);
        View rootView = binding.getRoot();

        activity = (MainActivity) getActivity();

        if (activity != null) {
            parentalStore = AppPreferences.getInstance(activity);

            // Setup empty view according to mode
            if (ChannelState.getGroupViewMode(activity) == 0) {
                binding.groupsList.setEmptyView(binding.emptyView);
            }
            else {
                binding.groupsGrid.setEmptyView(binding.emptyView);
            }
        }

        // Hide loading spinner
        binding.loadingSpinnerBackground.setVisibility(View.GONE);

        // Initialize the adapter and set it to the ListView
        setupAdapter();

        // Set the listeners for the position
        setupItemListeners();

        // Setup add playlist button
        setupAddButton();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Set empty data in adapters if list or grid or they are was created
        if (adapter != null) {
            adapter.clear();
            adapter.resetLoading();
            adapter = null;
        }

        binding = null;
    }
}
