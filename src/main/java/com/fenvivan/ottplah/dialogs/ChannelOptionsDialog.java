/*
 * Shows a full-screen options sheet for one channel that lets the user add or remove it from
 * favourites, block or unblock it under parental control, or ask the host for its programme guide.
 * newInstance stores the channel, list adapter and empty-state view, and onAttach takes the
 * context and the host as ChannelOptionsListener. onCreateDialog then builds the window, and
 * onActivityCreated binds the buttons. Each action writes through AppSettings, updates the shared
 * list adapter and, when the host is ChannelDetailsActivity, its icons and player, then closes the
 * dialog.
 */
package com.fenvivan.ottplah.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.adapter.ChannelListAdapter;
import com.fenvivan.ottplah.channelDetails.ChannelDetailsActivity;
import com.fenvivan.ottplah.ParentalControlDialog;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.DensityUtils;
import com.fenvivan.ottplah.utils.SystemUiHelper;

/**
 * Its fields are set only through newInstance and onAttach, so it must be created with newInstance
 * and attached before its views are built.
 */
public class ChannelOptionsDialog extends DialogFragment {

    private Channel channel;
    private ChannelListAdapter listAdapter;
    private AppPreferences parentalControl;
    private TextView emptyTextView;
    /**
     * Holds the dialog made in onCreateDialog; every view lookup and every dismiss on a button
     * click goes through it.
     */
    private Dialog dialog;
    private Activity activity;
    private Context context;
    private Button favouritesButton, parentalButton, epgButton;
    private View separatorView;
    private TextView parentalTextView;
    /**
     * Compared with "televizo-fav" to decide whether unfavouriting removes the row or only
     * refreshes it.
     */
    private String listTag;
    /**
     * Picks full immersive mode for the dialog instead of copying the host activity's system UI
     * flags.
     */
    private boolean useFullscreen;

    /**
     * Assigned in onAttach from the host context and called when the programme guide button is
     * clicked.
     */
    private ChannelOptionsListener listener;
    public interface ChannelOptionsListener { void onEpgRequested(Channel channel); }

    /**
     * In the favourites list an unfavourited channel leaves the list, and its last removal shows
     * the empty text; in any other list the row only refreshes. For example, removing the only
     * favourite empties the adapter, so emptyTextView becomes visible.
     */
    private void toggleFavourite() {
        if (isFavourite()) { // remove favorite
            AppSettings.setFavourite(channel, false);
            if (listTag.equals("televizo-fav")) {
                listAdapter.removeItem(channel);
                if (listAdapter.getItems().isEmpty()) {
                    emptyTextView.setVisibility(View.VISIBLE);
                }
            } else {
                listAdapter.refresh();
            }
        } else { // add favorite
            AppSettings.setFavourite(channel, true);
            listAdapter.refresh();
        }
        // The details screen's favourite icon is updated before closing, so it matches the new
        // state.
        refreshChannelDetails();
        dismiss(); // dismiss dialog
    }

    private void toggleParentalControl() {
        // Nothing to do while parental control is turned off
        if (!AppUtils.isParentalControlActive(context)) return;

        // If the password session is saved then toggle the block state and close the dialog
        if (parentalControl.isParentalControlPasswordSessionSaved()) {
            // The in-memory group data is dropped before the block state changes.
            AppSettings.clearGroupsInMemory();
            if (isParentalBlocked()) {
                AppSettings.setBlocked(channel, false);
                // Unblocking also clears the stored parental values for this channel's playlist
                // source.
                parentalControl.clearSourceValues(channel.getPlaylistSource(), channel);
            } else {
                AppSettings.setBlocked(channel, true);
            }
            syncChannelState();
            dialog.dismiss();
        }
        // If no session entry saved then a password dialog is opened
        else {
            // The block state is recorded first so the dismissal callback can tell whether the
            // password dialog changed it.
            boolean previousBlockedState = AppSettings.isBlocked(channel);
            // Hiding rather than dismissing keeps this fragment alive, so its callback can still
            // reach the list and then dismiss it.
            dialog.hide();
            ParentalControlDialog passwordDialog = new ParentalControlDialog(true, false, channel, di -> {
                onParentalDialogDismissed(previousBlockedState, di);
            });
            passwordDialog.show(getParentFragmentManager(), null);
        }
    }

