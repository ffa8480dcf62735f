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

import androidx.fragment.app.DialogFragment;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.channelDetails.ChannelDetailsActivity;
import com.fenvivan.ottplah.utils.SystemUiHelper;

/**
 * Two-button dialog whose callbacks go to the fragment returned by getTargetFragment() rather than to the
 * activity.
 */
public class MultiButtonDialogFragment extends DialogFragment {
    private Dialog dialog;
    private Button buttonOne, buttonTwo;
    private MultiButtonListener listener;

    public interface MultiButtonListener {
        void onButtonOneClick(DialogFragment dialog);
        void onButtonTwoClick(DialogFragment dialog);
        void bindViews(Button buttonOne, Button buttonTwo);
    }

    private void clearWindowFlags(DialogInterface dialogInterface) {
        dialog.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private void onButtonOneClick(View view) {
        listener.onButtonOneClick(this);
    }

    private void onButtonTwoClick(View view) {
        listener.onButtonTwoClick(this);
    }

    private void bindViews() {
        listener.bindViews(buttonOne, buttonTwo);
    }

    private void setButtonListeners() {
        buttonOne.setOnClickListener(this::onButtonOneClick);
        buttonTwo.setOnClickListener(this::onButtonTwoClick);
    }

    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {

            // Apply transparent background

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // Not focusable while opening - the flag is removed once the dialog is shown

            dialog.getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE,
                    LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Apply layout view and size

            dialog.setContentView(R.layout.popup_custom_dialog_multiple_buttons);

            // Full width, but the height wraps the content, unlike the full-screen dialogs above.
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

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
        buttonOne = dialog.findViewById(R.id.custom_dialog_button_one);
        buttonTwo = dialog.findViewById(R.id.custom_dialog_button_two);

        // Listeners are set first, then the host gets the buttons to set their text.
        setButtonListeners();
        bindViews();

        // Immersive handling only happens under ChannelDetailsActivity, following its isFullscreen
        // field; any other host leaves the system UI alone.
        if (getActivity() instanceof ChannelDetailsActivity) {
            ChannelDetailsActivity activity = (ChannelDetailsActivity)getActivity();
            if (activity.isFullscreen) {
                SystemUiHelper.setImmersiveMode(dialog);
            } else {
                SystemUiHelper.applyImmersiveFlags(activity, dialog);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the listener implements the callback interface
        try {
            // This cast fails if getTargetFragment() does not implement MultiButtonListener; when it returns null
            // it succeeds and listener stays null until a button is used.
            listener = (MultiButtonListener) getTargetFragment();

        } catch (ClassCastException e) {
            // The listener doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement Listener");
        }
    }
}
