/*
 * Builds the rows of a settings ListView from SettingsItem objects. Each item's type chooses one
 * of six layouts, so the ListView recycles views only between rows of the same type. getView
 * inflates a view when none is supplied, then hands it to the bind method for that type. Bind
 * methods recognise special rows by comparing the title with localized string resources, so the
 * title text decides a row's look and state. Switch rows read their checked state from
 * AppPreferences, AppSettings, AppUtils and ChannelState, and may be disabled and dimmed. The
 * adapter attaches no listeners.
 */
package com.fenvivan.ottplah.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.fenvivan.ottplah.GroupTitles;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.DensityScaler;
import com.fenvivan.ottplah.utils.EpgUpdateFlags;

import java.util.List;

public class SettingsListAdapter extends ArrayAdapter<SettingsItem> {
    private final Context context;
    private final List<SettingsItem> items;
    private final AppPreferences prefs;
    private final Resources resources;

    SettingsListAdapter(Context context, List<SettingsItem> items) {
        super(context, 0, items);
        this.items = items;
        this.context = context;
        prefs = AppPreferences.getInstance(context);
        resources = context.getResources();
    }

    private void bindNameItem(View view, SettingsItem item) {
        TextView text = view.findViewById(R.id.list_name);
        text.setText(item.getTitle());

        // While an EPG update runs, the delete-EPG row is dimmed. The else branch restores full
        // opacity because a recycled view may still carry the dimmed alpha from another row.
        if (text.getText().equals(resources.getString(R.string.item_delete_epg_database))
                && EpgUpdateFlags.isEpgUpdating()) {
            text.setAlpha(0.5f);
        } else {
            text.setAlpha(1f);
        }
    }

    private void bindUpdateItem(View view, SettingsItem item) {
        TextView titleView = view.findViewById(R.id.list_title);
        TextView descriptionView = view.findViewById(R.id.list_description);
        titleView.setText(item.getTitle());
        descriptionView.setText(item.getDescription());

        // The update-EPG row follows the same dimming rule while an update is running, with the
        // same reset for recycled views.
        if (titleView.getText().equals(resources.getString(R.string.item_update_epg_database))
                && EpgUpdateFlags.isEpgUpdating()) {
            titleView.setAlpha(0.5f);
        } else {
            titleView.setAlpha(1f);
        }
    }

