/*
 * Shows a full-screen options dialog for one channel group whose only action is blocking or
 * unblocking that group under parental control. newInstance stores the group and a dismiss
 * listener; onCreateDialog configures the window and content, then onActivityCreated looks up the
 * views, sets the toolbar title and labels the block button from the stored value. With a saved
 * password session a click flips the stored value, otherwise this dialog hides and a
 * ParentalControlDialog opens. Each dismissal, pausing included, ends in the caller's listener.
 */
package com.fenvivan.ottplah.groupoptions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.fenvivan.ottplah.ParentalControlDialog;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.groups.Group;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.DensityUtils;

public class GroupOptionsDialogFragment extends DialogFragment {

    /**
     * Called from onDismiss after the framework's own handling.
     */
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Dialog created in onCreateDialog; all view lookups here go through it, so it must exist
     * before onActivityCreated runs.
     */
    private Dialog dialog;
    private Button parentalButton;
    private TextView parentalText;
    private AppPreferences parentalStore;

    private Group group;

    /**
     * Does nothing when parental control is off. With a saved password session, a stored value of
     * 1 becomes 2 and any other value, for example 0 for a group never set, becomes 1; closing the
     * dialog then passes the change on to the caller's listener.
     */
    private void toggleGroupBlock() {
        if (AppUtils.isParentalControlActive(getContext())) {
            if (parentalStore.isParentalControlPasswordSessionSaved()) {
                if (parentalStore.getSourceValue(ChannelState.getDefaultPlaylist().getSource(),
                        group.getName()) == 1) {
                    parentalStore.setSourceValue(ChannelState.getDefaultPlaylist().getSource(),
                            group.getName(), 2); // Unblock group
                }
                else {
                    parentalStore.setSourceValue(ChannelState.getDefaultPlaylist().getSource(),
                            group.getName(), 1); // Block group
                }

                dialog.dismiss(); // Close dialog
            }
            else { // Password session not found
                // Hidden, not dismissed, so onDismiss and the caller's listener wait until
                // dismissDialog runs as the password dialog's callback.
                dialog.hide(); // Hides dialog
                ParentalControlDialog dialog = new ParentalControlDialog(true, group,
                        this::dismissDialog); // Create the dialog
                dialog.show(getParentFragmentManager(), null); // Shows the dialog
            }
        }
    }

    /**
     * Must be used instead of the constructor, since onActivityCreated reads group and fails if it
     * was never set.
     */
    public static GroupOptionsDialogFragment newInstance(Group group,
                                                         DialogInterface.OnDismissListener dismissListener)
    {
        GroupOptionsDialogFragment fragment = new GroupOptionsDialogFragment();

        // Supply the group and the dismiss listener
        fragment.setup(group, dismissListener);

        return fragment;
    }

    private void setup(Group group, DialogInterface.OnDismissListener dismissListener) {
        this.group = group;
        this.dismissListener = dismissListener;
    }

    /**
     * Title is the group's name passed through trimToEmpty; TV devices get no close icon, other
     * devices a close icon that acts like the back key.
     */
    private void setupToolbar(String title) {
        Toolbar toolbar = dialog.findViewById(R.id.group_options_toolbar);

        // Title
        toolbar.setTitle(AppUtils.trimToEmpty(title));

        // Home button
        if (AppUtils.isTvDevice(dialog.getContext())) {
            toolbar.setNavigationIcon(null);
        }
        else {
            toolbar.setNavigationIcon(R.drawable.ic_24_close);
        }

        // RTL/LTR overlay
        toolbar.setPopupTheme(AppUtils.isRtlLayout(dialog.getContext()) ?
                R.style.AppTheme_PopupOverlay_RTL : R.style.AppTheme_PopupOverlay_LTR);

        // Listeners
        toolbar.setNavigationOnClickListener(this::navigateBack);
    }

    /**
     * Dismisses this fragment's dialog whatever interface is passed in, which leads to onDismiss
     * and the caller's listener.
     */
    private void dismissDialog(DialogInterface dialog) {
        this.dialog.dismiss();
    }

    private void navigateBack(View view) {
        dialog.onBackPressed();
    }

    private void onDialogShown(DialogInterface dialogInterface) {
        // Make the dialog focusable once it is shown
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
    
    private void onBlockButtonClick(View view) {
        toggleGroupBlock();
    }

    /**
     * A stored value of 1 means blocked, so the button then offers unblocking. The click listener
     * is attached even with parental control off, where toggleGroupBlock ignores the click.
     */
    private void updateBlockButton() {
        updateParentalNotice(getContext()); // Update parental notice

        // Toggle text
        if (parentalStore.getSourceValue(ChannelState.getDefaultPlaylist().getSource(),
                group.getName()) == 1) {
            parentalButton.setText(R.string.parental_control_unblock_group);
        }
        else {
            parentalButton.setText(R.string.parental_control_block_group);
        }

        // Click event
        parentalButton.setOnClickListener(this::onBlockButtonClick);
    }

    /**
     * On: 16 dp padding above and below, full opacity, notice hidden. Off: top padding only, half
     * opacity, and the notice asking to turn parental control on is shown.
     */
    private void updateParentalNotice(Context context) {
        if (AppUtils.isParentalControlActive(context)) {
            // Make the button larger
            parentalButton.setPaddingRelative(0,
                    DensityUtils.dpToPx(context, 16),
                    0,
                    DensityUtils.dpToPx(context, 16));

            parentalButton.setAlpha(1f);
            parentalText.setVisibility(View.GONE);
        }
        else {
            // Make the button normal height + add padding
            parentalButton.setPaddingRelative(0,
                    DensityUtils.dpToPx(context, 16),
                    0,
                    0);

            parentalButton.setAlpha(0.5f);

            parentalText.setText(R.string.app_turn_on_parental_control_before_use);
            parentalText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any pause dismisses the dialog, so the caller's listener runs at that point.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

            // Must precede setContentView below, as a window rejects requestFeature once content
            // has been set.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // Not focusable until the dialog is shown
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // Draw system bar backgrounds
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            dialog.setContentView(R.layout.fragment_group_options);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);

            // An outside touch cancels the dialog, which also dismisses it and reaches onDismiss.
            dialog.setCanceledOnTouchOutside(true);

            // Listen when dialog is opened (shown)
            dialog.setOnShowListener(this::onDialogShown);
        }
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on the content view set in onCreateDialog, which runs before this callback.
        parentalButton = dialog.findViewById(R.id.group_options_parental_button);
        parentalText = dialog.findViewById(R.id.group_options_parental_text_view);
        parentalStore = AppPreferences.getInstance(dialog.getContext());

        setupToolbar(group.getName());

        updateBlockButton();
    }

    /**
     * Runs for every dismissal: toggle, password callback, back or close icon, outside touch or
     * pause; the listener is optional.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

}
