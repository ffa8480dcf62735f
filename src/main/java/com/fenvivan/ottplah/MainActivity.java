/*
 * Runs the main screen: a group list fragment, a toolbar with list and grid view choices, and a
 * drop-down popup for switching playlists. On creation it closes the database instances, copies
 * legacy SQLite playlist and EPG source tables into the newer databases on a single background
 * thread, and resets per-session channel and preference state. Each resume reloads the default
 * playlist off the main thread, then refreshes the popup list, the labels and the groups.
 * Subscriptions collect in one shared CompositeDisposable, which is cleared on stop and disposed
 * on destroy. Leaving takes two back presses within two seconds, or a confirmation dialog while an
 * EPG update is running.
 */
package com.fenvivan.ottplah;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.fenvivan.ottplah.binding.MainBinding;
import com.fenvivan.ottplah.database.EpgDatabase;
import com.fenvivan.ottplah.database.PlaylistDatabase;
import com.fenvivan.ottplah.dialog.CustomDialogFragment;
import com.fenvivan.ottplah.epg.EpgSource;
import com.fenvivan.ottplah.epg.EpgSourceDbHelper;
import com.fenvivan.ottplah.groups.GroupFragment;
import com.fenvivan.ottplah.playlists.Playlist;
import com.fenvivan.ottplah.playlists.PlaylistAdapter;
import com.fenvivan.ottplah.playlists.PlaylistDatabaseHelper;
import com.fenvivan.ottplah.playlists.SrcPlaylistActivity;
import com.fenvivan.ottplah.settings.SettingsActivity;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.DensityUtils;
import com.fenvivan.ottplah.utils.EpgUpdateFlags;
import com.fenvivan.ottplah.utils.decoration.SkipLastDivider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for both the single-button and the two-button CustomDialogFragment; for
 * single-button dialogs, the fragment tag decides which text is shown and what the button does.
 */