    /**
     * twoRows is true for the two-row switch layout, the only one with a description view;
     * textDescView stays null otherwise and is touched only behind this flag.
     */
    private void bindSwitchItem(View view, SettingsItem item, boolean twoRows) {
        TextView textView = view.findViewById(R.id.list_text_title);
        textView.setText(item.getTitle());

        TextView textDescView = null;
        if (twoRows) {
            textDescView = view.findViewById(R.id.list_text_description);
            textDescView.setText(item.getDescription());
        }

        SwitchMaterial switchMaterial = view.findViewById(R.id.list_switch_item);
        // Enabled state, alpha and description colour are reset before any branch. A recycled view
        // may still show the disabled, dimmed look of a row bound earlier, and the branches below
        // only ever turn that look on.
        switchMaterial.setEnabled(true);

        textView.setAlpha(1f);

        if (twoRows) {
            textDescView.setTextColor(ContextCompat.getColor(context, R.color.colorWhite80NoAlpha));
            textDescView.setAlpha(1f);
        }

        // Rows in this first chain are always left enabled and read their state straight from a
        // helper or preference. Both clock titles show the same shouldShowClock value.
        if (item.getTitle().equals(resources.getString(R.string.settings_restart_player_on_change_mode_title))) {
            switchMaterial.setChecked(AppUtils.shouldRebootVideoPlayer(context));
        } else if (item.getTitle().equals(resources.getString(R.string.settings_show_clock_in_fullscreen)) ||
                item.getTitle().equals(resources.getString(R.string.settings_show_clock_always))) {
            switchMaterial.setChecked(AppUtils.shouldShowClock(context));
        } else if (item.getTitle().equals(resources.getString(R.string.settings_hide_playlist_url))) {
            switchMaterial.setChecked(AppUtils.isPlaylistUrlHidden(context));
        } else if (item.getTitle().equals(resources.getString(R.string.settings_app_force_landscape_in_fullscreen_title))) {
            switchMaterial.setChecked(prefs.isForceLandscapeInFullscreen());
        } else if (item.getTitle().equals(resources.getString(R.string.settings_app_start_from_favourites, GroupTitles.getFavoritesTitle(context)))) {
            switchMaterial.setChecked(ChannelState.isStartAppFromFavourites());
        } else if (item.getTitle().equals(resources.getString(R.string.settings_allow_insecure_connections_title))) {
            switchMaterial.setChecked(AppSettings.isTrustInvalidSSL());
        } else if (item.getTitle().equals(resources.getString(R.string.settings_enable_parental_control)) ||
                item.getTitle().equals(resources.getString(R.string.item_fullscreen_at_start)) ||
                item.getTitle().equals(resources.getString(R.string.settings_app_start_from_last_channel)) ||
                item.getTitle().equals(resources.getString(R.string.settings_favourites_from_all_playlists)) ||
                item.getTitle().equals(resources.getString(R.string.settings_hide_blocked_groups)) ||
                item.getTitle().equals(resources.getString(R.string.settings_hide_blocked_channels)) ||
                item.getTitle().equals(resources.getString(R.string.settings_hide_all_channels_count_title, GroupTitles.getAllChannelsTitle(context))) ||
                item.getTitle().equals(resources.getString(R.string.notification_launch_on_boot_title))) {

            // Every row in this group is forced off, disabled and dimmed unless playlist
            // refactoring is enabled. Returning here skips all the reads below, including the
            // parental-control and overlay checks.
            if (!AppSettings.isPlaylistRefactoringEnabled()) {
                switchMaterial.setChecked(false);
                switchMaterial.setEnabled(false);
                textView.setAlpha(0.5f);
                if (twoRows) {
                    textDescView.setTextColor(Color.WHITE);
                    textDescView.setAlpha(0.5f);
                }
                return;
            }

            if (item.getTitle().equals(resources.getString(R.string.settings_enable_parental_control))) {
                switchMaterial.setChecked(AppUtils.isParentalControlActive(context));
            }

            if (item.getTitle().equals(resources.getString(R.string.item_fullscreen_at_start))) {
                switchMaterial.setChecked(AppUtils.isFullScreenAtStart(context));
            }

            if (item.getTitle().equals(resources.getString(R.string.settings_app_start_from_last_channel))) {
                switchMaterial.setChecked(ChannelState.isStartAppFromLastChannel());
            }

            if (item.getTitle().equals(resources.getString(R.string.settings_favourites_from_all_playlists))) {
                switchMaterial.setChecked(AppSettings.isFavouritesFromAllPlaylists());
            }

            if (item.getTitle().equals(resources.getString(R.string.notification_launch_on_boot_title))) {

                // From Android 10 (Build.VERSION_CODES.Q), without the draw-over-other-apps
                // permission the switch is shown off whatever the stored launch setting says.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(context)) {
                    switchMaterial.setChecked(false);
                } else {
                    switchMaterial.setChecked(AppSettings.isLaunchOnSystemStartup());
                }
            }

            // The three hide options apply only while parental control is active; otherwise they
            // get the same forced-off, disabled look as above. Example: with refactoring enabled
            // and parental control off, the hide-blocked-channels row ends here unchecked and
            // greyed.
            if (!AppUtils.isParentalControlActive(context)) {
                if (item.getTitle().equals(resources.getString(R.string.settings_hide_blocked_groups)) ||
                        item.getTitle().equals(resources.getString(R.string.settings_hide_blocked_channels)) ||
                        item.getTitle().equals(resources.getString(R.string.settings_hide_all_channels_count_title, GroupTitles.getAllChannelsTitle(context)))) {

                    switchMaterial.setChecked(false);
                    switchMaterial.setEnabled(false);
                    textView.setAlpha(0.5f);
                    if (twoRows) {
                        textDescView.setTextColor(Color.WHITE);
                        textDescView.setAlpha(0.5f);
                    }
                    return;
                }
            }

            // Reached only with refactoring enabled and parental control active, so the stored
            // hide preferences are shown as they are.
            if (item.getTitle().equals(resources.getString(R.string.settings_hide_blocked_groups))) {
                switchMaterial.setChecked(prefs.isHideBlockedGroups());
            }

            if (item.getTitle().equals(resources.getString(R.string.settings_hide_blocked_channels))) {
                switchMaterial.setChecked(prefs.isHideBlockedChannels());
            }

            if (item.getTitle().equals(resources.getString(R.string.settings_hide_all_channels_count_title, GroupTitles.getAllChannelsTitle(context)))) {
                switchMaterial.setChecked(prefs.isHideAllChannelsCount());
            }
        }
    }

    private void bindGroupItem(View view, SettingsItem item) {
        TextView text = view.findViewById(R.id.list_name);
        ImageView image = view.findViewById(R.id.list_image);
        ProgressBar progressBar = view.findViewById(R.id.list_progress);
        text.setText(item.getTitle());
        // The progress bar is hidden on every bind of this layout, so a recycled view does not
        // keep it visible.
        progressBar.setVisibility(View.GONE);
        // These four rows drop the image. The purchase row uses the accent colour and every other
        // path sets white, so a recycled view cannot keep the accent from a purchase row.
        if (text.getText().equals(resources.getString(R.string.strannik)) ||
                text.getText().equals(resources.getString(R.string.item_our_website)) ||
                text.getText().equals(resources.getString(R.string.item_support_us)) ||
                text.getText().equals(resources.getString(R.string.item_purchase_app))) {
            image.setVisibility(View.GONE);
            if (text.getText().equals(resources.getString(R.string.item_purchase_app))) {
                int colorAccent = resources.getColor(R.color.colorAccent);
                text.setTextColor(colorAccent);
            } else {
                text.setTextColor(Color.WHITE);
            }
        } else {
            text.setTextColor(Color.WHITE);
            image.setVisibility(View.VISIBLE);
        }
    }

    private void bindTitleItem(View view, SettingsItem item) {
        TextView text = view.findViewById(R.id.list_title);
        TextView description = view.findViewById(R.id.list_description);
        text.setText(item.getTitle());
        description.setText(item.getDescription());
    }

    @Override
    public SettingsItem getItem(int position) {
        // Reads the same list that was passed to the ArrayAdapter constructor.
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The value must be 0 to 5 to fit getViewTypeCount. The ListView relies on it to pass back
        // only a convertView inflated for the same type.
        return items.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        return 6;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Runs on every call, before any inflation or binding, so both happen after
        // DensityScaler.applyDensity has run on this context.
        DensityScaler.applyDensity(context);

        SettingsItem item = getItem(position);
        int type = getItemViewType(position);
        LayoutInflater inflater;

        if (convertView == null) {
            // Types map to layouts as follows: 0 is group one-row, 1 is group two-row, 2 is switch
            // one-row, 3 is switch two-row, 4 is light one-row and 5 is light two-row.
            switch (type) {
                case 4:
                    inflater = LayoutInflater.from(context);
                    convertView = inflater.inflate(R.layout.content_light_list_item_one_row, parent, false);
                    break;
                case 1:
                    inflater = LayoutInflater.from(context);
                    convertView = inflater.inflate(R.layout.content_group_list_item_two_rows, parent, false);
                    break;
                case 0:
                    inflater = LayoutInflater.from(context);
                    convertView = inflater.inflate(R.layout.content_group_list_item_one_row, parent, false);
                    break;
                case 2:
                    inflater = LayoutInflater.from(context);
                    convertView = inflater.inflate(R.layout.content_list_switch_item_one_row, parent, false);
                    break;
                case 3:
                    inflater = LayoutInflater.from(context);
                    convertView = inflater.inflate(R.layout.content_list_switch_item_two_rows, parent, false);
                    break;
                case 5:
                    inflater = LayoutInflater.from(context);
                    convertView = inflater.inflate(R.layout.content_light_list_item_two_rows, parent, false);
                    break;
            }
        }

        // A new view for a type outside 0 to 5 is never inflated and stays null, which leads to
        // the exception below. A null entry in the list ends the same way.
        if (convertView != null && item != null) {
            switch (type) {

                case 4:
                    bindNameItem(convertView, item);
                    break;
                case 1:
                    bindTitleItem(convertView, item);
                    break;
                case 0:
                    bindGroupItem(convertView, item);
                    break;
                case 2:
                    // Type 2 binds without the description view and type 3 with it. Both share one
                    // method because the switch logic is the same.
                    bindSwitchItem(convertView, item, false);
                    break;
                case 3:
                    bindSwitchItem(convertView, item, true);
                    break;
                case 5:
                    bindUpdateItem(convertView, item);
                    break;
            }

            return convertView;
        } else {
            throw new IllegalStateException("Item type not provided!");
        }
    }
}
