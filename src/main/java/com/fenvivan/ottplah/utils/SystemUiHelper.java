package com.fenvivan.ottplah.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/**
 * Keeps the status and navigation bars out of the way of the player and its dialogs. A dialog has
 * its own window, so it either gets the immersive flags itself or copies those of the activity
 * beneath it; otherwise showing it would bring the bars back.
 */
public class SystemUiHelper {
    // Sticky immersive: the bars stay hidden, and a swipe shows them only for a moment.
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static void setImmersiveMode(Dialog dialog) {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        }
    }

    /**
     * Gives the dialog the activity's current system UI flags, so the bars stay as the activity
     * has them.
     */
    public static void applyImmersiveFlags(Activity activity, Dialog dialog) {
        if (activity != null && dialog != null && dialog.getWindow() != null) {
            int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
            dialog.getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Hides the bars over the activity and, when one is given, over the dialog too.
     */
    public static void hideSystemUi(Activity activity, Dialog dialog) {
        activity.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        setImmersiveMode(dialog);
    }
}
