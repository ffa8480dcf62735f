/*
 * Runs a started, unbound service in the foreground for one of two jobs, chosen by the intent
 * action: an EPG update start holds a ten-minute partial wake lock, and a boot-launch start
 * registers a runtime receiver for boot, reboot, screen-on and HDMI audio broadcasts. Both start
 * actions create the notification channel before posting the ongoing notification, and the
 * launch-on-boot setting picks the texts for both. Stop actions leave the foreground, stop the
 * service and release the lock, and onDestroy repeats the release and the unregistering. The wake
 * lock helpers do nothing until onCreate has set the power manager.
 */
package com.fenvivan.ottplah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.fenvivan.ottplah.utils.AutoBootActivity;
import com.fenvivan.ottplah.utils.AutoBootReceiver;
import com.fenvivan.ottplah.utils.AppSettings;

public class ForegroundService extends Service {
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private BroadcastReceiver bootReceiver;
    private IntentFilter bootIntentFilter;

    public interface ServiceActions {
        /**
         * Each action is the package prefix plus a suffix. onStartCommand compares the incoming
         * action to these by equals, so callers must send exactly these strings.
         */
        String startEpgUpdateAction = "com.fenvivan.ottplah".concat(".action.START_EPG_UPDATE");
        String stopEpgUpdateAction = "com.fenvivan.ottplah".concat(".action.STOP_EPG_UPDATE");
        String startLaunchOnBootAction = "com.fenvivan.ottplah".concat(".action.START_LAUNCH_ON_BOOT");
        String stopLaunchOnBootAction = "com.fenvivan.ottplah".concat(".action.STOP_LAUNCH_ON_BOOT");
    }

    private void startForegroundNotification() {
        String notificationTitle, notificationDescription;
        // The setting is read on every call, so it decides the title when the notification is
        // posted. With launch-on-boot enabled, even an EPG update start shows the boot title and
        // sets no content text.
        boolean launchOnBootOption = AppSettings.isLaunchOnSystemStartup();

        if (launchOnBootOption) {
            notificationTitle = getString(R.string.notification_launch_on_boot_title);
            notificationDescription = "";
        } else {
            notificationTitle = getString(R.string.notification_epg_is_updating_title);
            notificationDescription = getString(R.string.notification_epg_is_updating_description);
        }

        Intent notificationIntent = new Intent(this, AutoBootActivity.class);
        // Tapping the notification opens AutoBootActivity; request code 0 and flags 0 are passed
        // as given.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // This channel id must match the one created in createNotificationChannel. On API 26 and
        // later the notification is posted to that channel, which is why onStartCommand creates
        // the channel first.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.fenvivan.ottplah");
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_status_bar);
        builder.setColor(getResources().getColor(R.color.colorPrimary));
        builder.setTicker(getString(R.string.app_name));
        builder.setContentTitle(notificationTitle);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (!launchOnBootOption) {
            builder.setContentText(notificationDescription);
        }

        Notification notification = builder.build();

        // The id 12030 is fixed, so a repeated start replaces the same foreground notification
        // instead of adding a second one.
        startForeground(12030, notification);
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26. On older versions this method does
        // nothing, and the builder's priority applies instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String notificationTitle, notificationDescription;
            boolean launchOnBootOption = AppSettings.isLaunchOnSystemStartup();

            if (launchOnBootOption) {
                notificationTitle = getString(R.string.notification_launch_on_boot_title);
                notificationDescription = "";
            } else {
                notificationTitle = getString(R.string.notification_epg_update_title);
                notificationDescription = getString(R.string.notification_epg_update_description);
            }

            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel = new NotificationChannel("com.fenvivan.ottplah", notificationTitle, importance);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // The boot variant leaves the channel description unset, matching its empty
            // description string.
            if (!launchOnBootOption) {
                notificationChannel.setDescription(notificationDescription);
            }

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    private void acquireWakeLock() {
        if (powerManager != null) {
            // The lock is created again on each EPG start, after the previous one is released;
            // with reference counting off, one release frees it however often it was acquired.
            releaseWakeLock();
            // Timeout is 600000 ms, which is ten minutes, so the lock frees itself even if no stop
            // action ever arrives.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Televizo:foreground");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(600000);
        }
    }

    private void releaseWakeLock() {
        // Both checks guard against a call before onCreate or before any EPG start has created a
        // lock.
        if (powerManager != null && wakeLock != null){
            wakeLock.release();
        }
    }

    private void unregisterBootReceiver() {
        if (bootReceiver != null) {
            // The field is cleared after unregistering, so a second call here does nothing.
            unregisterReceiver(bootReceiver);
            bootReceiver = null;
        }
    }

    /**
     * The filter is built once and cached in its field. The receiver field is cleared on
     * unregister, so the next registration creates a fresh AutoBootReceiver.
     */
    public void registerBootReceiver() {
        if (bootReceiver == null) {
            bootReceiver = new AutoBootReceiver();
        }

        if (bootIntentFilter == null) {
            bootIntentFilter = new IntentFilter();
            bootIntentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
            bootIntentFilter.addAction(Intent.ACTION_REBOOT);
            bootIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
            bootIntentFilter.addAction("android.intent.action.QUICKBOOT_POWERON");
            bootIntentFilter.addAction("android.media.action.HDMI_AUDIO_PLUG");

            // ACTION_LOCKED_BOOT_COMPLETED exists only from API 24, so it is added only there.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                bootIntentFilter.addAction(Intent.ACTION_LOCKED_BOOT_COMPLETED);
            }

            // A higher priority runs this receiver earlier than lower-priority receivers of
            // ordered broadcasts.
            bootIntentFilter.setPriority(1000);
        }

        registerReceiver(bootReceiver, bootIntentFilter);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The wake lock helpers check this field, so they do nothing before this point.
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        // The receiver is registered at runtime, so it can't outlive the service whatever the
        // boot launch setting.
        unregisterBootReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a START_STICKY restart the system passes a null intent, and that case does nothing
        // here: no notification, lock or receiver.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(ServiceActions.startEpgUpdateAction) ||
                    intent.getAction().equals(ServiceActions.startLaunchOnBootAction)) {
                createNotificationChannel();
                startForegroundNotification();

                // Of the two start actions, only the EPG update takes the wake lock and only the
                // boot launch registers the receiver.
                if (intent.getAction().equals(ServiceActions.startEpgUpdateAction)) {
                    acquireWakeLock();
                }

                if (intent.getAction().equals(ServiceActions.startLaunchOnBootAction)) {
                    registerBootReceiver();
                }

            } else if (intent.getAction().equals(ServiceActions.stopEpgUpdateAction) ||
                    intent.getAction().equals(ServiceActions.stopLaunchOnBootAction)) {
                // The true argument removes the notification as well. stopSelf ends the service
                // whichever job it was running, and onDestroy later releases and unregisters
                // again. Both helpers tolerate being called twice.
                stopForeground(true);
                stopSelf();
                releaseWakeLock();

                // Even an EPG stop unregisters the receiver, through onDestroy, once stopSelf
                // takes effect. This call only does it sooner.
                if (intent.getAction().equals(ServiceActions.stopLaunchOnBootAction)) {
                    unregisterBootReceiver();
                }
            }
        }
        // If the process is killed, the system recreates the service with a null intent, which
        // onStartCommand ignores.
        return Service.START_STICKY;
    }
}