    /**
     * Use this instead of the constructor, because it is the only place where the channel, adapter
     * and list tag are stored.
     */
    public static ChannelOptionsDialog newInstance(Activity activity, String listTag, Channel channel, ChannelListAdapter listAdapter, TextView emptyTextView, boolean useFullscreen) {
        ChannelOptionsDialog dialog = new ChannelOptionsDialog();
        dialog.initialize(activity, listTag, channel, listAdapter, emptyTextView, useFullscreen);
        return dialog;
    }
    private void initialize(Activity activity, String listTag, Channel channel, ChannelListAdapter listAdapter, TextView emptyTextView, boolean useFullscreen)
    {
        // On a missing channel or activity, no field is stored and the dialog is dismissed after a
        // toast.
        if (channel == null || activity == null) {
            AppUtils.showToast(activity, getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT);
            dismiss();
            return;
        }
        this.listTag                = listTag;
        this.channel                = channel;
        this.activity               = activity;
        this.listAdapter            = listAdapter;
        this.emptyTextView          = emptyTextView;
        this.useFullscreen          = useFullscreen;
    }

    /**
     * TV devices get no navigation icon, and other devices get a close icon that acts as Back. The
     * popup theme follows the layout direction.
     */
    private void setupToolbar(String title) {
        Toolbar toolbar = dialog.findViewById(R.id.channel_options_toolbar);
        toolbar.setTitle(title);
        if (AppUtils.isTvDevice(context)) {
            toolbar.setNavigationIcon(null);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_24_close);
        }
        toolbar.setPopupTheme(AppUtils.isRtlLayout(context) ? R.style.AppTheme_PopupOverlay_RTL : R.style.AppTheme_PopupOverlay_LTR);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    private boolean isParentalBlocked() {
        return AppSettings.isBlocked(channel);
    }

    private boolean isFavourite() {
        return AppSettings.isFavourite(channel);
    }

    /**
     * The label names the action that a click would perform: "remove" while the channel is a
     * favourite, otherwise "add".
     */
    private void updateFavouriteButton() {
        int stringRes = isFavourite() ? R.string.favourites_remove : R.string.favourites_add;
        favouritesButton.setText(getString(stringRes));
    }

    /**
     * Resyncs only when the password dialog actually changed the block state. If the state was
     * unblocked before and blocked after, the list and player update; if it was cancelled, they
     * don't. The hidden options dialog is closed in both cases through the field, because the
     * parameter has the same name.
     */
    private void onParentalDialogDismissed(boolean previousState, DialogInterface dialog) {
        if (previousState != AppSettings.isBlocked(channel)) {
            syncChannelState();
        }
        this.dialog.dismiss();
    }

    /**
     * Routing the close icon through onBackPressed makes it behave exactly like the Back key.
     */
    private void onNavigationClick(View v) {
        dialog.onBackPressed();
    }

    /**
     * Removes the not-focusable flag set in onCreateDialog once the window is visible, so its
     * buttons can take focus and key input.
     */
    private void onDialogShown(DialogInterface unused) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private void onFavouriteClick(View v) {
        toggleFavourite();
    }

    private void onParentalClick(View v) {
        toggleParentalControl();
    }

    /**
     * The host decides how to show the guide; this dialog only passes the channel on and closes.
     */
    private void onEpgClick(View v) {
        listener.onEpgRequested(channel);
        dialog.dismiss();
    }

    private void refreshChannelDetails() {
        if (activity instanceof ChannelDetailsActivity) {
            ChannelDetailsActivity details = (ChannelDetailsActivity) activity;
            details.updateFavouriteIcon();
        }
    }

