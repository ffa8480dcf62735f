/*
 * Backs a RecyclerView list of choices for one setting, each OptionItem's view type picking a
 * one-row or a two-row layout. setItems supplies the list and the value to preselect. While rows
 * are bound, the first row whose value matches becomes the selected position and the value is
 * cleared, so from then on the selection is tracked only by position. Only one-row rows get a
 * click handler. A click moves the checkmark and writes the chosen value to the destination picked
 * by the action code given at construction.
 */
package com.fenvivan.ottplah.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.epg.EpgSourceActivity;
import com.fenvivan.ottplah.playlists.SrcPlaylistActivity;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class OptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Action code fixed for the whole list. onItemClick uses it to pick which preference or static
     * field receives the clicked value.
     */
    private final int action;
    private List<OptionItem> items;
    /**
     * Adapter position of the row showing the checkmark, or -1 while nothing is selected.
     */
    private int selectedPosition;
    /**
     * Value to preselect. Once a bound row matches it, it is replaced with Integer.MIN_VALUE so it
     * cannot select another row later.
     */
    private int selectedValue;

    OptionsAdapter(Context context, int action) {
        super();
        this.items = new ArrayList<>();
        this.selectedPosition = -1;
        this.context = context;
        this.action = action;
    }

    private OptionItem getSelectedItem() {
        if (selectedPosition > -1) {
            return items.get(selectedPosition);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 selects the one-row layout and holder; any other value selects the two-row ones.
        return items.get(position).getViewType();
    }

    /**
     * Returns the position of the first item whose value equals selectedValue, or 0 when the list
     * is null or nothing matches. Binding the matching row clears selectedValue, so this finds the
     * row only before it is bound. For values 10, 20, 30 and selectedValue 20, it returns 1 before
     * binding and 0 after.
     */
    public int findSelectedIndex() {

        if (items == null) {
            return 0;
        }

        int index = 0;
        for (OptionItem option : items) {
            if (option.getValue() == selectedValue) {
                return index;
            }
            index++;
        }
        return 0;
    }

    /**
     * Keeps the caller's list by reference and sets a new preselection value but leaves
     * selectedPosition unchanged. The full refresh rebinds the visible rows so the new value can
     * be matched.
     */
    void setItems(List<OptionItem> items, int selectedValue) {
        this.items = items;
        this.selectedValue = selectedValue;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0)
            ((OneRowHolder) holder).bind(items.get(position));
        else
            ((TwoRowHolder) holder).bind(items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.content_options_list_item_one_row, parent, false);
            return new OptionsAdapter.OneRowHolder(view);
        } else {
            View view = inflater.inflate(R.layout.content_options_list_item_two_rows, parent, false);
            return new OptionsAdapter.TwoRowHolder(view);
        }
    }

    class TwoRowHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView descriptionView;
        private final ImageView selectedImage;

        TwoRowHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.options_title);
            descriptionView = itemView.findViewById(R.id.options_description);
            selectedImage = itemView.findViewById(R.id.options_selected_image);
        }

        void bind(OptionItem option) {

            // The preselected value is matched once, then tracked by position
            if (option.getValue() == selectedValue) {
                selectedPosition = getAdapterPosition();
                selectedValue = Integer.MIN_VALUE;
            }

            // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) for a row without a
            // position, so the -1 test keeps such a row from matching an unset selection.
            if (selectedPosition != -1 && selectedPosition == getAdapterPosition()) {
                selectedImage.setVisibility(View.VISIBLE);
            } else {
                selectedImage.setVisibility(View.GONE);
            }
            titleView.setText(option.getTitle());
            descriptionView.setText(option.getDescription());

            // Two-row options are always drawn at half opacity, and this holder sets no click
            // listener.
            titleView.setAlpha(0.5f);
            descriptionView.setAlpha(0.5f);
        }
    }

    class OneRowHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ImageView selectedImage;

        OneRowHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.options_title);
            selectedImage = itemView.findViewById(R.id.options_selected_image);
        }

        private void onItemClick(View v) {

            // The clicked row shows its checkmark at once. The old row is refreshed, and by the
            // time it rebinds selectedPosition has moved, so its checkmark is hidden. Clicking the
            // already selected row writes nothing.
            selectedImage.setVisibility(View.VISIBLE);
            if (selectedPosition != getAdapterPosition()) {
                notifyItemChanged(selectedPosition);
                selectedPosition = getAdapterPosition();
                // Clearing the preselection value stops a later rebind from moving the checkmark
                // back to the preselected row.
                selectedValue = Integer.MIN_VALUE;

                if (getSelectedItem() != null) {
                    // Codes 2 to 10, 12 and 13 return right after storing the value, and unknown
                    // codes store nothing. Only 0, 1 and 11 reach the toast below.
                    if (action == 0) {
                        AppPreferences.getInstance(context).setDensityTextType(getSelectedItem().getValue());
                    } else if (action == 1) {
                        AppPreferences.getInstance(context).setDensityScaleType(getSelectedItem().getValue());
                    } else if (action == 2) {
                        AppPreferences.getInstance(context).setBufferSize(getSelectedItem().getValue());
                        return;
                    } else if (action == 3) {
                        SrcPlaylistActivity.archiveTypeIndex = getSelectedItem().getValue();
                        return;
                    } else if (action == 4) {
                        SrcPlaylistActivity.archiveDays = getSelectedItem().getValue();
                        return;
                    } else if (action == 5) {
                        EpgSourceActivity.updateFrequency = getSelectedItem().getValue();
                        return;
                    } else if (action == 13) {
                        AppSettings.setEpgTimeShift(getSelectedItem().getValue());
                        return;
                    } else if (action == 6) {
                        SrcPlaylistActivity.updateFrequencyIndex = getSelectedItem().getValue();
                        return;
                    } else if (action == 7) {
                        AppSettings.setChannelOptionsFilteringType(getSelectedItem().getValue());
                        return;
                    } else if (action == 8) {
                        AppSettings.setVideoScalingFullModeByDefault(getSelectedItem().getValue());
                        return;
                    } else if (action == 9) {
                        AppSettings.setVideoScalingWindowModeByDefault(getSelectedItem().getValue());
                        return;
                    } else if (action == 10) {
                        AppSettings.setVideoRenderingModeByDefault(getSelectedItem().getValue());
                        return;
                    } else if (action == 11) {
                        AppSettings.setAppLanguage(getSelectedItem().getValue());
                        // The locale is applied to the context straight away, then the code falls
                        // through to the toast.
                        AppUtils.applyLocale(context);
                    } else if (action == 12) {
                        AppSettings.setVideoRewindStep(getSelectedItem().getValue());
                        return;
                    } else {
                        return;
                    }
                    // Only density and language changes need an app restart
                    AppUtils.showToast(context, context.getString(R.string.app_restart), Toast.LENGTH_LONG);
                }
            }
        }

        void bind(OptionItem option) {

            // Example: with selectedValue 20 and rows 10, 20, 30, binding position 1 sets
            // selectedPosition to 1, and later binds of positions 0 and 2 hide their checkmarks.
            if (option.getValue() == selectedValue) {
                selectedPosition = getAdapterPosition();
                selectedValue = Integer.MIN_VALUE;
            }

            if (selectedPosition != -1 && selectedPosition == getAdapterPosition()) {
                selectedImage.setVisibility(View.VISIBLE);
            } else {
                selectedImage.setVisibility(View.GONE);
            }
            titleView.setText(option.getTitle());
            // The listener is set again on each bind. onItemClick reads getAdapterPosition at
            // click time, so it follows the row after moves.
            itemView.setOnClickListener(this::onItemClick);
        }
    }
}
