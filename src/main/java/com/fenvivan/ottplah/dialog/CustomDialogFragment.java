/*
 * Shows a one-button or two-button dialog, chosen by the count given to the constructor, and sends
 * clicks to the host activity. onAttach casts the host context to the matching listener interface.
 * onCreateDialog builds a transparent, untitled window and stores it in the dialog field.
 * onActivityCreated then reads the buttons and title from that dialog, attaches click handlers and
 * lets the listener fill in the views. The listener and dialog fields set in the first two
 * callbacks must exist before the third runs.
 */
package com.fenvivan.ottplah.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenvivan.ottplah.R;

public class CustomDialogFragment extends DialogFragment{
    private Dialog dialog;
    private TextView titleView;
    private Button positiveButton, negativeButton;

    /**
     * Only the value 1 selects the single-button path; any other value (0, 2, 3, ...) selects the
     * two-button layout and listener.
     */
    private final int buttonCount;
    private SingleButtonListener singleButtonListener;
    private DoubleButtonListener doubleButtonListener;

    public interface SingleButtonListener {
        void onSingleButtonClick(DialogFragment dialog);
        /**
         * Unlike the two-button variant, this bindViews also receives the fragment itself.
         */
        void bindViews(DialogFragment dialog, TextView titleView, Button positiveButton);
    }

    public interface DoubleButtonListener {
        void onPositiveClick(DialogFragment dialog);
        void onNegativeClick(DialogFragment dialog);
        void bindViews(TextView titleView, Button positiveButton, Button negativeButton);
    }

    public CustomDialogFragment(int buttonCount) {
        this.buttonCount = buttonCount;
    }

    /**
     * Runs through the OnShowListener set in onCreateDialog and removes the FLAG_NOT_FOCUSABLE set
     * there, so the window can take input focus once it is visible.
     */
    private void clearWindowFlags(DialogInterface dialogInterface) {
        dialog.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private void onSingleButtonClick(View view) {
        singleButtonListener.onSingleButtonClick(this);
    }

    private void onFirstButtonClick(View view) {
        doubleButtonListener.onPositiveClick(this);
    }

    private void onSecondButtonClick(View view) {
        doubleButtonListener.onNegativeClick(this);
    }

    private void bindViews() {
        if (buttonCount == 1) {
            singleButtonListener.bindViews(this, titleView, positiveButton);
        } else {
            doubleButtonListener.bindViews(titleView, positiveButton, negativeButton);
        }
    }

    private void setButtonListeners() {
        if (buttonCount == 1) {
            positiveButton.setOnClickListener(this::onSingleButtonClick);
        } else {
            positiveButton.setOnClickListener(this::onFirstButtonClick);
            negativeButton.setOnClickListener(this::onSecondButtonClick);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog never survives the fragment being paused; it must be shown again with a new
        // call.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field because clearWindowFlags and onActivityCreated both work on this same
        // dialog.
        dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {

            // Apply transparent background

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            // requestFeature has to run before setContentView below, or the window rejects it.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // Not focusable while opening - the flag is removed once the dialog is shown

            dialog.getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE, LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Apply layout view and size

            if (buttonCount == 1) {
                dialog.setContentView(R.layout.popup_custom_dialog_one_button);
            } else {
                dialog.setContentView(R.layout.popup_custom_dialog_two_buttons);
            }

            // Both dimensions fill the screen, so the transparent window covers everything behind
            // it.
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            // Set cancelable

            dialog.setCanceledOnTouchOutside(true);

            // Make the window focusable again once shown

            dialog.setOnShowListener(this::clearWindowFlags);
        }
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        positiveButton = dialog.findViewById(R.id.custom_dialog_positive_button);
        // With a buttonCount of 1, setButtonListeners never touches negativeButton, so the
        // one-button layout need not contain this id.
        negativeButton = dialog.findViewById(R.id.custom_dialog_negative_button);
        titleView = dialog.findViewById(R.id.custom_dialog_title);
        setButtonListeners();
        // Runs after setButtonListeners, so any click listener the host sets on these buttons
        // replaces the one set here.
        bindViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {

            if (buttonCount == 1) {
                // If the host does not implement the interface for this buttonCount, the cast
                // throws and attaching fails with the rethrown exception.
                singleButtonListener = (SingleButtonListener) context;
            } else {
                doubleButtonListener = (DoubleButtonListener) context;
            }

        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
