package com.fenvivan.ottplah.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the boot, reboot, screen-on and HDMI broadcasts (from the manifest, and from the
 * foreground service while it runs) and opens the app when launch on system startup is set.
 */
public class AutoBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppSettings.isLaunchOnSystemStartup()) {
            return;
        }

        // A receiver has no task of its own, so the activity needs a new one. AutoBootActivity
        // opens the splash screen only when the app was not already open.
        Intent startIntent = new Intent(context, AutoBootActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startIntent);
    }
}
