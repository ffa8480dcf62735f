/*
 * Password dialog for parental control, run in one of four modes chosen by the constructor:
 * blocking or watching one channel, a one-time unblock, toggling a group's lock, or, with no mode
 * flag, turning the feature on or off. onCreateDialog builds the window, then onActivityCreated
 * looks up the views, loads the AppPreferences store and sets field visibility and button text for
 * the mode; the click handlers depend on both having run. onActivateClicked validates the visible
 * fields, checks the current password when the feature is active, applies the mode's change and
 * dismisses, and onDismiss forwards to the optional listener.
 */
package com.fenvivan.ottplah;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.groups.Group;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;

public class ParentalControlDialog extends DialogFragment {
    /**
     * Set in onCreateDialog; every view lookup and handler goes through it.
     */
    private Dialog dialog;
    /**
     * Read only in block mode: when true, a correct password unlocks for watching instead of
     * changing the channel's blocked state.
     */
    private boolean watchOnly = false;
    /**
     * The mode flags are tested in the order block, unblock, toggle; if none is set, the dialog
     * turns parental control on or off.
     */
    private boolean blockMode = false;
    private boolean unblockMode = false;
    private boolean toggleMode = false;
    /**
     * Set only by the toggle constructor; its name is the key stored under the default playlist's
     * source.
     */
    private Group channelGroup;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText repeatPasswordField;
    private CheckBox frequencyCheckBox;
    private Button activateButton;
    private Button closeButton;
    /**
     * Null when the no-argument or unblock constructor is used; onDismiss checks for that.
     */
    private OnDismissListener dismissListener;
    /**
     * Set only by the block constructor; block mode reads and changes its blocked state.
     */
    private Channel targetItem;
    /**
     * Loaded in onActivityCreated, so every method that uses it needs that call to have happened.
     */
    private AppPreferences parentalStore;

    /**
     * No mode flag is set, so the dialog turns parental control on or off.
     */
    public ParentalControlDialog() {

    }

    public ParentalControlDialog(boolean isUnblockMode) {
        unblockMode = isUnblockMode;
    }

    public ParentalControlDialog(boolean isToggleMode, Group targetGroup, OnDismissListener listener) {
        toggleMode = isToggleMode;
        channelGroup = targetGroup;
        dismissListener = listener;
    }

    public ParentalControlDialog(boolean isBlockMode, boolean isWatch, Channel targetChannel, OnDismissListener listener) {
        blockMode = isBlockMode;
        watchOnly = isWatch;
        targetItem = targetChannel;
        dismissListener = listener;
    }

    /**
     * Flips the target channel's blocked state after dropping the cached groups. Unblocking also
     * clears the values stored for that channel under its playlist source.
     */
    private void applyLockState() {
        AppSettings.clearGroupsInMemory();
        boolean channelLocked = isTargetLocked();
        if (channelLocked) {
            AppSettings.setBlocked(targetItem, false);
            parentalStore.clearSourceValues(targetItem.getPlaylistSource(), targetItem);
        } else {
            AppSettings.setBlocked(targetItem, true);
        }
    }

    /**
     * A group value of 1 shows the Unblock button in onActivityCreated. Any other value, including
     * an unset one, becomes 1, and 1 becomes 2.
     */
    private void toggleChannelGroupLock() {
        // Reads and writes use the default playlist's source with the group name as the key, so
        // the value is tied to the default playlist.
        int groupValue = parentalStore.getSourceValue(ChannelState.getDefaultPlaylist().getSource(), channelGroup.getName());
        if (groupValue == 1) {
            parentalStore.setSourceValue(ChannelState.getDefaultPlaylist().getSource(), channelGroup.getName(), 2);
        } else {
            parentalStore.setSourceValue(ChannelState.getDefaultPlaylist().getSource(), channelGroup.getName(), 1);
        }
    }

