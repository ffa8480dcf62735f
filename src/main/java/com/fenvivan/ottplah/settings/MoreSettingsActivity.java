/*
 * Builds and runs the screen of extra app settings as one list of rows. onCreate fills `items` in
 * a fixed order, and some rows are added, left out or given a description depending on device type
 * and `AppSettings.isPlaylistRefactoringEnabled()`. A single click listener finds the tapped row
 * by its title string, then either opens another screen or flips the row's switch and stores the
 * new state. Stored state goes to the "Settings" SharedPreferences file, `AppPreferences`,
 * `AppSettings` or `ChannelState`, depending on the row. The launch-on-boot row can go out for an
 * overlay permission and finish its work later in onActivityResult.
 */
package com.fenvivan.ottplah.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.fenvivan.ottplah.ForegroundService;
import com.fenvivan.ottplah.GroupTitles;
import com.fenvivan.ottplah.ParentalControlDialog;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.BaseActivity;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;

import java.util.ArrayList;
import java.util.List;

/**
 * One activity holds the list, its adapter and the switch of the row most recently clicked, so
 * later callbacks work on that same row.
 */
public class MoreSettingsActivity extends BaseActivity {

    /**
     * Singleton preference store used for the parental-control session flags and the
     * force-landscape setting.
     */
    private AppPreferences settingsPrefs;
    private ListView settingsList;
    /**
     * Row models in display order; the click listener reads `items.get(i)`, so a row's position
     * here must match its position in the adapter.
     */
    private final List<SettingsItem> items = new ArrayList<>();
    private Toolbar toolbar;
    private SettingsListAdapter adapter;
    /**
     * Overwritten on every click with the switch inside the tapped row's view. It stays null for
     * rows whose layout has no such switch.
     */
    public SwitchMaterial listSwitch;

