/*
 * Shows a program's title and description in a full-screen dialog. It can add video and audio
 * quality from a player, but only when the shown item matches the expected item. The newInstance
 * factories fill the fields directly through populateFields. onCreateDialog builds the window and
 * the remote-key handling. onActivityCreated binds the views, fills the content and wires the
 * close button. onConfigurationChanged reapplies density and padding, and onDismiss forwards every
 * dismissal to the optional listener given at creation.
 */
package com.fenvivan.ottplah.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.DensityScaler;
import com.fenvivan.ottplah.utils.SystemUiHelper;

public class TranslationDetailsDialogFragment extends DialogFragment {
    private Dialog dialog;
    private TextView titleView, descriptionView, qualityTitleView, qualityDescriptionView;
    private Button closeButton;
    private ScrollView descriptionScrollView;
    private View separatorView;

    /**
     * The titleText and descriptionText fields are what is displayed; updateContent may overwrite
     * them with placeholder strings. The expected fields exist only for the match check.
     */
    private String expectedTitle, expectedDescription, titleText, descriptionText;
    /**
     * Compared exactly; any difference between startTime and expectedStartTime hides the quality
     * section.
     */
    private long startTime, expectedStartTime;
    private boolean isFullscreen, isArchive, expectedIsArchive;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Null when the plain-text newInstance is used; a null player always hides the quality
     * section.
     */
    private SimpleExoPlayer player;

    private void bindViews() {
        titleView = dialog.findViewById(R.id.popup_translation_name);
        descriptionView = dialog.findViewById(R.id.popup_translation_description);
        qualityTitleView = dialog.findViewById(R.id.popup_translation_quality_title);
        qualityDescriptionView = dialog.findViewById(R.id.popup_translation_quality_description);
        descriptionScrollView = dialog.findViewById(R.id.popup_translation_description_scrollview);
        separatorView = dialog.findViewById(R.id.popup_separator);
        closeButton = dialog.findViewById(R.id.popup_close);
    }

    /**
     * The first title/description pair is what gets displayed; the expected title, description,
     * archive flag and start time describe the item it is compared against.
     */
    public static TranslationDetailsDialogFragment newInstance(SimpleExoPlayer player, boolean isFullscreen, String titleText,
                                                               String descriptionText, long startTime,
                                                               String expectedTitle, String expectedDescription, long expectedStartTime, boolean isArchive, boolean expectedIsArchive,
                                                               DialogInterface.OnDismissListener dismissListener) {

        TranslationDetailsDialogFragment fragment = new TranslationDetailsDialogFragment();
        fragment.populateFields(player, isFullscreen, titleText, descriptionText, startTime, expectedTitle, expectedDescription, expectedStartTime, isArchive, expectedIsArchive, dismissListener);
        return fragment;
    }

    /**
     * Passes a null player, so the first test of the quality condition fails and only title and
     * description are shown.
     */
    public static TranslationDetailsDialogFragment newInstance(boolean isFullscreen, String titleText,
                                                               String descriptionText,
                                                               DialogInterface.OnDismissListener dismissListener) {

        TranslationDetailsDialogFragment fragment = new TranslationDetailsDialogFragment();
        fragment.populateFields(null, isFullscreen, titleText, descriptionText, 0, null, null, 0, false, false, dismissListener);
        return fragment;
    }

    private void populateFields(SimpleExoPlayer player, boolean isFullscreen, String titleText, String descriptionText,
                                long startTime, String expectedTitle, String expectedDescription, long expectedStartTime,
                                boolean isArchive, boolean expectedIsArchive, DialogInterface.OnDismissListener dismissListener) {

        // Nulls become "" so the trim-and-equals checks in updateContent never see null; a null
        // title and a null expected title then both compare as "" and match.
        this.titleText = titleText == null ? "" : titleText;
        this.descriptionText = descriptionText == null ? "" : descriptionText;
        this.isArchive = isArchive;
        this.startTime = startTime;
        this.expectedTitle = expectedTitle == null ? "" : expectedTitle;
        this.expectedDescription = expectedDescription == null ? "" : expectedDescription;
        this.expectedIsArchive = expectedIsArchive;
        this.expectedStartTime = expectedStartTime;
        this.isFullscreen = isFullscreen;
        // Held by reference; its formats are read when updateContent runs, not here.
        this.player = player;
        this.dismissListener = dismissListener;
    }

