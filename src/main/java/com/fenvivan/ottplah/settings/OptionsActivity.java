/*
 * Shows a single-choice list for one of several settings, chosen by the integer "OptionsType"
 * intent extra. onCreate reads the type, titles the toolbar for it, attaches an OptionsAdapter
 * that gets the same type, and then calls loadItems. loadItems builds the rows for that type,
 * hands them to the adapter together with the value from currentValue, and scrolls to the selected
 * row. optionsType is the key that loadItems, currentValue and setupToolbar all branch on, so a
 * new setting needs a matching branch in each of them.
 */
package com.fenvivan.ottplah.settings;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.fenvivan.ottplah.BaseActivity;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.binding.OptionsBinding;
import com.fenvivan.ottplah.epg.EpgSourceActivity;
import com.fenvivan.ottplah.playlists.SrcPlaylistActivity;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.decoration.SkipLastDivider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptionsActivity extends BaseActivity {
    /**
     * Which setting this screen edits, read from the "OptionsType" extra and 0 when the extra is
     * absent. Values 0 to 13 have list branches; any other value gives an empty list, no toolbar
     * title and a current value of 0.
     */
    private int optionsType;

    private OptionsBinding binding;
    private OptionsAdapter adapter;

    // Keys match the ids of the app language options
    public static final Map<Integer, String> LANGUAGE_CODES = Collections.unmodifiableMap(new HashMap<Integer, String>() {
        {
            put(0, "system");
            put(1, "en");
            put(2, "es");
            put(3, "fr");
            put(4, "pl");
            put(5, "pt");
            put(6, "ru");
            put(7, "uk");
            put(8, "be");
            put(9, "de");
            put(10, "tr");
            put(11, "sr");
            put(12, "hi");
            put(13, "lt");
            put(14, "zh");
            put(15, "in");
            put(16, "bn");
            put(17, "ar");
            put(18, "ja");
            put(19, "nl");
            put(20, "it");
            put(21, "ko");
            put(22, "iw");
            put(23, "lv");
        }
    });

    /**
     * Builds the rows for optionsType. Each OptionItem gets an id, which is the value matched
     * against currentValue, plus a label and a type number; the rows gated by
     * isPlaylistRefactoringEnabled also get a subtitle. Rows show in the order they are added, so
     * a row's id does not depend on its display position.
     */
    private void loadItems() {
        List<OptionItem> items = new ArrayList<>();

        // Types 0 and 1 share one list and differ only in which preference currentValue reads.
        // Tiny is listed first but has id 6, so a stored 6 still selects the top row while ids 0
        // to 5 keep their meaning.
        if (optionsType == 0 || optionsType == 1) {
            // App density or scale density
            items.add(new OptionItem(6,
                    getString(R.string.settings_app_density_tiny), 0));
            items.add(new OptionItem(0,
                    getString(R.string.settings_app_density_small), 0));
            items.add(new OptionItem(1,
                    getString(R.string.settings_app_density_normal), 0));
            items.add(new OptionItem(2,
                    getString(R.string.settings_app_density_medium), 0));
            items.add(new OptionItem(3,
                    getString(R.string.settings_app_density_large), 0));
            items.add(new OptionItem(4,
                    getString(R.string.settings_app_density_extra_large), 0));
            items.add(new OptionItem(5,
                    getString(R.string.settings_app_density_huge), 0));
        } else if (optionsType == 2) {
            // Buffer size, larger sizes need premium
            items.add(new OptionItem(0,
                    getString(R.string.settings_app_density_normal), 0));

            // When AppSettings.isPlaylistRefactoringEnabled() is true, all four sizes are plain
            // type 0 rows. Otherwise sizes 1 to 3 get the premium-only subtitle and type 1, and
            // only Normal (id 0) stays type 0.
            if (AppSettings.isPlaylistRefactoringEnabled()) {
                items.add(new OptionItem(1,
                        getString(R.string.settings_app_density_medium), 0));
                items.add(new OptionItem(2,
                        getString(R.string.settings_app_density_large), 0));
                items.add(new OptionItem(3,
                        getString(R.string.settings_app_density_extra_large), 0));
            } else {
                items.add(new OptionItem(1,
                        getString(R.string.settings_app_density_medium),
                        getString(R.string.available_only_in_premium),
                        1));
                items.add(new OptionItem(2,
                        getString(R.string.settings_app_density_large),
                        getString(R.string.available_only_in_premium),
                        1));
                items.add(new OptionItem(3,
                        getString(R.string.settings_app_density_extra_large),
                        getString(R.string.available_only_in_premium),
                        1));
            }
        } else if (optionsType == 11) {
            // App language
            items.add(new OptionItem(0,
                    getString(R.string.app_auto), 0));
            // The Auto row (id 0) comes first, and the other rows follow display order rather than
            // id order. Each id must therefore match its key in LANGUAGE_CODES; for example,
            // German is id 9, which maps to "de".
            items.add(new OptionItem(9,
                    getString(R.string.item_app_language_german), 0));
            items.add(new OptionItem(1,
                    getString(R.string.item_app_language_english), 0));
            items.add(new OptionItem(2,
                    getString(R.string.item_app_language_spanish), 0));
            items.add(new OptionItem(3,
                    getString(R.string.item_app_language_french), 0));
            items.add(new OptionItem(15,
                    getString(R.string.item_app_language_indonesian), 0));
            items.add(new OptionItem(20,
                    getString(R.string.item_app_language_italian), 0));
            items.add(new OptionItem(23,
                    getString(R.string.item_app_language_latvian), 0));
            items.add(new OptionItem(13,
                    getString(R.string.item_app_language_lithuanian), 0));
            items.add(new OptionItem(19,
                    getString(R.string.item_app_language_dutch), 0));
            items.add(new OptionItem(4,
                    getString(R.string.item_app_language_polish), 0));
            items.add(new OptionItem(5,
                    getString(R.string.item_app_language_portuguese), 0));
            items.add(new OptionItem(11,
                    getString(R.string.item_app_language_serbian), 0));
            items.add(new OptionItem(10,
                    getString(R.string.item_app_language_turkish), 0));
            items.add(new OptionItem(8,
                    getString(R.string.item_app_language_belarusian), 0));
            items.add(new OptionItem(6,
                    getString(R.string.item_app_language_russian), 0));
            items.add(new OptionItem(7,
                    getString(R.string.item_app_language_ukrainian), 0));
            items.add(new OptionItem(22,
                    getString(R.string.item_app_language_hebrew), 0));
            items.add(new OptionItem(17,
                    getString(R.string.item_app_language_arabic), 0));
            items.add(new OptionItem(12,
                    getString(R.string.item_app_language_hindi), 0));
            items.add(new OptionItem(16,
                    getString(R.string.item_app_language_bengali), 0));
            items.add(new OptionItem(21,
                    getString(R.string.item_app_language_korean), 0));
            items.add(new OptionItem(18,
                    getString(R.string.item_app_language_japanese), 0));
            items.add(new OptionItem(14,
                    getString(R.string.item_app_language_simplified_chinese), 0));
        } else if (optionsType == 3) {
            // Playlist archive type
            items.add(new OptionItem(0, getString(R.string.app_auto), 0));
            items.add(new OptionItem(1, getString(R.string.playlist_archive_type_xc), 0));
            items.add(new OptionItem(2, getString(R.string.playlist_archive_type_flussonic), 0));
            items.add(new OptionItem(3, getString(R.string.playlist_archive_type_append), 0));
            items.add(new OptionItem(4, getString(R.string.playlist_archive_type_default), 0));
        } else if (optionsType == 4) {
            // Playlist archive days
            items.add(new OptionItem(0, getString(R.string.app_auto), 0));
            String dayText;
            // Day rows use ids 1 to 14, equal to the day count. Each label is the number plus the
            // suffix at the same index of R.array.suffix_days, so that array needs at least 15
            // entries; for i = 3 the label is "3 " followed by suffix_days[3]. Index 0 is never
            // read here because the Auto row uses its own string.
            for (int i = 1; i <= 14; i++) {
                dayText = String.valueOf(i).concat(" ").concat(
                        getResources().getStringArray(R.array.suffix_days)[i]);
                items.add(new OptionItem(i, dayText, 0));
            }
        } else if (optionsType == 5) {
            // EPG source update frequency
            items.add(new OptionItem(0, getResources().getStringArray(R.array.suffix_epg_update_frequency)[0], 0));
            // Ids 0 to 9 each take the label at the same index of
            // R.array.suffix_epg_update_frequency, so the array needs at least ten entries. The
            // array is fetched again for every row.
            items.add(new OptionItem(1, getResources().getStringArray(R.array.suffix_epg_update_frequency)[1], 0));
            items.add(new OptionItem(2, getResources().getStringArray(R.array.suffix_epg_update_frequency)[2], 0));
            items.add(new OptionItem(3, getResources().getStringArray(R.array.suffix_epg_update_frequency)[3], 0));
            items.add(new OptionItem(4, getResources().getStringArray(R.array.suffix_epg_update_frequency)[4], 0));
            items.add(new OptionItem(5, getResources().getStringArray(R.array.suffix_epg_update_frequency)[5], 0));
            items.add(new OptionItem(6, getResources().getStringArray(R.array.suffix_epg_update_frequency)[6], 0));
            items.add(new OptionItem(7, getResources().getStringArray(R.array.suffix_epg_update_frequency)[7], 0));
            items.add(new OptionItem(8, getResources().getStringArray(R.array.suffix_epg_update_frequency)[8], 0));
            items.add(new OptionItem(9, getResources().getStringArray(R.array.suffix_epg_update_frequency)[9], 0));
        } else if (optionsType == 13) {
            // EPG time shift in hours
            String hourText;
            // Shift rows run from -12 to 12 hours, 25 in all, with the signed hour count as the
            // id, so currentValue can return the stored shift as it is. The suffix index is
            // Math.abs(i), so suffix_hours needs 13 entries; for i = -5 the label is "-5 " plus
            // suffix_hours[5].
            for (int i = -12; i <= 12; i++) {
                hourText = String.valueOf(i).concat(" ").concat(
                        getResources().getStringArray(R.array.suffix_hours)[Math.abs(i)]);
                items.add(new OptionItem(i, hourText, 0));
            }
        } else if (optionsType == 6) {
            // Playlist source update frequency
            items.add(new OptionItem(0, getResources().getStringArray(R.array.suffix_playlist_update_frequency)[0], 0));
            // Six rows with ids 0 to 5, each labelled from the same index of
            // R.array.suffix_playlist_update_frequency, so that array needs at least six entries.
            items.add(new OptionItem(1, getResources().getStringArray(R.array.suffix_playlist_update_frequency)[1], 0));
            items.add(new OptionItem(2, getResources().getStringArray(R.array.suffix_playlist_update_frequency)[2], 0));
            items.add(new OptionItem(3, getResources().getStringArray(R.array.suffix_playlist_update_frequency)[3], 0));
            items.add(new OptionItem(4, getResources().getStringArray(R.array.suffix_playlist_update_frequency)[4], 0));
            items.add(new OptionItem(5, getResources().getStringArray(R.array.suffix_playlist_update_frequency)[5], 0));
        } else if (optionsType == 7) {
            // Channel filtering
            items.add(new OptionItem(0,
                    getString(R.string.filtering_by_name), 0));
            // The name-and-group row has id 3 but shows second, ahead of the URL options with ids
            // 1 and 2.
            items.add(new OptionItem(3,
                    getString(R.string.filtering_by_name_group), 0));
            items.add(new OptionItem(1,
                    getString(R.string.filtering_by_url), 0));
            items.add(new OptionItem(2,
                    getString(R.string.filtering_by_name_url), 0));
        } else if (optionsType == 8 ||
                optionsType == 9) {
            // Video scaling in full or window mode
            items.add(new OptionItem(0, getString(R.string.resize_mode_fit), 0));
            // Types 8 and 9 share these rows, and the ids are not in display order. Fill is id 3
            // and shows second, while Fixed width is id 1 and shows last.
            items.add(new OptionItem(3, getString(R.string.resize_mode_fill), 0));
            items.add(new OptionItem(4, getString(R.string.resize_mode_zoom), 0));
            items.add(new OptionItem(2, getString(R.string.resize_mode_fixed_height), 0));
            items.add(new OptionItem(1, getString(R.string.resize_mode_fixed_width), 0));
        } else if (optionsType == 10) {
            // Video rendering mode
            items.add(new OptionItem(0, getString(R.string.renderer_mode_hardware), 0));
            items.add(new OptionItem(1, getString(R.string.renderer_mode_prefer_hardware), 0));
            items.add(new OptionItem(2, getString(R.string.renderer_mode_prefer_software), 0));
        } else if (optionsType == 12) {
            // Video rewind step, shorter steps need premium
            if (AppSettings.isPlaylistRefactoringEnabled()) {
                // Row ids are the step in seconds: 10, 20, 30, 45 and 60. When
                // isPlaylistRefactoringEnabled() returns false, the four shorter steps get the
                // premium-only subtitle and type 1. The 60-second row is added after the branch,
                // so it is type 0 in both cases.
                items.add(new OptionItem(10, getString(R.string.settings_video_rewind_step_10_sec), 0));
                items.add(new OptionItem(20, getString(R.string.settings_video_rewind_step_20_sec), 0));
                items.add(new OptionItem(30, getString(R.string.settings_video_rewind_step_30_sec), 0));
                items.add(new OptionItem(45, getString(R.string.settings_video_rewind_step_45_sec), 0));
            } else {
                items.add(new OptionItem(10, getString(R.string.settings_video_rewind_step_10_sec),
                        getString(R.string.available_only_in_premium), 1));
                items.add(new OptionItem(20, getString(R.string.settings_video_rewind_step_20_sec),
                        getString(R.string.available_only_in_premium), 1));
                items.add(new OptionItem(30, getString(R.string.settings_video_rewind_step_30_sec),
                        getString(R.string.available_only_in_premium), 1));
                items.add(new OptionItem(45, getString(R.string.settings_video_rewind_step_45_sec),
                        getString(R.string.available_only_in_premium), 1));
            }
            items.add(new OptionItem(60, getString(R.string.settings_video_rewind_step_60_sec), 0));
        }

        // The adapter must already exist, so loadItems may run only after onCreate has created it.
        // The selected row is the one whose id equals currentValue(), and the list scrolls to the
        // index the adapter reports for that row.
        adapter.setItems(items, currentValue());

        // Scroll to the selected item position
        binding.optionsList.scrollToPosition(adapter.findSelectedIndex());
    }

    /**
     * Returns the stored value for optionsType, in the same id space as the rows from loadItems.
     * Types 0 to 2 read AppPreferences. Types 3, 4 and 6 read static fields of SrcPlaylistActivity
     * and type 5 a static field of EpgSourceActivity, so these reflect what those screens hold in
     * memory. The remaining listed types read AppSettings, and any other type returns 0.
     */
    private int currentValue() {
        if (optionsType == 0) {
            return AppPreferences.getInstance(this).getDensityTextType();
        } else if (optionsType == 1) {
            return AppPreferences.getInstance(this).getDensityScaleType();
        } else if (optionsType == 2) {
            return AppPreferences.getInstance(this).getBufferSize();
        } else if (optionsType == 3) {
            return SrcPlaylistActivity.archiveTypeIndex;
        } else if (optionsType == 4) {
            return SrcPlaylistActivity.archiveDays;
        } else if (optionsType == 5) {
            return EpgSourceActivity.updateFrequency;
        } else if (optionsType == 13) {
            return AppSettings.getEpgTimeShift();
        } else if (optionsType == 6) {
            return SrcPlaylistActivity.updateFrequencyIndex;
        } else if (optionsType == 7) {
            return AppSettings.getChannelOptionsFilteringType();
        } else if (optionsType == 8) {
            // Types 8 and 9 use the same rows but read separate stored defaults for full-screen
            // and window mode.
            return AppSettings.getVideoScalingFullModeByDefault();
        } else if (optionsType == 9) {
            return AppSettings.getVideoScalingWindowModeByDefault();
        } else if (optionsType == 10) {
            return AppSettings.getVideoRenderingModeByDefault();
        } else if (optionsType == 11) {
            return AppSettings.getAppLanguage();
        } else if (optionsType == 12) {
            return AppSettings.getVideoRewindStep();
        } else {
            return 0;
        }
    }

    /**
     * Sets the toolbar title for optionsType; types 5 and 6 share one title. An unmatched type
     * leaves the title unset but still gets the back arrow and its handler.
     */
    private void setupToolbar() {
        if (optionsType == 0) {
            binding.toolbar.setTitle(getString(R.string.settings_app_density));
        } else if (optionsType == 1) {
            binding.toolbar.setTitle(getString(R.string.settings_app_scale_density));
        } else if (optionsType == 2) {
            binding.toolbar.setTitle(getString(R.string.settings_buffer_size_title));
        } else if (optionsType == 3) {
            binding.toolbar.setTitle(getString(R.string.playlist_archive_type));
        } else if (optionsType == 4) {
            binding.toolbar.setTitle(getString(R.string.playlist_archive_days));
        } else if (optionsType == 5 ||
                optionsType == 6) {
            binding.toolbar.setTitle(getString(R.string.settings_app_update_frequency));
        } else if (optionsType == 13) {
            binding.toolbar.setTitle(getString(R.string.settings_epg_time_shift));
        } else if (optionsType == 7) {
            binding.toolbar.setTitle(getString(R.string.settings_channel_filtering));
        } else if (optionsType == 8) {
            binding.toolbar.setTitle(getString(R.string.settings_video_scaling_full_mode_by_default));
        } else if (optionsType == 9) {
            binding.toolbar.setTitle(getString(R.string.settings_video_scaling_window_mode_by_default));
        } else if (optionsType == 10) {
            binding.toolbar.setTitle(getString(R.string.settings_video_rendering_mode_by_default));
        } else if (optionsType == 11) {
            binding.toolbar.setTitle(getString(R.string.item_app_language));
        } else if (optionsType == 12) {
            binding.toolbar.setTitle(getString(R.string.settings_video_rewind_step));
        }

        binding.toolbar.setNavigationIcon(R.drawable.ic_24_arrow_back);
        // Tapping the back arrow acts like a system back press.
        binding.toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The binding must be inflated before setupToolbar and loadItems touch its views.
        super.onCreate(savedInstanceState);
        binding = OptionsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // optionsType must be read before setupToolbar, the adapter and loadItems, because all
        // three depend on it.
        optionsType = getIntent().getIntExtra("OptionsType", 0);

        setupToolbar();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        binding.optionsList.setLayoutManager(layoutManager);
        // Adds a divider decoration in the layout manager's orientation, which is vertical for a
        // LinearLayoutManager built with only a context.
        binding.optionsList.addItemDecoration(new SkipLastDivider(this, layoutManager.getOrientation(), false));

        // The adapter gets the same type as this screen and is attached to the list before
        // loadItems fills it.
        adapter = new OptionsAdapter(this, optionsType);
        binding.optionsList.setAdapter(adapter);

        loadItems();
    }
}