    /**
     * With parental control on, a channel that is now blocked while blocked channels are hidden
     * leaves the list; otherwise its row refreshes. In the details activity, the parental icons
     * are always updated. If the changed channel is the one playing, matched by both name and
     * source, the menu is rebuilt and the player reloads.
     */
    private void syncChannelState() {
        if (AppUtils.isParentalControlActive(context)) {
            if (AppSettings.isBlocked(channel) && parentalControl.isHideBlockedChannels()) {
                listAdapter.removeItem(channel);
            } else {
                listAdapter.refresh();
            }
        }
        if (activity instanceof ChannelDetailsActivity) {
            ChannelDetailsActivity details = (ChannelDetailsActivity) activity;
            details.updateParentalIcons();
            if (ChannelState.getCurrentChannel().getName().equals(channel.getName()) && ChannelState.getCurrentChannel().getSource().equals(channel.getSource())) {
                details.invalidateOptionsMenu();
                details.reloadPlayer(false);
            }
        }
    }

    private void setupButtons() {
        updateFavouriteButton();
        favouritesButton.setOnClickListener(this::onFavouriteClick);

        // With parental control off, the whole parental row is hidden, including its button, hint
        // text and separator.
        if (AppUtils.isParentalControlActive(context)) {
            updateParentalButton();
            parentalButton.setOnClickListener(this::onParentalClick);
        } else {
            separatorView.setVisibility(View.GONE);
            parentalButton.setVisibility(View.GONE);
            parentalTextView.setVisibility(View.GONE);
        }

        epgButton.setOnClickListener(this::onEpgClick);
    }

    /**
     * When parental control is active, the button has padding on both sides, full opacity and no
     * hint. Otherwise it is dimmed, keeps top padding only and shows a hint to turn the feature
     * on. In both cases the label reflects the current block state.
     */
    private void updateParentalButton() {
        if (AppUtils.isParentalControlActive(context)) {
            parentalButton.setPaddingRelative(0, DensityUtils.dpToPx(context, 16), 0, DensityUtils.dpToPx(context, 16));
            parentalButton.setAlpha(1);
            parentalTextView.setVisibility(View.GONE);
        } else {
            parentalButton.setPaddingRelative(0, DensityUtils.dpToPx(context, 16), 0, 0);
            parentalButton.setAlpha(0.5f);
            parentalTextView.setText(R.string.app_turn_on_before_use);
            parentalTextView.setVisibility(View.VISIBLE);
        }
        int stringRes = isParentalBlocked() ? R.string.parental_control_unblock : R.string.parental_control_block;
        parentalButton.setText(getString(stringRes));
    }

    /**
     * The dialog does not outlive its host going to the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Close the dialog on this lifecycle callback
        dismiss();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // Without a window there is nothing to style, so the plain dialog is returned.
        if (dialog.getWindow() == null) return dialog;

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        // requestFeature must run before setContentView, because Android rejects feature requests
        // after content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The window starts not focusable, and onDialogShown clears this once it is shown.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        dialog.setContentView(R.layout.fragment_channel_options);
        // The layout is set after the content so the dialog covers the whole screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setCanceledOnTouchOutside(true);

        // Clear the not-focusable flag once the dialog is shown
        dialog.setOnShowListener(this::onDialogShown);

        return dialog;
    }

    /**
     * The dialog content already exists from onCreateDialog, so the views can be looked up here;
     * the toolbar title needs the channel stored by newInstance.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        favouritesButton = dialog.findViewById(R.id.channel_options_favourites_button);
        epgButton        = dialog.findViewById(R.id.channel_options_epg_button);
        separatorView    = dialog.findViewById(R.id.channel_options_separator_two);
        parentalButton   = dialog.findViewById(R.id.channel_options_parental_button);
        parentalTextView = dialog.findViewById(R.id.channel_options_parental_text_view);
        parentalControl  = AppPreferences.getInstance(activity);

        setupToolbar(channel.getName());

        setupButtons();

        if (useFullscreen) {
            SystemUiHelper.setImmersiveMode(dialog);
        } else {
            SystemUiHelper.applyImmersiveFlags(activity, dialog);
        }
    }

    /**
     * The host activity must implement ChannelOptionsListener, because a failed cast is rethrown
     * as a ClassCastException and attaching stops.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (ChannelOptionsListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }
}