    /**
     * Must run after setContentView, because it looks up the toolbar in the inflated layout;
     * onConfigurationChanged later relies on the `toolbar` field it sets.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.settings_toolbar);
        toolbar.setTitle(R.string.item_more_settings);
        toolbar.setNavigationIcon(R.drawable.ic_24_arrow_back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the overlay permission request made for launch on boot
        if (requestCode == 1204 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Settings.canDrawOverlays(this)) {
                AppSettings.setLaunchOnSystemStartup(true);
                AppUtils.startForegroundService(this, ForegroundService.ServiceActions.startLaunchOnBootAction);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The chained assignment sets the toolbar's layout height to the current action bar size
        // and keeps the same value in `actionBarSize`. For example, if the new size is 56 px, both
        // the height and the minimum height become 56.
        int actionBarSize = ((ConstraintLayout.LayoutParams) toolbar.getLayoutParams()).height = AppUtils.getActionBarSize(this);
        toolbar.setMinimumHeight(actionBarSize);
        ((ConstraintLayout.LayoutParams) settingsList.getLayoutParams()).topMargin = AppUtils.getActionBarSize(this);
    }

    /**
     * Order matters here: the layout, preferences and toolbar are set up first, then the rows are
     * built, and only after that are the adapter and click listener attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        settingsPrefs = AppPreferences.getInstance(this);

        setupToolbar();

        settingsList = findViewById(R.id.settings_list);

        // When refactoring is off, this row and the other rows gated by the same check get a
        // description instead of a switch-style type. Their click branches return early too, so
        // tapping them changes nothing.
        if (AppSettings.isPlaylistRefactoringEnabled()) {
            items.add(new SettingsItem(getString(R.string.item_fullscreen_at_start), 2));
        } else {
            items.add(new SettingsItem(getString(R.string.item_fullscreen_at_start), getString( R.string.available_only_in_premium), 3));
        }

        // TV devices and other devices get different clock titles. The click handler accepts
        // either title and stores both under the same "ShowClock" key.
        if (AppUtils.isTvDevice(this)) {
            items.add(new SettingsItem(getString(R.string.settings_show_clock_always), 2));
        } else {
            items.add(new SettingsItem(getString(R.string.settings_show_clock_in_fullscreen), 2));
        }

        // The launch-on-boot row exists only on TV devices, so on phones its click branch can
        // never match.
        if (AppUtils.isTvDevice(this)) {
            if (AppSettings.isPlaylistRefactoringEnabled()) {
                items.add(new SettingsItem(getString(R.string.notification_launch_on_boot_title), getString(R.string.app_may_not_work_on_some_devices),
                        3));
            } else {
                items.add(new SettingsItem(getString(R.string.notification_launch_on_boot_title), getString(R.string.available_only_in_premium),
                        3));
            }
        }

        items.add(new SettingsItem(getString(R.string.settings_restart_player_on_change_mode_title), getString(R.string.settings_restart_player_on_change_mode_description), 3));
        items.add(new SettingsItem(getString(R.string.settings_hide_playlist_url), getString(R.string.settings_hide_playlist_url_description), 3));

        // The force-landscape row is left out on TV devices.
        if (!AppUtils.isTvDevice(this)) {
            items.add(new SettingsItem(getString(R.string.settings_app_force_landscape_in_fullscreen_title), getString(R.string.settings_app_force_landscape_in_fullscreen_description), 3));
        }

        if (AppSettings.isPlaylistRefactoringEnabled()) {
            items.add(new SettingsItem(getString(R.string.settings_app_start_from_last_channel), 2));
        } else {
            items.add(new SettingsItem(getString(R.string.settings_app_start_from_last_channel), getString(R.string.available_only_in_premium), 3));
        }

        // The title is formatted with the current favourites group name. The click handler
        // rebuilds the same formatted string to match it, so both calls must use the same
        // arguments.
        items.add(new SettingsItem(getString(R.string.settings_app_start_from_favourites, GroupTitles.getFavoritesTitle(this)),
                2));

        if (AppSettings.isPlaylistRefactoringEnabled()) {
            items.add(new SettingsItem(getString(R.string.settings_favourites_from_all_playlists), 2));
        } else {
            items.add(new SettingsItem(getString(R.string.settings_favourites_from_all_playlists), getString(R.string.available_only_in_premium), 3));
        }

        items.add(new SettingsItem(getString(R.string.settings_channel_filtering), getString(R.string.settings_channel_filtering_desc),
                1));

        items.add(new SettingsItem(getString(R.string.parental_control_title), getString(R.string.parental_control_as_playlist_editor),
                1));

        items.add(new SettingsItem(getString(R.string.settings_buffer_size_title), getString(R.string.settings_buffer_size_description),
                1));

        items.add(new SettingsItem(getString(R.string.settings_epg_time_shift), 0));
        items.add(new SettingsItem(getString(R.string.settings_video_rewind_step), 0));

        items.add(new SettingsItem(getString(R.string.settings_video_scaling_full_mode_by_default), 0));
        items.add(new SettingsItem(getString(R.string.settings_video_scaling_window_mode_by_default), 0));
        items.add(new SettingsItem(getString(R.string.settings_video_rendering_mode_by_default), 0));

        items.add(new SettingsItem(getString(R.string.settings_app_density), 0));
        items.add(new SettingsItem(getString(R.string.settings_app_scale_density), 0));

        // The adapter receives the same list instance, so the `notifyDataSetChanged()` calls below
        // redraw from `items` as built here.
        adapter = new SettingsListAdapter(this, items);
        settingsList.setAdapter(adapter);

        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows are matched by comparing the title to freshly resolved string resources
                // rather than by position. Renaming a string resource therefore still works, but
                // two rows with identical text would both fire their branches.
                String title = items.get(i).getTitle();
                listSwitch = view.findViewById(R.id.list_switch_item);

                // The checks below are separate `if`s rather than an else-chain. A `return` inside
                // any switch branch skips every check after it.
                if (title == null) {
                    return;
                }

                if (title.equals(getString(R.string.parental_control_title))) {
                    Intent intent = new Intent(MoreSettingsActivity.this, ParentalControlActivity.class);
                    startActivity(intent);
                }

                // The two toggles share the null-switch and refactoring guard but store to
                // different places: fullscreen goes to the "FullScreenAtStart" key, and
                // favourites-from-all goes to `AppSettings`.
                if (title.equals(getString(R.string.item_fullscreen_at_start)) || title.equals(getString(R.string.settings_favourites_from_all_playlists))) {
                    if (listSwitch == null || !AppSettings.isPlaylistRefactoringEnabled()) {
                        return;
                    }
                    // The switch is flipped first and then its new state is saved, so the stored
                    // value always matches what the user now sees.
                    listSwitch.setChecked(!listSwitch.isChecked());

                    if (title.equals(getString(R.string.item_fullscreen_at_start))) {
                        SharedPreferences.Editor editorOnlineTvHttp = getSharedPreferences("Settings", MODE_PRIVATE).edit();
                        editorOnlineTvHttp.putBoolean("FullScreenAtStart", listSwitch.isChecked());
                        editorOnlineTvHttp.apply();
                    } else {
                        AppSettings.setFavouritesFromAllPlaylists(listSwitch.isChecked());
                    }
                }

                if (title.equals(getString(R.string.settings_restart_player_on_change_mode_title))) {
                    if (listSwitch == null) {
                        return;
                    }
                    listSwitch.setChecked(!listSwitch.isChecked());
                    SharedPreferences.Editor editorOnlineTvHttp =
                            getSharedPreferences("Settings", MODE_PRIVATE).edit();
                    editorOnlineTvHttp.putBoolean("RebootVideoPlayer", listSwitch.isChecked());
                    editorOnlineTvHttp.apply();
                }

                if (title.equals(getString(R.string.settings_show_clock_in_fullscreen)) || title.equals(getString(R.string.settings_show_clock_always))) {
                    if (listSwitch == null) {
                        return;
                    }
                    listSwitch.setChecked(!listSwitch.isChecked());
                    SharedPreferences.Editor editorOnlineTvHttp =
                            getSharedPreferences("Settings", MODE_PRIVATE).edit();
                    editorOnlineTvHttp.putBoolean("ShowClock", listSwitch.isChecked());
                    editorOnlineTvHttp.apply();
                }

                if (title.equals(getString(R.string.settings_hide_playlist_url))) {
                    if (listSwitch == null) {
                        return;
                    }
                    // A dialog is needed only when all three hold: parental control is on, no
                    // password session is saved, and the URL is currently hidden. In other words,
                    // it guards un-hiding the URL. Hiding it, or any case with a saved session,
                    // toggles straight away in the else branch.
                    if (AppUtils.isParentalControlActive(MoreSettingsActivity.this) &&
                            !settingsPrefs.isParentalControlPasswordSessionSaved() && AppUtils.isPlaylistUrlHidden(MoreSettingsActivity.this)) {
                        FragmentManager fm = MoreSettingsActivity.this.getSupportFragmentManager();
                        ParentalControlDialog dialogFragment = new ParentalControlDialog(true);
                        dialogFragment.show(fm, "parentalControlFragment");

                        // The callback fires when the first fragment view in this manager is
                        // destroyed, normally the dialog just shown. It is registered
                        // non-recursively, so child fragments do not trigger it.
                        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                            @Override
                            public void onFragmentViewDestroyed(FragmentManager fragmentManager, Fragment f) {
                                super.onFragmentViewDestroyed(fragmentManager, f);
                                // The one-time permission flag is read as the sign that the dialog
                                // granted access. It is cleared after use, so one successful entry
                                // allows exactly one toggle.
                                if (settingsPrefs.isParentalControlOneTimePermissionEnabled()) {
                                    listSwitch.setChecked(!listSwitch.isChecked());
                                    SharedPreferences.Editor editorOnlineTvHttp = getSharedPreferences("Settings", MODE_PRIVATE).edit();
                                    editorOnlineTvHttp.putBoolean("HidePlaylistUrlOnMainScreen", listSwitch.isChecked());
                                    editorOnlineTvHttp.apply();

                                    settingsPrefs.setParentalControlOneTimePermissionEnabled(false);
                                }
                                // The callback unregisters itself after its first call, so it runs
                                // only once whether or not access was granted.
                                fm.unregisterFragmentLifecycleCallbacks(this);
                            }
                        }, false);
                    } else {
                        listSwitch.setChecked(!listSwitch.isChecked());
                        SharedPreferences.Editor editorOnlineTvHttp = getSharedPreferences("Settings", MODE_PRIVATE).edit();
                        editorOnlineTvHttp.putBoolean("HidePlaylistUrlOnMainScreen", listSwitch.isChecked());
                        editorOnlineTvHttp.apply();
                    }
                }

                // Each of the following rows opens the shared options screen. The "OptionsType"
                // extra selects which option set that screen shows, and each row passes its own
                // fixed value.
                if (title.equals(getString(R.string.settings_video_rewind_step))) {
                    Intent intent = new Intent(MoreSettingsActivity.this, OptionsActivity.class);
                    intent.putExtra("OptionsType", 12);
                    startActivity(intent);
                }

                if (title.equals(getString(R.string.settings_video_scaling_full_mode_by_default))) {
                    Intent intent = new Intent(MoreSettingsActivity.this, OptionsActivity.class);
                    intent.putExtra("OptionsType", 8);
                    startActivity(intent);
                }

                if (title.equals(getString(R.string.settings_video_scaling_window_mode_by_default))) {
                    Intent intent = new Intent(MoreSettingsActivity.this, OptionsActivity.class);
                    intent.putExtra("OptionsType", 9);
                    startActivity(intent);
                }

                if (title.equals(getString(R.string.settings_video_rendering_mode_by_default))) {
                    Intent intent = new Intent(MoreSettingsActivity.this, OptionsActivity.class);
                    intent.putExtra("OptionsType", 10);
                    startActivity(intent);
                }

                if (title.equals(getString(R.string.settings_channel_filtering))) {
                    Intent intent = new Intent(MoreSettingsActivity.this, OptionsActivity.class);
                    intent.putExtra("OptionsType", 7);
                    startActivity(intent);
                }

                if (title.equals(getString(R.string.settings_buffer_size_title))) {
                    Intent intent = new Intent(MoreSettingsActivity.this, OptionsActivity.class);
                    intent.putExtra("OptionsType", 2);
                    startActivity(intent);
                }

                if (title.equals(getString(R.string.settings_epg_time_shift))) {
                    Intent intent = new Intent(MoreSettingsActivity.this, OptionsActivity.class);
                    intent.putExtra("OptionsType", 13);
                    startActivity(intent);
                }

                if (title.equals(getString(R.string.settings_app_density))) {
                    Intent intent = new Intent(MoreSettingsActivity.this, OptionsActivity.class);
                    intent.putExtra("OptionsType", 0);
                    startActivity(intent);
                }

                if (title.equals(getString(R.string.settings_app_scale_density))) {
                    Intent intent = new Intent(MoreSettingsActivity.this, OptionsActivity.class);
                    intent.putExtra("OptionsType", 1);
                    startActivity(intent);
                }

                if (title.equals(getString(R.string.settings_app_force_landscape_in_fullscreen_title))) {
                    if (listSwitch == null) {
                        return;
                    }
                    // The force-landscape setting is saved through `AppPreferences` rather than
                    // the raw "Settings" file.
                    listSwitch.setChecked(!listSwitch.isChecked());
                    settingsPrefs.setForceLandscapeInFullscreen(listSwitch.isChecked());
                }

                if (title.equals(getString(R.string.settings_app_start_from_favourites, GroupTitles.getFavoritesTitle(MoreSettingsActivity.this)))) {
                    if (listSwitch == null) {
                        return;
                    }
                    // The two start-up modes exclude each other. Turning favourites on or off
                    // always clears start-from-last-channel, and both are marked completed.
                    listSwitch.setChecked(!listSwitch.isChecked());

                    ChannelState.setStartAppFromFavourites(listSwitch.isChecked());
                    ChannelState.setStartAppFromFavouritesCompleted(true);
                    ChannelState.setStartAppFromLastChannel(false);
                    ChannelState.setStartAppFromLastChannelCompleted(true);
                    // A full list refresh is needed because the other start-up row's switch may
                    // have changed state too. Example: with last channel on, tapping favourites
                    // sets favourites to true and last channel to false, and the refresh redraws
                    // both rows.
                    adapter.notifyDataSetChanged();
                }

                if (title.equals(getString(R.string.settings_app_start_from_last_channel))) {
                    if (listSwitch == null || !AppSettings.isPlaylistRefactoringEnabled()) {
                        return;
                    }
                    listSwitch.setChecked(!listSwitch.isChecked());

                    // This is the mirror of the favourites branch: the last-channel state is
                    // stored and favourites is always cleared, then the list is refreshed for the
                    // same reason.
                    ChannelState.setStartAppFromLastChannel(listSwitch.isChecked());
                    ChannelState.setStartAppFromLastChannelCompleted(true);
                    ChannelState.setStartAppFromFavourites(false);
                    ChannelState.setStartAppFromFavouritesCompleted(true);
                    adapter.notifyDataSetChanged();
                }

                if (title.equals(getString(R.string.settings_allow_insecure_connections_title))) {
                    if (listSwitch == null) {
                        return;
                    }
                    listSwitch.setChecked(!listSwitch.isChecked());
                    AppSettings.setTrustInvalidSSL(listSwitch.isChecked());
                    AppUtils.showToast(MoreSettingsActivity.this, getString(R.string.app_restart), Toast.LENGTH_LONG);
                }

                if (title.equals(getString(R.string.notification_launch_on_boot_title))) {
                    if (listSwitch == null || !AppSettings.isPlaylistRefactoringEnabled()) {
                        return;
                    }

                    // Turning off works without any permission check: the stored flag is cleared
                    // and the boot service is told to stop.
                    if (listSwitch.isChecked()) {
                        listSwitch.setChecked(false);
                        AppSettings.setLaunchOnSystemStartup(false);
                        AppUtils.stopForegroundService(MoreSettingsActivity.this, ForegroundService.ServiceActions.stopLaunchOnBootAction);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // On Android 10 and later, enabling requires the overlay permission.
                            // Without it, only the permission screen opens and the switch stays
                            // off; onActivityResult finishes the job when the same request code
                            // comes back.
                            if (!Settings.canDrawOverlays(MoreSettingsActivity.this)) {
                                AppUtils.requestOverlayPermission(MoreSettingsActivity.this, 1204);
                            } else {
                                listSwitch.setChecked(true);
                                AppSettings.setLaunchOnSystemStartup(true);
                                AppUtils.startForegroundService(MoreSettingsActivity.this, ForegroundService.ServiceActions.startLaunchOnBootAction);
                            }
                        } else {
                            // Below Android 10 there is no overlay check, so enabling happens at
                            // once. It does the same three steps as the granted case above.
                            listSwitch.setChecked(true);
                            AppSettings.setLaunchOnSystemStartup(true);
                            AppUtils.startForegroundService(MoreSettingsActivity.this, ForegroundService.ServiceActions.startLaunchOnBootAction);
                        }
                    }
                }
            }
        });
    }
}
