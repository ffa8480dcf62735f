/*
 * Builds and runs the app's settings menu: a list of items matched by title, whose contents depend
 * on stored preferences and on background checks of the EPG and playlist databases, with a footer
 * showing the app version. onCreate adds the fixed items, then addEpgMenuItems chains into
 * addPlaylistMenuItem on RxJava io threads, and the adapter is attached to the list only when that
 * chain ends. Destructive actions open a two-button dialog whose tag names the action;
 * onPositiveClick passes that tag to runDialogTask, which does the work off the main thread and
 * then either refreshes the list or closes the screen. While the screen is started, a local
 * broadcast receiver keeps the EPG update item in step with the running update. All subscriptions
 * share one CompositeDisposable.
 */
package com.fenvivan.ottplah.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvivan.ottplah.BaseActivity;
import com.fenvivan.ottplah.EpgUpdater;
import com.fenvivan.ottplah.ParentalControlDialog;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.binding.SettingsBinding;
import com.fenvivan.ottplah.database.EpgDatabase;
import com.fenvivan.ottplah.database.PlaylistDatabase;
import com.fenvivan.ottplah.dialog.CustomDialogFragment;
import com.fenvivan.ottplah.epg.EpgActivity;
import com.fenvivan.ottplah.epg.EpgSource;
import com.fenvivan.ottplah.playlists.PlaylistActivity;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.EpgUpdateFlags;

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

/**
 * Acts as the listener for its own CustomDialogFragment instances. The dialog calls bindViews to
 * fill its texts and calls onPositiveClick or onNegativeClick with itself, so the tag given at
 * show time is how the activity tells the actions apart.
 */
public class SettingsActivity extends BaseActivity implements CustomDialogFragment.DoubleButtonListener {
    /**
     * Rebuilt by loadMenuItems over the current items list; the receiver and the dialog task call
     * notifyDataSetChanged on it after changing item state.
     */
    private SettingsListAdapter adapter;
    /**
     * Replaced with a fresh list in loadMenuItems. The async loaders insert into it by index
     * before the list view is attached, and click handling reads titles from it by position.
     */
    private List<SettingsItem> items = new ArrayList<>();
    private AppPreferences prefs;
    /**
     * Holds the menu look-ups and the confirmed dialog task. It is cleared when the menu reloads
     * or a finishing screen stops, and disposed in onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Message for the next dialog. It is set just before each CustomDialogFragment is shown and
     * read back in bindViews.
     */
    private String dialogMessage;
    private SettingsBinding binding;
    /**
     * The EPG update item, once addEpgMenuItems has inserted it. It stays null when no EPG data
     * exists, and the receiver then ignores broadcasts.
     */
    private SettingsItem updateItem;

