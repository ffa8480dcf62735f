/*
 * Lists the parental-control switches and handles taps on them. onCreate builds the SettingsItem
 * rows, and the click listener finds the tapped row by comparing its title with the same resource
 * strings, then flips the row's switch and writes the matching AppPreferences flag. Enabling
 * parental control, or turning hiding off without a saved PIN session, goes through
 * ParentalControlDialog. A one-shot fragment lifecycle callback then reads the result once a
 * fragment view is destroyed. Every tap does nothing unless
 * AppSettings.isPlaylistRefactoringEnabled() is true, and the three hide switches also need
 * parental control to be active.
 */
package com.fenvivan.ottplah.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.fenvivan.ottplah.BaseActivity;
import com.fenvivan.ottplah.GroupTitles;
import com.fenvivan.ottplah.ParentalControlDialog;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.binding.ParentalControlBinding;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ParentalControlActivity extends BaseActivity {
    /**
     * Rows in display order. The click handler reads titles from this list by position, so it must
     * stay in step with what the adapter shows.
     */
    private final List<SettingsItem> items = new ArrayList<>();

    private ParentalControlBinding binding;
    private SettingsListAdapter adapter;

    private AppPreferences settingsStore;

    /**
     * Routes each tap by row title rather than by position. The hide-all-channels title is
     * formatted with GroupTitles.getAllChannelsTitle, so the comparison rebuilds it exactly as
     * onCreate does.
     */
    private void setupItemClicks() {
        binding.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String title = items.get(position).getTitle();
                // The switch in the tapped row. If it is null the row has no such view, and every
                // branch then returns without acting.
                SwitchMaterial switchView = view.findViewById(R.id.list_switch_item);

                boolean isPremium = AppSettings.isPlaylistRefactoringEnabled();

                if (title == null)
                    return;

                if (title.equals(getString(R.string.settings_enable_parental_control))) {
                    if (switchView == null || !isPremium)
                        return;

                    final FragmentManager fm = ParentalControlActivity.this.getSupportFragmentManager();
                    final ParentalControlDialog parentalControlDialog = new ParentalControlDialog();
                    parentalControlDialog.show(fm, "parentalControlFragment");

                    // The callback fires when the next fragment view in this manager is destroyed.
                    // It then syncs the switch with AppUtils.isParentalControlActive, clears the
                    // cached groups, refreshes the list and unregisters itself so that it runs
                    // only once per dialog.
                    fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                        @Override
                        public void onFragmentViewDestroyed(FragmentManager fragmentManager, Fragment f) {
                            super.onFragmentViewDestroyed(fragmentManager, f);
                            switchView.setChecked(AppUtils.isParentalControlActive(view.getContext()));
                            AppSettings.clearGroupsInMemory();
                            adapter.notifyDataSetChanged();
                            fm.unregisterFragmentLifecycleCallbacks(this);
                        }
                    }, false);
                }

                if (title.equals(getString(R.string.settings_hide_blocked_groups))) {
                    if (switchView == null || !isPremium || !AppUtils.isParentalControlActive(view.getContext()))
                        return;

                    // Unhiding requires the PIN unless parental control is unlocked
                    if (!settingsStore.isParentalControlPasswordSessionSaved() && settingsStore.isHideBlockedGroups()) {
                        // This branch runs when hiding is on and no PIN session is saved, so
                        // turning hiding off opens the dialog built with true. The change is
                        // applied only if the dialog set the one-time permission flag. That flag
                        // is cleared straight after, so it allows just one change.
                        final FragmentManager fm = ParentalControlActivity.this.getSupportFragmentManager();
                        final ParentalControlDialog parentalControlDialog = new ParentalControlDialog(true);
                        parentalControlDialog.show(fm, "parentalControlFragment");

                        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                            @Override
                            public void onFragmentViewDestroyed(FragmentManager fragmentManager, Fragment f) {
                                super.onFragmentViewDestroyed(fragmentManager, f);

                                if (settingsStore.isParentalControlOneTimePermissionEnabled()) {
                                    switchView.setChecked(!switchView.isChecked());
                                    settingsStore.setHideBlockedGroups(switchView.isChecked());
                                    settingsStore.setParentalControlOneTimePermissionEnabled(false);
                                    AppSettings.clearGroupsInMemory();
                                }

                                fm.unregisterFragmentLifecycleCallbacks(this);
                            }
                        }, false);
                    } else {
                        // Turning hiding on, or any change while a PIN session is saved, flips the
                        // switch directly. The stored flag is read back from the switch, so the
                        // two always agree.
                        switchView.setChecked(!switchView.isChecked());
                        settingsStore.setHideBlockedGroups(switchView.isChecked());
                        AppSettings.clearGroupsInMemory();
                    }
                }

                if (title.equals(getString(R.string.settings_hide_blocked_channels))) {
                    if (switchView == null || !isPremium || !AppUtils.isParentalControlActive(view.getContext()))
                        return;

                    // Unhiding requires the PIN unless parental control is unlocked
                    if (!settingsStore.isParentalControlPasswordSessionSaved() && settingsStore.isHideBlockedChannels()) {
                        // Uses the same PIN flow as blocked groups, applied to the
                        // hide-blocked-channels flag; the group cache is cleared here as well.
                        final FragmentManager fm = ParentalControlActivity.this.getSupportFragmentManager();
                        final ParentalControlDialog parentalControlDialog = new ParentalControlDialog(true);
                        parentalControlDialog.show(fm, "parentalControlFragment");

                        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                            @Override
                            public void onFragmentViewDestroyed(FragmentManager fragmentManager, Fragment f) {
                                super.onFragmentViewDestroyed(fragmentManager, f);

                                if (settingsStore.isParentalControlOneTimePermissionEnabled()) {
                                    switchView.setChecked(!switchView.isChecked());
                                    settingsStore.setHideBlockedChannels(switchView.isChecked());
                                    settingsStore.setParentalControlOneTimePermissionEnabled(false);
                                    AppSettings.clearGroupsInMemory();
                                }

                                fm.unregisterFragmentLifecycleCallbacks(this);
                            }
                        }, false);
                    } else {
                        switchView.setChecked(!switchView.isChecked());
                        settingsStore.setHideBlockedChannels(switchView.isChecked());
                        AppSettings.clearGroupsInMemory();
                    }
                }

                if (title.equals(getString(R.string.settings_hide_all_channels_count_title,
                        GroupTitles.getAllChannelsTitle(ParentalControlActivity.this)))) {
                    if (switchView == null || !isPremium || !AppUtils.isParentalControlActive(view.getContext()))
                        return;

                    // This switch needs no PIN in either direction and does not clear the cached
                    // groups.
                    switchView.setChecked(!switchView.isChecked());
                    settingsStore.setHideAllChannelsCount(switchView.isChecked());
                }
            }
        });
    }

    private void setupToolbar() {
        binding.toolbar.setTitle(R.string.parental_control_title);

        binding.toolbar.setNavigationIcon(R.drawable.ic_24_arrow_back);
        binding.toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a configuration change the toolbar height is reset to the current action bar size.
        // The list's top margin is set to the same value so that the list starts just below the
        // toolbar.
        int height = ((ConstraintLayout.LayoutParams) binding.toolbar
                .getLayoutParams()).height = AppUtils.getActionBarSize(this);
        binding.toolbar.setMinimumHeight(height);

        ((ConstraintLayout.LayoutParams)binding.list.getLayoutParams()).topMargin =
                AppUtils.getActionBarSize(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ParentalControlBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // settingsStore must be set before any tap reaches the click handler, which reads it.
        settingsStore = AppPreferences.getInstance(this);

        setupToolbar();
        setupItemClicks();

        // The enable row gets the premium-only subtitle and type 3 when
        // isPlaylistRefactoringEnabled() is false, and an empty subtitle with type 2 otherwise.
        if (!AppSettings.isPlaylistRefactoringEnabled())
            items.add(new SettingsItem(getString(R.string.settings_enable_parental_control),
                    getString(R.string.available_only_in_premium), 3));
        else
            items.add(new SettingsItem(getString(R.string.settings_enable_parental_control),
                    "", 2));

        items.add(new SettingsItem(getString(R.string.settings_hide_blocked_groups),
                "", 2));
        items.add(new SettingsItem(getString(R.string.settings_hide_blocked_channels),
                "", 2));

        // This title is built with the same format and argument that the click handler compares
        // against.
        items.add(new SettingsItem(getString(R.string.settings_hide_all_channels_count_title,
                GroupTitles.getAllChannelsTitle(this)),
                getString(R.string.settings_hide_all_channels_count_description),
                3));

        adapter = new SettingsListAdapter(this, items);
        binding.list.setAdapter(adapter);
    }
}