    private void setupCloseButton() {
        // findViewById returns null when the layout lacks the id, and then no click handler is
        // attached.
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCloseClicked);
        }
    }

    private void onCloseClicked(View view) {
        // Dismissing the dialog reaches this fragment's onDismiss, which forwards to
        // dismissListener.
        dialog.dismiss();
    }

    private void clearWindowFlags(DialogInterface dialogInterface) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private boolean handleKeyEvent(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {

        // Only ENTER and DPAD_CENTER count, and only on their first ACTION_DOWN. Holding ENTER
        // gives repeat counts 1, 2, ..., which are ignored, and so is ACTION_UP. Those events
        // return false and continue to the dialog's default key handling.
        boolean actionOk = (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER);
        boolean nextActionOk = (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0);

        if (actionOk && nextActionOk) {
            if (dialog != null) dialog.dismiss();
            // Returning true consumes the key, so nothing else handles the press that closed the
            // dialog.
            return true;

        } else {
            return false;
        }
    }

    private void updateContent() {
        // Without a dialog or activity nothing can be shown, so a toast is shown and the fragment
        // closes itself.
        if (dialog == null || getActivity() == null) {
            AppUtils.showToast(getContext(), getResources().getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT);
            this.dismiss();
            return;
        }

        // On TV devices the separator and close button are hidden; the remote closes the dialog
        // through handleKeyEvent instead.
        if (AppUtils.isTvDevice(dialog.getContext())) {
            if (separatorView != null) separatorView.setVisibility(View.GONE);
            if (closeButton != null) closeButton.setVisibility(View.GONE);
        }

        // Quality details are shown only when a player is given and the shown item
        // matches the expected item (title, description, archive flag and start time)

        if (player != null && isArchive == expectedIsArchive &&
                AppUtils.trimToEmpty(this.titleText).equals(AppUtils.trimToEmpty(this.expectedTitle)) &&
                AppUtils.trimToEmpty(this.descriptionText).equals(AppUtils.trimToEmpty(this.expectedDescription)) &&
                startTime == expectedStartTime) {

            // Builds readable track names from the player's current video and audio Format
            // objects.
            TrackNameProvider trackNameProvider = new DefaultTrackNameProvider(getResources());
            String videoQuality = "", audioQuality = "";

            if (player.getVideoFormat() != null) {
                videoQuality = getString(R.string.translation_details_quality_video) + ": " +
                        trackNameProvider.getTrackName(player.getVideoFormat());
            }

            if (player.getAudioFormat() != null) {
                // The audio part is capitalized so it reads correctly when shown alone.
                audioQuality = getString(R.string.translation_details_quality_audio) + ": " +
                        AppUtils.capitalize(trackNameProvider.getTrackName(player.getAudioFormat()));
            }

            // With both present the result reads "video, audio" with the audio part lower-cased;
            // otherwise whichever one is non-empty is shown alone.
            if (!videoQuality.isEmpty() && !audioQuality.isEmpty()) {
                qualityDescriptionView.setText(String.format("%s%s%s", videoQuality, ", ", AppUtils.decapitalize(audioQuality)).trim());

            } else {
                if (videoQuality.isEmpty()) {
                    // When both strings are empty this sets "", and the view is hidden just below.
                    qualityDescriptionView.setText(audioQuality.trim());
                } else {
                    qualityDescriptionView.setText(videoQuality.trim());
                }
            }

            // A matching item still hides the section when the player has neither a video nor an
            // audio format.
            if (!videoQuality.isEmpty() || !audioQuality.isEmpty()) {
                qualityTitleView.setVisibility(View.VISIBLE);
                qualityDescriptionView.setVisibility(View.VISIBLE);
            } else {
                qualityTitleView.setVisibility(View.GONE);
                qualityDescriptionView.setVisibility(View.GONE);
            }

        } else {
            qualityTitleView.setVisibility(View.GONE);
            qualityDescriptionView.setVisibility(View.GONE);
        }

        // The placeholder replaces the field itself, after the match check above has already used
        // the original text.
        if (AppUtils.trimToEmpty(descriptionText).isEmpty())
            descriptionText = getString((R.string.epg_no_description));
        if (AppUtils.trimToEmpty(titleText).isEmpty())
            titleText = getString((R.string.no_data));

        titleView.setText(AppUtils.trimToEmpty(titleText));
        descriptionView.setText(AppUtils.trimToEmpty(descriptionText));

        // Apply immersive mode

        if (isFullscreen) {
            // Full screen gets full immersive mode; otherwise the flags are taken from the host
            // activity returned by getActivity().
            SystemUiHelper.setImmersiveMode(dialog);
        } else {
            // Outside fullscreen, the dialog copies the system UI flags of the host activity so
            // both look the same.
            SystemUiHelper.applyImmersiveFlags(getActivity(), dialog);
        }

        // Apply window/dialog padding

        AppUtils.applyDialogPadding(dialog, getResources().getConfiguration().orientation);
        // Resets the scroll so a long description starts at its first line.
        descriptionScrollView.scrollTo(0, 0);
    }

    /**
     * dismiss runs right after the superclass call in onPause; the same pattern is repeated in the other
     * dialogs here.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stored in a field because the key handler, the show listener and updateContent all use
        // this dialog.
        dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {

            // Apply transparent background and animation

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            // Must come before setContentView, which the window requires for requestFeature.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // Not focusable while opening - the flag is removed once the dialog is shown

            dialog.getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE, LayoutParams.FLAG_NOT_FOCUSABLE);

            // Draw system bar backgrounds and keep the screen on while the dialog is open

            dialog.getWindow().addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Apply layout view and size

            dialog.setContentView(R.layout.popup_translation_details);
            // The transparent window fills the whole screen in both dimensions.
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            // Set cancelable

            dialog.setCanceledOnTouchOutside(true);

            // Make the window focusable again once shown

            dialog.setOnShowListener(this::clearWindowFlags);

            // Handle remote buttons - ENTER / DPAD_CENTER closes the dialog

            dialog.setOnKeyListener(this::handleKeyEvent);
        }
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // bindViews must run before updateContent, which writes to the view fields it sets.
        // setupCloseButton runs even if updateContent has hidden the button on TV.
        bindViews();
        updateContent();
        setupCloseButton();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only density and padding are redone for the new configuration; the text and quality
        // content are not rebuilt.
        DensityScaler.applyDensity(dialog.getContext());
        AppUtils.applyDialogPadding(dialog, newConfig.orientation);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Every dismissal reaches the optional listener: the close button, the remote key, a touch
        // outside and onPause.
        if (dismissListener != null) dismissListener.onDismiss(dialogInterface);
    }
}