public class MainActivity extends BaseActivity implements CustomDialogFragment.SingleButtonListener,
        CustomDialogFragment.DoubleButtonListener {

    /**
     * View binding for the main layout, inflated in onCreate; every view below is reached through
     * it.
     */
    public MainBinding binding;
    /**
     * Both menu items are captured in onCreateOptionsMenu and stay null until the menu exists,
     * which is why updateViewIcons checks them first.
     */
    private MenuItem listViewItem;
    private MenuItem gridViewItem;
    // Flag for press back twice to exit
    private boolean backPressedOnce;
    /**
     * Obtained in onCreate; onResume reads it, so it relies on onCreate having run first.
     */
    private AppPreferences preferences;
    // Current playlist views
    private TextView playlistNameView;
    /**
     * Both label views are looked up inside the popup button by createPopupWindow, so
     * updateCurrentPlaylistLabels works only after setupPopup has run.
     */
    private TextView playlistSourceView;
    // Additional views
    public PopupWindow popupWindow;
    /**
     * Starts with an empty list in setupRecyclerView; each loadPlaylists result replaces its
     * items.
     */
    private PlaylistAdapter playlistAdapter;
    /**
     * Looked up by layout id in onCreate; reloadData and setViewMode check it for null before use.
     */
    public GroupFragment groupFragment;
    /**
     * Holds the subscriptions of loadPlaylists and reloadData. onStop clears it, which keeps it
     * usable, and onDestroy disposes it, after which RxJava disposes any newly added subscription
     * at once.
     */
    public CompositeDisposable disposables = new CompositeDisposable();


    private void onPendingResume() {
    }


    /**
     * Hides the banner container and drops its children; the child count check skips
     * removeAllViews when it is already empty.
     */
    private void clearAdBanner() {
        binding.groupAdBanner.setVisibility(View.GONE);
        if (binding.groupAdBanner.getChildCount() > 0) {
            binding.groupAdBanner.removeAllViews();
        }
    }


    /**
     * Maps the stored group view mode to checked and unchecked icons (0 checks the list item, 1
     * the grid item); any other value leaves both icons unchanged.
     */
    private void updateViewIcons() {
        if (listViewItem == null ||  gridViewItem == null) {
            return;
        }
        int viewMode = ChannelState.getGroupViewMode(this);
        switch (viewMode) {
            // 0 - "List" view
            case 0:
                listViewItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                gridViewItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                break;
            // 1 - "Grid" view
            case 1:
                listViewItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                gridViewItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
        }
    }


    /**
     * Stores the new mode and forgets the selected group and its saved layout position, then has
     * the fragment rebuild its adapter and reload the groups under the new mode.
     */
    private void setViewMode(int mode) {
        ChannelState.setGroupViewMode(mode);
        ChannelState.clearCurrentGroup();
        ChannelState.clearCurrentGroupLayoutPosition();
        if (groupFragment != null) {
            groupFragment.setupAdapter();
            groupFragment.reloadGroups();
        }
    }


    /**
     * Loads playlists for the playlist popup
     */
    private void loadPlaylists() {
        // The database read runs on an io thread and the result is handled on the main thread; the
        // subscription joins the shared disposables, so onStop can cancel it.
        Single.create(this::loadPlaylistList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<Playlist>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onSuccess(List<Playlist> playlistList) {
                        playlistAdapter.replaceItems(playlistList);
                        // The switch button makes sense only with a choice: one readable playlist
                        // hides it and drops the list's top padding, while two or more show it and
                        // add the padding.
                        if (playlistAdapter.getItemCount() > 1) {
                            binding.playlistPopupButton.setVisibility(View.VISIBLE);
                            groupFragment.setListTopPadding(true);
                        } else {
                            binding.playlistPopupButton.setVisibility(View.GONE);
                            groupFragment.setListTopPadding(false);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }


    private void loadPlaylistList(SingleEmitter<List<Playlist>> emitter) {
        if (emitter.isDisposed()) {
            return;
        }
        // Playlists the user may not read (as judged by ChannelState.canReadPlaylist) are dropped;
        // a null DAO result becomes an empty list, so onSuccess always gets a list.
        List<Playlist> playlistList = PlaylistDatabase.getInstance(this).getPlaylistDao().getAll();
        if (playlistList != null) {
            // The loop walks a copy because removing from the list being iterated would throw
            // ConcurrentModificationException.
            List<Playlist> originalPlaylistList = new ArrayList<>(playlistList);
            for (Playlist playlist: originalPlaylistList) {
                if (!ChannelState.canReadPlaylist(this, playlist)) {
                    playlistList.remove(playlist);
                }
            }
        } else {
            playlistList = new ArrayList<>();
        }
        emitter.onSuccess(playlistList);
    }


    /**
     * Reloads the default playlist and clears the last opened group and channel
     * when its source has changed
     */
    private void refreshCurrentPlaylist(CompletableEmitter emitter) {
        if (emitter.isDisposed()) {
            return;
        }
        // Needs a default playlist to be set already; its source is kept before a fresh copy is
        // loaded from the database and stored back into ChannelState.
        Playlist currentPlaylist = ChannelState.getDefaultPlaylist();
        PlaylistDatabase database = PlaylistDatabase.getInstance(this);
        Playlist newPlaylist = database.getPlaylistDao().loadPlaylist(this, currentPlaylist);
        ChannelState.setDefaultPlaylist(newPlaylist);
        // The comparison reads back what ChannelState holds after the set, not newPlaylist
        // directly.
        Playlist checkedPlaylist = ChannelState.getDefaultPlaylist();
        String currentSource = currentPlaylist.getSource();
        String checkedSource = checkedPlaylist.getSource();
        // A changed source means the saved group and channel belong to another playlist. For
        // example, if the default playlist's source changes from one URL to another, the last
        // opened group and channel are cleared, and with parental control active the groups cached
        // in memory are cleared too.
        if (!currentSource.equals(checkedSource)) {
            if (AppUtils.isParentalControlActive(this)) {
                AppSettings.clearGroupsInMemory();
            }
            ChannelState.clearLastOpenedGroup();
            ChannelState.clearLastOpenedChannel();
        }
        emitter.onComplete();
    }


    /**
     * Sets the labels right away from the cached default playlist and shows the fragment's loading
     * state. The refresh then runs on Schedulers.single, and after it the popup list, the labels
     * and the groups are updated again on the main thread.
     */
    public void reloadData() {
        updateCurrentPlaylistLabels();
        if (groupFragment != null) {
            groupFragment.showLoading();
        }
        Completable.create(this::refreshCurrentPlaylist)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onComplete() {
                        loadPlaylists();
                        updateCurrentPlaylistLabels();
                        if (groupFragment != null) {
                            groupFragment.reloadGroups();
                        }
                    }
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // The popup list and the groups are still refreshed even when the playlist
                        // refresh fails, so the loading state set above ends.
                        loadPlaylists();
                        if (groupFragment != null) {
                            groupFragment.reloadGroups();
                        }
                        throwable.printStackTrace();
                    }
                });
    }


    /**
     * Turns off the automatic update of every EPG source
     */
    private void resetEpgAutoUpdate(CompletableEmitter emitter) {
        if (emitter.isDisposed()) {
            return;
        }
        EpgDatabase database = EpgDatabase.getInstance(this);
        // Clears the automatic update frequency of every stored EPG source in a single DAO call.
        database.getSourceDao().resetUpdateFrequencies();
        emitter.onComplete();
    }


    private void checkEpgUpdate() {
        // Runs once per install: after the EPG sources' automatic updates have been turned off, a
        // flag is set and later launches skip this step.
        if (AppSettings.isEpgSourcesAutoUpdateReset()) {
            return;
        }
        // A local container, so this one-time job is not tied to the activity's disposables and
        // onStop does not cancel it; it is disposed as soon as the job ends either way.
        final CompositeDisposable subscriptions = new CompositeDisposable();
        Completable.create(this::resetEpgAutoUpdate)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onComplete() {
                        // The flag is only set on success, so a failed reset is retried on the next
                        // launch.
                        AppSettings.setEpgSourcesAutoUpdateReset();
                        subscriptions.dispose();
                    }
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        subscriptions.add(disposable);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        subscriptions.dispose();
                    }
                });
    }


    private void checkStartupPermissions() {
        // Once the refactoring flag is on, nothing is done; on devices matched by isAmazonFireTv
        // the flag is switched on.
        if (AppSettings.isPlaylistRefactoringEnabled()) {
            return;
        }
        if (AppUtils.isAmazonFireTv(this)) {
            AppSettings.setPlaylistRefactoringFlag(true);
            return;
        }
        if (AppUtils.isTvDevice(this)) {
            return;
        }
    }


    private void closeDatabases() {
        // Closes the Room-backed playlist and EPG databases and the EPG updater, then the legacy
        // playlist helper. An IllegalStateException from that last close is only logged, so
        // onCreate carries on to the migrations.
        PlaylistDatabase.closeInstance();
        EpgDatabase.closeInstance();
        EpgUpdater.clearInstance();
        try {
            PlaylistDatabaseHelper.getInstance(this).close();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }


    // "CustomDialogFragment" interface
    @Override
    public void bindViews(TextView tvDescription, Button btnPositive, Button btnNegative) {
        // Text for the exit confirmation shown by onBackPressed during an EPG download; focus
        // starts on the No button, so a plain select press keeps the app open.
        tvDescription.setText(getString(R.string.epg_downloader_close_title, getString(R.string.app_name)));
        btnPositive.setText(R.string.title_yes);
        btnNegative.setText(R.string.title_no);
        btnNegative.requestFocus();
    }

    // Interface "Ok" dialog
    @Override
    public void bindViews(DialogFragment fragment, TextView tvDescription, Button btnSingle) {
        // Tags are compared null-safely; a tag matching neither case leaves the dialog's text and
        // button as they are.
        if (fragment.getTag() != null && fragment.getTag().equals("always_finish_activities_tag")) {
            tvDescription.setText(getString(R.string.error_finish_activities));
            btnSingle.setText(getString(R.string.open_developer_options));
        } else if (fragment.getTag() != null && fragment.getTag().equals("is_only_a_player")) {
            tvDescription.setText(getString(R.string.it_is_only_a_player));
            btnSingle.setText(getString(R.string.app_continue));
        }
    }


    @Override
    public void onPositiveClick(DialogFragment fragment) {
        // Yes in the exit confirmation calls the parent's back handling directly, skipping both
        // this activity's double-press check and the EPG dialog.
        fragment.dismiss();
        super.onBackPressed();
    }

    @Override
    public void onNegativeClick(DialogFragment fragment) {
        fragment.dismiss();
    }

    @Override
    public void onSingleButtonClick(DialogFragment fragment) {
        // The developer settings screen may be absent on some devices, so
        // ActivityNotFoundException is caught and reported with a toast; the dialog is dismissed
        // in every branch.
        if (fragment.getTag() != null && fragment.getTag().equals("always_finish_activities_tag")) {
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                AppUtils.showToast(this, getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT);
            }
        } else if (fragment.getTag() != null && fragment.getTag().equals("is_only_a_player")) {
            startActivity(new Intent(this, SrcPlaylistActivity.class));
        }
        fragment.dismiss();
    }


    private void setupToolbar() {
        // The built-in title is hidden, and the navigation icon is a settings button that opens
        // SettingsActivity.
        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        binding.toolbar.setNavigationIcon(R.drawable.ic_24_settings);
        // The overflow popup theme follows the layout direction, RTL or LTR.
        if (AppUtils.isRtlLayout(this)) {
            binding.toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay_RTL);
        } else {
            binding.toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay_LTR);
        }
        binding.toolbar.setNavigationOnClickListener(this::openSettings);
    }


    private void setupRecyclerView() {
        LinearLayoutManager  linearLayoutManager = new LinearLayoutManager(this);
        // A vertical list inside the playlist popup, with a divider decoration and an adapter that
        // starts empty until loadPlaylists fills it.
        binding.popupList.setLayoutManager(linearLayoutManager);
        binding.popupList.addItemDecoration(new SkipLastDivider(this, LinearLayoutManager.VERTICAL, false));
        playlistAdapter = new PlaylistAdapter(this, new ArrayList<>(), 1);
        binding.popupList.setAdapter(playlistAdapter);
    }


    private PopupWindow createPopupWindow() {
        playlistNameView = binding.playlistPopupButton.findViewById(R.id.playlist_list_name);
        playlistSourceView = binding.playlistPopupButton.findViewById(R.id.playlist_list_src);
        PopupWindow popupWindow = new PopupWindow(this);

        // Being focusable lets the popup take key input, and the transparent background leaves its
        // look to the content view.
        popupWindow.setElevation(0f);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        binding.popupEmptyView.setOnClickListener(this::dismissPopup);
        ((ViewGroup) binding.popupDropDownContainer.getParent()).removeView(binding.popupDropDownContainer);
        popupWindow.setContentView(binding.popupDropDownContainer);
        return popupWindow;
    }


    private void setupPopup() {
        popupWindow = createPopupWindow();
        // The dim overlay starts fully transparent; showPopup fades it to 0.8 and onPopupDismissed
        // fades it back to 0.
        binding.dimBackground.setAlpha(0f);
        popupWindow.setOnDismissListener(this::onPopupDismissed);
        binding.playlistPopupButton.setOnClickListener(this::showPopup);
    }


    // Dismiss popup window listener
    private void onPopupDismissed() {
        // Undoes what showPopup changed. toggleArrow flips the arrow on each call, so every show
        // must be matched by exactly one dismiss to keep it pointing the right way.
        binding.playlistPopupButton.setBackgroundResource(R.drawable.cell_background_blue);
        binding.dimBackground.animate().alpha(0f).start();
        binding.playlistPopupButton.toggleArrow();
    }


    // Hide popup window listener
    private void dismissPopup(View view) {
        // Bound to the empty area below the list, so tapping outside the items closes the popup.
        popupWindow.dismiss();
    }


    // Open popup window listener
    private void showPopup(View view) {
        // The isShowing guard stops a second click from toggling the arrow and dimming again. The
        // height is set to the space available below the button just before each show, so it fits
        // the current screen.
        if (!popupWindow.isShowing()) {
            view.setBackgroundColor(getResources().getColor(R.color.colorCharcoalGrey));
            binding.dimBackground.animate().alpha(0.8f).start();
            binding.playlistPopupButton.toggleArrow();
            // Set popup max available height
            popupWindow.setHeight(popupWindow.getMaxAvailableHeight(view));
            popupWindow.showAsDropDown(view);
        }
    }


    // Open settings activity listener
    private void openSettings(View view) {
        // Started from the toolbar navigation icon set up in setupToolbar.
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }


    /**
     * Updates current playlist name and source label text
     */
    private void updateCurrentPlaylistLabels() {
        ConstraintLayout.LayoutParams nameParams;
        // With the URL hidden, the source line is removed and the name gets an 8 dp bottom margin
        // in its place; otherwise the margin goes back to 0 and the source shows.
        if (AppUtils.isPlaylistUrlHidden(this)) {
            playlistSourceView.setVisibility(View.GONE);
            nameParams = (ConstraintLayout.LayoutParams) playlistNameView.getLayoutParams();
            nameParams.bottomMargin = DensityUtils.dpToPx(this, 8.0F);
        } else {
            playlistSourceView.setVisibility(View.VISIBLE);
            nameParams = (ConstraintLayout.LayoutParams) playlistNameView.getLayoutParams();
            nameParams.bottomMargin = 0;
        }
        // Assumes a default playlist is set; the source text is written even while its view is
        // hidden.
        Playlist currentPlaylist = ChannelState.getDefaultPlaylist();
        playlistNameView.setText(currentPlaylist.getName());
        playlistSourceView.setText(currentPlaylist.getSource());
    }


    /**
     * Copies EPG sources from old database 'epg_source.db' to the new database
     */
    private void copyEpgSourcesFromOldDb(CompletableEmitter emitter) {
        if (emitter.isDisposed()) {
            return;
        }
        EpgSourceDbHelper dbHelper = EpgSourceDbHelper.getInstance(this);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Reads every row of the legacy table on the single background thread; the getCount check
        // skips the loop for an empty table.
        Cursor cursor = database.rawQuery("SELECT * FROM epg_source", null);

        if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
            do {
                String epgName = AppUtils.trimToEmpty(cursor.getString(cursor.getColumnIndex("epg_name")));
                String epgSource = AppUtils.trimToEmpty(cursor.getString(cursor.getColumnIndex("epg_source")));
                int epgUpdateDays = cursor.getInt(cursor.getColumnIndex("epg_update_days"));
                int epgIsEnabledInt = cursor.getInt(cursor.getColumnIndex("epg_status"));
                // Only a stored status of exactly 1 counts as enabled; 0 or any other value
                // migrates as disabled.
                final boolean isEpgEnabled = (epgIsEnabledInt == 1);
                EpgSource epgSourceObject = new EpgSource(epgName, epgSource, epgUpdateDays, isEpgEnabled);
                EpgDatabase.getInstance(this).getSourceDao().insert(epgSourceObject);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The legacy file is deleted only after every row has been inserted, and migrateEpgSources
        // checks for that file, so a finished migration is not repeated on later launches.
        deleteDatabase("epg_source.db");
        emitter.onComplete();
    }


    /**
     * Copies playlists from old database 'playlist.db' to the new database
     */
    private void copyPlaylistsFromOldDb(CompletableEmitter emitter) {
        if (emitter.isDisposed()) {
            return;
        }
        PlaylistDatabaseHelper dbHelper = PlaylistDatabaseHelper.getInstance(this);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM playlists", null);

        if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
            do {
                // String columns are trimmed, with trimToEmpty used on each before the new record
                // is built.
                String playlistName = AppUtils.trimToEmpty(cursor.getString(cursor.getColumnIndex("playlist_name")));
                String playlistSource = AppUtils.trimToEmpty(cursor.getString(cursor.getColumnIndex("playlist_src")));
                String playlistUserAgent = AppUtils.trimToEmpty(cursor.getString(cursor.getColumnIndex("playlist_user_agent")));
                int playlistArchiveType = cursor.getInt(cursor.getColumnIndex("playlist_archive_type"));
                int playlistArchiveDays = cursor.getInt(cursor.getColumnIndex("playlist_archive_days"));
                int playlistArchiveDaysMax = cursor.getInt(cursor.getColumnIndex("playlist_archive_days_max"));
                // The builder maps archive type to catchupType, archive days to
                // catchupDaysManualMax and maximum archive days to catchupDaysPlaylistMax; each
                // migrated playlist is enabled with update frequency 3, whatever the old row held.
                final boolean isDefault = (cursor.getInt(cursor.getColumnIndex("isDefault")) == 1);
                Playlist playlist = Playlist.builder()
                        .name(playlistName)
                        .source(playlistSource)
                        .userAgent(playlistUserAgent)
                        .catchupType(playlistArchiveType)
                        .catchupDaysManualMax(playlistArchiveDays)
                        .catchupDaysPlaylistMax(playlistArchiveDaysMax)
                        .isDefault(isDefault)
                        .isEnabled(true)
                        .updateFrequency(3)
                        .build();
                PlaylistDatabase.getInstance(this).getPlaylistDao().insert(playlist);
            } while (cursor.moveToNext());
        }
        cursor.close();
        deleteDatabase("playlist.db");
        // Besides the legacy playlist file, the "cache-data" database is also removed.
        deleteDatabase("cache-data");
        emitter.onComplete();
    }


    /**
     * Migrates EPG sources to the new database
     */
    private void migrateEpgSources() {
        // Checks if old database exists
        try {
            // The migration starts only when the legacy file exists. A SecurityException during
            // this check is logged and the migration still goes ahead.
            File databaseFile = getDatabasePath("epg_source.db");
            if (!databaseFile.exists()) {
                return;
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        // The container is local and disposed when the copy ends, so leaving the activity does not
        // cancel the migration.
        final CompositeDisposable subscriptions = new CompositeDisposable();
        Completable.create(this::copyEpgSourcesFromOldDb)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onComplete() {
                        subscriptions.dispose();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        subscriptions.add(disposable);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        subscriptions.dispose();
                    }
                });
    }


    /**
     * Migrates playlists to the new database
     */
    private void migratePlaylists() {
        // Checks if old database exists
        try {
            // The same existence check as for EPG sources, here for the legacy playlist file.
            File databaseFile = getDatabasePath("playlist.db");
            if (!databaseFile.exists()) {
                return;
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        final CompositeDisposable subscriptions = new CompositeDisposable();
        Completable.create(this::copyPlaylistsFromOldDb)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onComplete() {
                        subscriptions.dispose();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        subscriptions.add(disposable);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        subscriptions.dispose();
                    }
                });
    }


    private void resetBackPressed() {
        // Posted 2000 ms after a first back press, closing the window in which a second press
        // exits.
        backPressedOnce = false;
    }


    @Override
    public void onBackPressed() {
        // The exit confirmation appears only while an EPG update runs and hasNotUpdatedEpg is set;
        // otherwise the double-press rule applies.
        if (EpgUpdateFlags.isEpgUpdating() && EpgUpdateFlags.hasNotUpdatedEpg()) {
            new CustomDialogFragment(2).show(getSupportFragmentManager(), "MainActivityDialog");
        } else {
            // For example, a first press sets the flag and shows a toast; a second press within
            // 2000 ms exits, but after the delayed reset the next press starts over.
            if (backPressedOnce) {
                super.onBackPressed();
                return;
            }
            backPressedOnce = true;
            AppUtils.showToast(this, getString(R.string.app_double_press_to_exit), Toast.LENGTH_SHORT);
            // The Handler is bound to the main thread's looper, so the reset runs on the UI
            // thread.
            new Handler().postDelayed(this::resetBackPressed, 2000);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Updates toolbar height
        int actionBarHeight = AppUtils.getActionBarSize(this);
        // The action bar size can differ between configurations, so the toolbar height and minimum
        // height are set again from it.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) binding.toolbar.getLayoutParams();
        params.height = actionBarHeight;
        binding.toolbar.setMinimumHeight(actionBarHeight);

        // Hides popup window
        if (popupWindow.isShowing()) {
            // The popup's height was measured for the old screen, so it is closed instead of being
            // left at the wrong size.
            popupWindow.dismiss();
        }

        clearAdBanner();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = MainBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);
        // The group list lives in the layout as a fragment and is fetched by id rather than
        // created here.
        groupFragment = (GroupFragment) getSupportFragmentManager().findFragmentById(R.id.group_fragment);

        // Opens the single-button dialog with the matching tag, which offers a jump to developer
        // settings.
        if (AppUtils.isAlwaysFinishActivities(this)) {
            new CustomDialogFragment(1).show(getSupportFragmentManager(), "always_finish_activities_tag");
        }

        // Order matters: instances are closed first, then the one-time EPG reset runs, then old
        // files are migrated, so migrated sources are kept. These jobs run one after another on
        // the single background thread, where onResume's data reload queues behind them.
        closeDatabases();
        migratePlaylists();
        checkEpgUpdate();
        migrateEpgSources();

        // Resets group and channel state
        ChannelState.clearCurrentGroup();
        ChannelState.clearCurrentGroupLayoutPosition();
        // Marks for playlists being updated, or updated on this start, are cleared so the session
        // begins with none.
        ChannelState.clearUpdatingPlaylists();
        ChannelState.clearPlaylistsUpdatedOnAppStart();
        // No EPG update runs yet in a new session, so the flags read by onBackPressed start false.
        EpgUpdateFlags.setEpgUpdating(false);
        EpgUpdateFlags.setHasNotUpdatedEpg(false);

        preferences = AppPreferences.getInstance(this);
        // Per-session preferences are reset: the purchase dialog request, the saved parental
        // control password session and the one-time parental control permission.
        preferences.setShowPurchaseDialog(false);
        preferences.setParentalControlPasswordSessionSaved(false);
        preferences.setParentalControlOneTimePermissionEnabled(false);
        preferences.setBrightness(-1);

        backPressedOnce = false;
        // Hidden until loadPlaylists finds more than one readable playlist.
        binding.playlistPopupButton.setVisibility(View.GONE);

        setupToolbar();
        setupRecyclerView();
        setupPopup();
        checkStartupPermissions();
        clearAdBanner();
        // When launch on system startup is enabled, the foreground service is started with its
        // launch-on-boot action.
        if (AppSettings.isLaunchOnSystemStartup()) {
            AppUtils.startForegroundService(this, ForegroundService.ServiceActions.startLaunchOnBootAction);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.groups_item, menu);
        // The items are kept so updateViewIcons and onOptionsItemSelected can change their icons
        // later.
        listViewItem = menu.findItem(R.id.change_view_list);
        gridViewItem = menu.findItem(R.id.change_view_grid);
        updateViewIcons();
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the updating flag so a later instance does not start out seeing an update in
        // progress.
        EpgUpdateFlags.setEpgUpdating(false);
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
        // Resumes the EPG updater paused in onStop, then stops the EPG update action of the
        // foreground service and deletes old EPG files.
        EpgUpdater.getInstance().resume();
        AppUtils.stopForegroundService(this, ForegroundService.ServiceActions.stopEpgUpdateAction);
        AppUtils.deleteOldEpgFiles(this, 0L);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The icons are set directly and then the mode is stored; 0 and 1 match the cases read
        // back by updateViewIcons.
        if (id == R.id.change_view_list) {
            listViewItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
            gridViewItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
            setViewMode(0);
            return true;
        } else if (id == R.id.change_view_grid) {
            listViewItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
            gridViewItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
            setViewMode(1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The data is reloaded on every resume, so changes made in settings or other screens show
        // up; the current channel and its layout position are then cleared.
        reloadData();
        ChannelState.clearCurrentChannel();
        ChannelState.clearCurrentChannelLayoutPosition();
        // The flag is reset before the pending hook runs, so it fires at most once per request.
        if (preferences.isShowPurchaseDialog()) {
            preferences.setShowPurchaseDialog(false);
            onPendingResume();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The EPG updater is paused while the screen is hidden and resumed in onDestroy.
        EpgUpdater.getInstance().pause();
        // Subscriptions are kept alive while the default playlist is updating, so that its refresh
        // still finishes in the background. clear allows new subscriptions later, unlike
        // dispose.
        if (!ChannelState.isDefaultPlaylistUpdating() && disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
    }

}