    /**
     * Hides the soft keyboard for the view's window, and does nothing when the dialog or input
     * service is unavailable.
     */
    private void hideKeyboard(View elementView) {
        if (getDialog() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getDialog().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(elementView.getWindowToken(), 0);
            }
        }
    }

    private void bindCloseButton() {
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void bindActivateButton() {
        activateButton.setOnClickListener(this::onActivateClicked);
    }

    /**
     * Block mode uses this both to choose the button text and to decide which way applyLockState
     * flips.
     */
    private boolean isTargetLocked() {
        return AppSettings.isBlocked(targetItem);
    }

    private void onCloseClicked(View elementView) {
        dialog.dismiss();
    }

    /**
     * When the fragment is not attached, the dialog is only dismissed. With parental control
     * active, every mode first needs valid fields and the correct current password; a field error
     * returns early and keeps the dialog open. With it inactive, the entered new password is
     * saved.
     */
    private void onActivateClicked(View elementView) {
        if (getActivity() != null) {
            if (AppUtils.isParentalControlActive(dialog.getContext())) {
                if (!validatePasswordInputs()) {
                    return;
                }
                boolean checkPassword = AppUtils.checkParentalPassword(dialog.getContext(), oldPasswordField.getText().toString());
                if (!checkPassword) {
                    oldPasswordField.setError(getString(R.string.error_incorrect_password));
                    return;
                }

                // Watch-only unlocks without changing the channel's blocked state; otherwise the
                // state flips. The session-saved flag is the inverse of the checkbox, so a checked
                // box stores false.
                if (blockMode) {
                    if (watchOnly) {
                        parentalStore.setParentalUnlocked(true);
                    } else {
                        applyLockState();
                    }
                    parentalStore.setParentalControlPasswordSessionSaved(!frequencyCheckBox.isChecked());
                } else if (unblockMode) {
                    // Unblock mode also grants a one-time permission on top of the session flag.
                    parentalStore.setParentalControlPasswordSessionSaved(!frequencyCheckBox.isChecked());
                    parentalStore.setParentalControlOneTimePermissionEnabled(true);
                } else {
                    if (!toggleMode) {
                        // Turning off: the session flag is cleared and the stored password is
                        // overwritten.
                        parentalStore.setParentalControlPasswordSessionSaved(false);
                        AppUtils.saveParentalPassword(dialog.getContext(), "");
                    } else {
                        toggleChannelGroupLock();
                        parentalStore.setParentalControlPasswordSessionSaved(!frequencyCheckBox.isChecked());
                    }
                }
            } else {
                if (!validatePasswordInputs()) {
                    return;
                }
                // Validation has already required matching new and repeat values of at least four
                // trimmed characters, but the saved text is the untrimmed field content.
                AppUtils.saveParentalPassword(dialog.getContext(), newPasswordField.getText().toString());
            }
        }
        dialog.dismiss();
    }

    /**
     * Runs when the dialog is shown and removes the not-focusable flag set in onCreateDialog, so
     * the fields can take focus and keyboard input.
     */
    private void clearWindowFlags(DialogInterface dialogInterface) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private void onRepeatPasswordFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            hideKeyboard(view);
        }
    }

    private void onOldPasswordFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            hideKeyboard(view);
        }
    }

    /**
     * The keyboard hides when the old or repeat field loses focus; the new field has no such
     * listener.
     */
    private void bindFocusListeners() {
        repeatPasswordField.setOnFocusChangeListener(this::onRepeatPasswordFocusChanged);
        oldPasswordField.setOnFocusChangeListener(this::onOldPasswordFocusChanged);
    }

    /**
     * Checks only visible fields, in the order new, repeat, match, old, and stops at the first
     * failure with an error on that field. New and repeat are trimmed and need at least four
     * characters; for example, " ab " trims to length 2 and fails. The old field is not trimmed
     * and only has to be non-empty, so a single space passes here and is left to the password
     * check.
     */
    private boolean validatePasswordInputs() {
        if (newPasswordField.getVisibility() == VISIBLE && (newPasswordField.getText().toString().trim().isEmpty() || newPasswordField.getText().toString().trim().length() < 4)) {
            newPasswordField.setError(getString(R.string.error_small_password));
            return false;
        }

        if (repeatPasswordField.getVisibility() == VISIBLE && (repeatPasswordField.getText().toString().trim().isEmpty() || repeatPasswordField.getText().toString().trim().length() < 4)) {
            repeatPasswordField.setError(getString(R.string.error_small_password));
            return false;
        }

        if (newPasswordField.getVisibility() == VISIBLE && repeatPasswordField.getVisibility() == VISIBLE && !newPasswordField.getText().toString().trim().equals(repeatPasswordField.getText().toString().trim())) {
            repeatPasswordField.setError(getString(R.string.error_not_match_password));
            return false;
        }
        if (oldPasswordField.getVisibility() == VISIBLE && oldPasswordField.getText().toString().isEmpty()) {
            oldPasswordField.setError(getString(R.string.error_incorrect_password));
            return false;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any pause ends the dialog, and dismissal also reaches the dismiss listener.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in the dialog field for later view lookups and handlers.
        dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window stays not focusable until it is shown, when clearWindowFlags removes this
            // flag.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            // requestFeature has to come before setContentView, or the framework throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Adjust-nothing keeps the full-screen layout unchanged when the keyboard opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            dialog.setContentView(R.layout.popup_parental_control);
            dialog.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnShowListener(this::clearWindowFlags);
        }
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Every mode starts with only the old password field shown; the branches below set the
        // button text and, in the default mode, which fields show.
        super.onActivityCreated(savedInstanceState);

        activateButton = dialog.findViewById(R.id.activate_button);
        closeButton = dialog.findViewById(R.id.close_button);
        oldPasswordField = dialog.findViewById(R.id.oldPassword);
        newPasswordField = dialog.findViewById(R.id.newPassword);
        repeatPasswordField = dialog.findViewById(R.id.repeatPassword);
        frequencyCheckBox = dialog.findViewById(R.id.passwordFrequency);
        TextView passwordFrequencyHint = dialog.findViewById(R.id.passwordFrequencyHint);
        View separator = dialog.findViewById(R.id.separator);
        parentalStore = AppPreferences.getInstance(dialog.getContext());

        newPasswordField.setVisibility(GONE);
        repeatPasswordField.setVisibility(GONE);
        oldPasswordField.setHint(R.string.enter_password);

        // An unblocked channel offers Block; a blocked one offers Watch or Unblock, depending on
        // watchOnly.
        if (blockMode) {
            if (!isTargetLocked()) {
                activateButton.setText(R.string.app_block_button);
            } else {
                if (watchOnly) {
                    activateButton.setText(R.string.app_watch);
                } else {
                    activateButton.setText(R.string.app_unblock_button);
                }
            }
        } else if (unblockMode) {
            activateButton.setText(R.string.app_unblock_button);
        } else if (toggleMode) {
            // Same key as toggleChannelGroupLock: a value of 1 offers Unblock, and any other value
            // offers Block.
            int groupValue = parentalStore.getSourceValue(ChannelState.getDefaultPlaylist().getSource(), channelGroup.getName());
            if (groupValue != 1) {
                activateButton.setText(R.string.app_block_button);
            } else {
                activateButton.setText(R.string.app_unblock_button);
            }
        } else {
            // Feature active: only the current password is asked for, to turn the feature off.
            if (AppUtils.isParentalControlActive(dialog.getContext())) {
                frequencyCheckBox.setVisibility(GONE);
                passwordFrequencyHint.setVisibility(GONE);
                separator.setVisibility(GONE);
                activateButton.setText(R.string.app_turn_off_button);
            } else {
                // Feature inactive: the new and repeat fields replace the old one so a first
                // password can be set.
                newPasswordField.setVisibility(VISIBLE);
                repeatPasswordField.setVisibility(VISIBLE);
                oldPasswordField.setVisibility(GONE);
                frequencyCheckBox.setVisibility(GONE);
                passwordFrequencyHint.setVisibility(GONE);
                separator.setVisibility(GONE);
                activateButton.setText(R.string.app_turn_on_button);
            }
        }

        // Listeners are bound last, after the fields they use have been looked up.
        bindCloseButton();
        bindActivateButton();
        bindFocusListeners();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Called after the fragment's own dismissal handling.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

}