    /**
     * Clears the remembered channel group and its layout position before building the menu.
     * loadMenuItems starts look-ups that finish after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = SettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        prefs = AppPreferences.getInstance(this);
        setupToolbar();
        setupItemClicks();
        addFooterVersion();

        ChannelState.clearCurrentGroup();
        ChannelState.clearCurrentGroupLayoutPosition();
        loadMenuItems();
    }

    /**
     * Disposing, unlike clearing, leaves the composite unusable for new subscriptions, which fits
     * the end of the activity's life.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (items != null) {
            items.clear();
        }
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * The receiver is registered before EpgUpdater.update is called, so broadcasts sent by that
     * update can reach it. onStop removes it again, so registration matches the started state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(epgReceiver,
                new IntentFilter("epg_update_action"));
        EpgUpdater.getInstance().update(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(epgReceiver);
        // Only a finishing screen drops its work here. Otherwise the menu look-ups and a confirmed
        // task keep running, so the list is attached and the overlay hidden on return.
        if (isFinishing() && disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
    }

    /**
     * Only the five action tags start work; dialogs with any other tag are left untouched here.
     */
    @Override
    public void onPositiveClick(DialogFragment dialog) {
        String tag = dialog.getTag();
        if (tag != null && (tag.equals("SettingsActivity_epg_delete") || tag.equals("SettingsActivity_epg_update") ||
                tag.equals("SettingsActivity_playlist_update") || tag.equals("SettingsActivity_minutes_watched_delete") ||
                tag.equals("SettingsActivity_manual_sort_ids_delete"))) {
            // The task starts before the overlay is shown. Its result is delayed by at least one
            // second, so the overlay is visible before runDialogTask hides it or the screen
            // finishes.
            runDialogTask(tag);
            dialog.dismiss();
            if (tag.equals("SettingsActivity_epg_delete")) {
                binding.progressView.progressViewTitle.setText(R.string.epg_data_is_deleting);
            } else if (tag.equals("SettingsActivity_epg_update")) {
                binding.progressView.progressViewTitle.setText(R.string.epg_data_is_updating);
            } else {
                binding.progressView.progressViewTitle.setText(R.string.please_wait);
            }
            // The overlay takes focus, so the list underneath no longer holds it while the task
            // runs.
            binding.progressView.getRoot().setVisibility(View.VISIBLE);
            binding.progressView.getRoot().requestFocus();
        }
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    /**
     * Each two-button dialog gets the text stored in dialogMessage and fixed yes and no labels.
     */
    @Override
    public void bindViews(TextView titleView, Button positiveButton, Button negativeButton) {
        titleView.setText(dialogMessage);
        positiveButton.setText(getString(R.string.title_yes));
        negativeButton.setText(getString(R.string.title_no));
    }

    /**
     * The action bar size can change with the configuration. The toolbar height and the list's top
     * margin are both reset to it, which keeps the list directly below the toolbar.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int actionBarHeight = AppUtils.getActionBarSize(this);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) binding.toolbar.getLayoutParams();
        params.height = actionBarHeight;
        binding.toolbar.setMinimumHeight(actionBarHeight);

        ConstraintLayout.LayoutParams settingsListParams = (ConstraintLayout.LayoutParams) binding.settingsList.getLayoutParams();
        settingsListParams.topMargin = AppUtils.getActionBarSize(this);
    }

    /**
     * Items are identified by comparing their title with the localized string for each action, so
     * titles must stay unique. The checks are separate if statements rather than else-if, and each
     * title runs only the branch whose string it equals.
     */
    private void setupItemClicks() {
        binding.settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String itemName = items.get(position).getTitle();
                if (itemName == null) {
                    return;
                }
                // Picking the purchase item stores a flag through prefs and closes settings; this
                // screen does not read that flag itself.
                if (itemName.equals(getString(R.string.item_purchase_app))) {
                    prefs.setShowPurchaseDialog(true);
                    finish();
                }
                if (itemName.equals(getString(R.string.item_app_language))) {
                    Intent intent = new Intent(SettingsActivity.this, OptionsActivity.class);
                    intent.putExtra("OptionsType", 11);
                    startActivity(intent);
                }
                if (itemName.equals(getString(R.string.item_more_settings))) {
                    Intent intent = new Intent(SettingsActivity.this, MoreSettingsActivity.class);
                    startActivity(intent);
                }
                if (itemName.equals(getString(R.string.strannik))) {
                    openEncodedLink();
                }
                if (itemName.equals(getString(R.string.item_our_website))) {
                    openWebsite();
                }
                if (itemName.equals(getString(R.string.item_support_us))) {
                    openSupportPage();
                }
                if (itemName.equals(getString(R.string.item_all_playlists))) {
                    // When parental control is active and no password is saved for the session,
                    // the playlist screen opens only after the dialog grants a one-time
                    // permission.
                    if (AppUtils.isParentalControlActive(SettingsActivity.this) && !prefs.isParentalControlPasswordSessionSaved()) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        ParentalControlDialog parentalControlDialog = new ParentalControlDialog(true);
                        parentalControlDialog.show(fragmentManager, "parentalControlFragment");
                        // The callback is not recursive and reacts to the first fragment view
                        // destroyed in this manager. It opens the playlist screen if the
                        // permission flag is set, clears the flag so it cannot be reused, and
                        // unregisters itself in either case.
                        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                            @Override
                            public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                                super.onFragmentViewDestroyed(fm, f);
                                if (prefs.isParentalControlOneTimePermissionEnabled()) {
                                    Intent intent = new Intent(SettingsActivity.this, PlaylistActivity.class);
                                    startActivity(intent);
                                    prefs.setParentalControlOneTimePermissionEnabled(false);
                                }
                                fragmentManager.unregisterFragmentLifecycleCallbacks(this);
                            }
                        }, false);
                    } else {
                        Intent intent = new Intent(SettingsActivity.this, PlaylistActivity.class);
                        startActivity(intent);
                    }
                }
                if (itemName.equals(getString(R.string.item_update_playlist))) {
                    // A running default playlist update blocks a second request, and the user gets
                    // a toast instead of the dialog.
                    boolean isUpdating = ChannelState.isDefaultPlaylistUpdating();
                    if (!isUpdating) {
                        dialogMessage = getString(R.string.app_are_you_sure);
                        CustomDialogFragment dialog = new CustomDialogFragment(2);
                        dialog.show(getSupportFragmentManager(), "SettingsActivity_playlist_update");
                    } else {
                        AppUtils.showToast(SettingsActivity.this, getString(R.string.please_wait), Toast.LENGTH_SHORT);
                    }
                }
                if (itemName.equals(getString(R.string.item_update_epg_database))) {
                    // Both EPG update and EPG delete are refused with a toast while an EPG update
                    // is flagged as running.
                    if (!EpgUpdateFlags.isEpgUpdating()) {
                        dialogMessage = getString(R.string.epg_update_title);
                        CustomDialogFragment dialog = new CustomDialogFragment(2);
                        dialog.show(getSupportFragmentManager(), "SettingsActivity_epg_update");
                    } else {
                        AppUtils.showToast(SettingsActivity.this, getString(R.string.please_wait), Toast.LENGTH_SHORT);
                    }
                }
                if (itemName.equals(getString(R.string.item_delete_epg_database))) {
                    if (!EpgUpdateFlags.isEpgUpdating()) {
                        dialogMessage = getString(R.string.epg_delete_title);
                        CustomDialogFragment dialog = new CustomDialogFragment(2);
                        dialog.show(getSupportFragmentManager(), "SettingsActivity_epg_delete");
                    } else {
                        AppUtils.showToast(SettingsActivity.this, getString(R.string.please_wait), Toast.LENGTH_SHORT);
                    }
                }
                // Uses the same parental control gate as the playlist item, leading to the EPG
                // screen instead.
                if (itemName.equals(getString(R.string.item_all_epg))) {
                    if (AppUtils.isParentalControlActive(SettingsActivity.this) && !prefs.isParentalControlPasswordSessionSaved()) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        ParentalControlDialog parentalControlDialog = new ParentalControlDialog(true);
                        parentalControlDialog.show(fragmentManager, "parentalControlFragment");
                        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                            @Override
                            public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                                super.onFragmentViewDestroyed(fm, f);
                                if (prefs.isParentalControlOneTimePermissionEnabled()) {
                                    Intent intent = new Intent(SettingsActivity.this, EpgActivity.class);
                                    startActivity(intent);
                                    prefs.setParentalControlOneTimePermissionEnabled(false);
                                }
                                fragmentManager.unregisterFragmentLifecycleCallbacks(this);
                            }
                        }, false);
                    } else {
                        Intent intent = new Intent(SettingsActivity.this, EpgActivity.class);
                        startActivity(intent);
                    }
                }
                // Clearing minutes watched or manual sort ids has no running-task guard. These
                // items exist only when that data is non-empty, as set up in addOptionalItems.
                if (itemName.equals(getString(R.string.item_delete_all_minutes_watched))) {
                    dialogMessage = getString(R.string.app_are_you_sure);
                    CustomDialogFragment dialog = new CustomDialogFragment(2);
                    dialog.show(getSupportFragmentManager(), "SettingsActivity_minutes_watched_delete");
                }
                if (itemName.equals(getString(R.string.item_delete_all_manual_sort_ids))) {
                    dialogMessage = getString(R.string.app_are_you_sure);
                    CustomDialogFragment dialog = new CustomDialogFragment(2);
                    dialog.show(getSupportFragmentManager(), "SettingsActivity_manual_sort_ids_delete");
                }
            }
        });
    }

    private void openSupportPage() {
        /* Intentionally does nothing */
    }

    /**
     * Runs performDialogAction on an io thread, delays the result by one second and delivers it on
     * the main thread. The emitted value is the action tag itself, so onSuccess branches on it.
     * The two EPG actions hide the overlay, restart EpgUpdater and refresh the list. The playlist
     * and clearing actions close settings. Errors hide the overlay, and only a failed EPG delete
     * shows a message.
     */
    private void runDialogTask(String action) {
        Single.create((SingleEmitter<String> emitter) -> performDialogAction(action, emitter))
                .delay(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Adding the disposable to the composite lets loadMenuItems, a finishing
                        // onStop or onDestroy cancel the task before its result reaches the views.
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(String s) {
                        if (s.equals("SettingsActivity_epg_delete") || s.equals("SettingsActivity_epg_update")) {
                            binding.progressView.getRoot().setVisibility(View.GONE);
                            EpgUpdater.getInstance().update(SettingsActivity.this);
                            adapter.notifyDataSetChanged();
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        binding.progressView.getRoot().setVisibility(View.GONE);
                        e.printStackTrace();
                        if (action.equals("SettingsActivity_epg_delete")) {
                            AppUtils.showToast(SettingsActivity.this, getString(R.string.epg_data_delete_error), Toast.LENGTH_LONG);
                        }
                    }
                });
    }

    private void setupToolbar() {
        binding.toolbar.setTitle(R.string.settings);
        binding.toolbar.setNavigationIcon(R.drawable.ic_24_close);
        binding.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolbarNavigate(v);
            }
        });
    }

    /**
     * Does nothing and emits nothing if the subscription is already disposed. Otherwise it does
     * the action's work on the calling io thread and emits the tag.
     */
    private void performDialogAction(String action, SingleEmitter emitter) {
        if (!emitter.isDisposed()) {
            switch (action) {
                // The EPG update tag shares the default branch: it resets the last update record
                // and clears the source cache before onSuccess calls EpgUpdater.update.
                case "SettingsActivity_epg_update":
                default:
                    EpgUpdater.getInstance().resetLastUpdate();
                    EpgDatabase.getInstance(this).getSourceDao().clearCache();
                    break;
                case "SettingsActivity_epg_delete":
                    EpgUpdater.getInstance().resetLastUpdate();
                    // Sources are read before the database is closed and deleted, then written
                    // into the recreated database. Deleting therefore drops everything else in
                    // epg-data but keeps the source list. Closing the instance first lets
                    // deleteDatabase remove the file the instance held open.
                    List<EpgSource> epgSources = EpgDatabase.getInstance(this).getSourceDao().getAll();
                    EpgDatabase.closeInstance();
                    deleteDatabase("epg-data");
                    EpgDatabase.getInstance(this).getSourceDao().insertAll(epgSources);
                    break;
                case "SettingsActivity_playlist_update":
                    // Sets the default playlist's last update time to 0; the screen then finishes
                    // in onSuccess.
                    PlaylistDatabase.getInstance(this).getPlaylistDao()
                            .updateLastUpdated(ChannelState.getDefaultPlaylist().getId(), 0L);
                    break;
                case "SettingsActivity_minutes_watched_delete":
                    AppSettings.clearMinutesWatched();
                    break;
                case "SettingsActivity_manual_sort_ids_delete":
                    AppSettings.clearManualSortIds();
                    break;
            }
            emitter.onSuccess(action);
        }
    }

    private void onToolbarNavigate(View v) {
        onBackPressed();
    }

    /**
     * Emits a Pair whose first value tells whether the program table is empty and whose second
     * value tells whether the source table is empty.
     */
    private void queryEpgFlags(SingleEmitter emitter) {
        if (!emitter.isDisposed()) {
            boolean programsEmpty = EpgDatabase.getInstance(SettingsActivity.this)
                    .programDao().isEmpty();
            boolean sourcesEmpty = EpgDatabase.getInstance(SettingsActivity.this)
                    .getSourceDao().isEmpty();
            emitter.onSuccess(new Pair<>(programsEmpty, sourcesEmpty));
        }
    }

    /**
     * Emits whether the channel table is empty; addPlaylistMenuItem uses it to decide on the
     * playlist update item.
     */
    private void queryPlaylistFlag(SingleEmitter emitter) {
        if (!emitter.isDisposed()) {
            boolean channelsEmpty = PlaylistDatabase.getInstance(SettingsActivity.this).getChannelDao().isEmpty();
            emitter.onSuccess(channelsEmpty);
        }
    }

    /**
     * Both inserts use the same index, so the later manual sort ids item ends up above the minutes
     * watched item. Both sit above the item that was at indexFrom.
     */
    private void addOptionalItems(int indexFrom) {
        if (!AppSettings.isMinutesWatchedEmpty()) {
            items.add(indexFrom, new SettingsItem(getString(R.string.item_delete_all_minutes_watched), 4));
        }
        if (!AppSettings.isManualSortIdsEmpty()) {
            items.add(indexFrom, new SettingsItem(getString(R.string.item_delete_all_manual_sort_ids), 4));
        }
    }

    /**
     * Checks EPG contents on an io thread and inserts the EPG items on the main thread. It then
     * continues with addPlaylistMenuItem, also after an error, so this step leads to the list
     * being attached in every outcome.
     */
    private void addEpgMenuItems(int indexFrom) {
        Single.create((SingleEmitter<Pair<Boolean, Boolean>> emitter) -> queryEpgFlags(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Pair<Boolean, Boolean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(Pair<Boolean, Boolean> epgEmpty) {
                        // The EPG items are offered only when programs or sources are stored. In
                        // that case "update" is inserted after "delete" at the same index, so it
                        // shows above it.
                        if (!epgEmpty.first || !epgEmpty.second) {
                            /* Delete EPG menu item */
                            items.add(indexFrom, new SettingsItem(getString(R.string.item_delete_epg_database), 4));
                            /* Update EPG menu item */
                            if (EpgUpdateFlags.isEpgUpdating()) {
                                items.add(indexFrom, new SettingsItem(getString(R.string.item_update_epg_database),
                                        getString(R.string.please_wait), 5));
                            } else {
                                items.add(indexFrom, new SettingsItem(getString(R.string.item_update_epg_database), 4));
                            }
                            // Finds the update item by title rather than by indexFrom, and keeps
                            // the adapter's item at that position in updateItem for the receiver.
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).getTitle().equals(getString(R.string.item_update_epg_database))) {
                                    updateItem = adapter.getItem(i);
                                    break;
                                }
                            }
                        }
                        addPlaylistMenuItem(indexFrom);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        addPlaylistMenuItem(indexFrom);
                    }
                });
    }

    /**
     * Last link of the loading chain. It adds the playlist update item at indexFrom, above the EPG
     * items, and only then attaches the adapter, so the list appears once with every item in
     * place. Example with the purchase item present: the final order is purchase, all playlists,
     * all EPG, update playlist, update EPG, delete EPG, the clearing items, more settings,
     * language, and the item titled by R.string.strannik.
     */
    private void addPlaylistMenuItem(int indexFrom) {
        Single.create((SingleEmitter<Boolean> emitter) -> queryPlaylistFlag(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(Boolean channelsEmpty) {
                        /* Update playlist menu item */
                        if (!channelsEmpty && !ChannelState.isDefaultPlaylistUpdating()) {
                            // The item is skipped when no channels are stored or when the default
                            // playlist is already updating.
                            items.add(indexFrom, new SettingsItem(getString(R.string.item_update_playlist), 4));
                        }
                        binding.settingsList.setAdapter(adapter);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        binding.settingsList.setAdapter(adapter);
                    }
                });
    }

    /**
     * On Android TV no browser is started; a toast shows the address instead. The same toast
     * covers a failed startActivity, for example when no app handles the view intent.
     */
    private void openWebsite() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-website.example"));
        try {
            if (AppUtils.isAndroidTv(this)) {
                AppUtils.showToast(this, getString(R.string.browser_client_not_available_sent_to, "https://app-website.example"), Toast.LENGTH_LONG);
            } else {
                startActivity(intent);
            }
        } catch (Exception e) {
            AppUtils.showToast(this, getString(R.string.browser_client_not_available_sent_to, "https://app-website.example"), Toast.LENGTH_LONG);
        }
    }

    /**
     * Decodes a fixed Base64 string into a URI and opens it with a view intent in a new task.
     */
    private void openEncodedLink() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String decodedLink = new String(Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", Base64.DEFAULT));
        startActivity(intent.setData(Uri.parse(decodedLink)));
    }

    /**
     * The footer is added as non-selectable, so it does not act as a list item. Its text is the
     * app name, a comma, the version label and the version number. The premium label in
     * parentheses is appended when AppSettings.isPlaylistRefactoringEnabled() is true.
     */
    private void addFooterVersion() {
        FrameLayout footerView = (FrameLayout) getLayoutInflater()
                .inflate(R.layout.footer_view_app_version, null, false);
        binding.settingsList.addFooterView(footerView, null, false);
        // The version text view lives inside the footer layout, so it is looked up on the footer
        // view itself.
        TextView appVersionTextView = footerView.findViewById(R.id.settings_version);
        String appVersionAndName = getString(R.string.app_name) + ", " + getString(R.string.app_version) + " 1.8.8.34";

        String appVersionAndPremiumStatus;
        if (AppSettings.isPlaylistRefactoringEnabled()) {
            appVersionAndPremiumStatus = appVersionAndName + " (" + getString(R.string.app_premium) + ")";
            appVersionTextView.setText(appVersionAndPremiumStatus);
        } else {
            appVersionTextView.setText(appVersionAndName);
        }
    }

    /**
     * Clears earlier subscriptions so an unfinished look-up cannot insert into the old list, then
     * creates a new list and adapter. The fixed items are added synchronously. itemIndex records
     * where More settings sits, so the optional and async items are inserted just before it. It is
     * 3 when the purchase item is present and 2 otherwise.
     */
    private void loadMenuItems() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
        items = new ArrayList<>();
        adapter = new SettingsListAdapter(this, items);

        /* Purchase app menu item */
        if (!AppSettings.isPlaylistRefactoringEnabled()) {
            items.add(new SettingsItem(getString(R.string.item_purchase_app), 0));
        }
        /* All playlists menu item */
        items.add(new SettingsItem(getString(R.string.item_all_playlists), 0));
        /* All EPG menu item */
        items.add(new SettingsItem(getString(R.string.item_all_epg), 0));
        /* More settings menu item */
        int itemIndex = items.size();
        items.add(new SettingsItem(getString(R.string.item_more_settings), 0));
        /* App language menu item */
        items.add(new SettingsItem(getString(R.string.item_app_language), 0));
        /* Website item is created but not added to the list */
        new SettingsItem(getString(R.string.item_our_website), 0);
        items.add(new SettingsItem(getString(R.string.strannik), 0));
        /* Support item is created but not added to the list */
        if (AppSettings.isPlaylistRefactoringEnabled()) {
            new SettingsItem(getString(R.string.item_support_us), 0);
        }
        addOptionalItems(itemIndex);
        addEpgMenuItems(itemIndex);
    }

    /**
     * Runs for each epg_update_action broadcast while the screen is started. While the update flag
     * is on, the item shows the name from the epg_update_name extra with type 5, or the wait text
     * when that name is missing or empty after trimming. When the flag is off, the item returns to
     * type 4 and keeps its last description.
     */
    private final BroadcastReceiver epgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (updateItem != null && !isFinishing()) {
                if (EpgUpdateFlags.isEpgUpdating()) {
                    String channelName = AppUtils.trimToEmpty(intent.getStringExtra("epg_update_name"));
                    if (channelName.isEmpty()) {
                        updateItem.setDescription(getString(R.string.please_wait));
                    } else {
                        updateItem.setDescription(channelName);
                    }
                    updateItem.setType(5);
                } else {
                    updateItem.setType(4);
                }
                adapter.notifyDataSetChanged();
            }
        }
    };
}
