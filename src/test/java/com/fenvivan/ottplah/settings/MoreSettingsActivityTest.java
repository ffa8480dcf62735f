/*
 * Robolectric tests of MoreSettingsActivity. Entries of its settings list are clicked by title
 * through SettingsActivityTest.click, and each change is read back through AppUtils,
 * AppPreferences, AppSettings and ChannelState. The tests cover plain switches and a pair of start
 * options that exclude each other. They also cover hiding the playlist URL, which needs the
 * parental password to undo, and launch on boot. Launch on boot first asks for the overlay
 * permission, and then a BOOT_COMPLETED broadcast starts AutoBootActivity, which opens
 * SplashScreenTvActivity.
 */
package com.fenvivan.ottplah.settings;

import static com.fenvivan.ottplah.settings.SettingsActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.fenvivan.ottplah.GroupTitles;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.SplashScreenTvActivity;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.AutoBootActivity;
import com.fenvivan.ottplah.utils.ChannelState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MoreSettingsActivityTest {

    /**
     * Each test opens its own fully set-up screen.
     */
    private static MoreSettingsActivity open() {
        return Robolectric.buildActivity(MoreSettingsActivity.class).setup().get();
    }

    @Test
    public void switchesAreStoredWhereTheAppReadsThem() {
        MoreSettingsActivity more = open();
        // Both switches start on, so the clicks below turn them off.
        assertTrue(AppUtils.shouldShowClock(more));
        assertTrue(AppUtils.shouldRebootVideoPlayer(more));

        // Five different switches are each clicked once.
        click(more, R.id.settings_list, more.getString(R.string.settings_show_clock_in_fullscreen));
        click(more, R.id.settings_list, more.getString(R.string.settings_restart_player_on_change_mode_title));
        click(more, R.id.settings_list, more.getString(R.string.item_fullscreen_at_start));
        click(more, R.id.settings_list, more.getString(R.string.settings_app_force_landscape_in_fullscreen_title));
        click(more, R.id.settings_list, more.getString(R.string.settings_favourites_from_all_playlists));
        // The first two go from on to off, and the other three go from off to on.
        assertFalse(AppUtils.shouldShowClock(more));
        assertFalse(AppUtils.shouldRebootVideoPlayer(more));
        assertTrue(AppUtils.isFullScreenAtStart(more));
        assertTrue(AppPreferences.getInstance(more).isForceLandscapeInFullscreen());
        assertTrue(AppSettings.isFavouritesFromAllPlaylists());

        // A second click turns a switch off again.
        click(more, R.id.settings_list, more.getString(R.string.settings_show_clock_in_fullscreen));
        assertTrue(AppUtils.shouldShowClock(more));

        // Starting from favourites and from the last channel exclude each other.
        click(more, R.id.settings_list, more.getString(R.string.settings_app_start_from_favourites, GroupTitles.getFavoritesTitle(more)));
        assertTrue(ChannelState.isStartAppFromFavourites());
        click(more, R.id.settings_list, more.getString(R.string.settings_app_start_from_last_channel));
        // Choosing the last channel clears the favourites start choice.
        assertTrue(ChannelState.isStartAppFromLastChannel());
        assertFalse(ChannelState.isStartAppFromFavourites());
    }

    @Test
    public void showingThePlaylistUrlAgainNeedsTheParentalPassword() {
        MoreSettingsActivity more = open();
        // A parental password is saved so the dialog has one to check against.
        AppUtils.saveParentalPassword(more, "1234");
        String title = more.getString(R.string.settings_hide_playlist_url);

        // Hiding needs no password.
        click(more, R.id.settings_list, title);
        // The first click hides the URL at once, with no dialog.
        assertTrue(AppUtils.isPlaylistUrlHidden(more));

        click(more, R.id.settings_list, title);
        // The second click opens the password dialog under the tag "parentalControlFragment"
        // instead of changing the setting.
        Dialog dialog = ((DialogFragment) more.getSupportFragmentManager().findFragmentByTag("parentalControlFragment")).getDialog();
        EditText password = dialog.findViewById(R.id.oldPassword);
        password.setText("4321");
        dialog.findViewById(R.id.activate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The wrong password sets an error on the field and leaves the URL hidden.
        assertNotNull(password.getError());
        assertTrue(AppUtils.isPlaylistUrlHidden(more));

        // The same dialog is still shown, so its field is reused for the second attempt.
        password.setText("1234");
        dialog.findViewById(R.id.activate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The right password both closes the check and applies the pending change.
        assertFalse(AppUtils.isPlaylistUrlHidden(more));
        // The permission is used up by this one change.
        assertFalse(AppPreferences.getInstance(more).isParentalControlOneTimePermissionEnabled());
    }

    /**
     * The television qualifier runs this test under a TV device configuration.
     */
    @Test
    @Config(qualifiers = "television")
    public void launchOnStartupOpensTheAppOnBootOnlyWhenSet() {
        Application app = RuntimeEnvironment.getApplication();
        // Before the setting is on, a boot broadcast starts no activity.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast to its receivers.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Without the overlay permission it is asked for first and nothing is stored yet.
        MoreSettingsActivity more = open();
        String title = more.getString(R.string.notification_launch_on_boot_title);
        // click returns the intent the screen started, here the request for the overlay
        // permission.
        Intent request = click(more, R.id.settings_list, title);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertFalse(AppSettings.isLaunchOnSystemStartup());

        // ShadowSettings makes the overlay permission appear granted before the result comes back.
        ShadowSettings.setCanDrawOverlays(true);
        // Only when the permission result arrives is the setting stored.
        shadowOf(more).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(AppSettings.isLaunchOnSystemStartup());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot broadcast now starts AutoBootActivity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoBootActivity.class.getName(), started.getComponent().getClassName());
        // AutoBootActivity is built with the intent that started it and opens
        // SplashScreenTvActivity in turn.
        AutoBootActivity boot = Robolectric.buildActivity(AutoBootActivity.class, started).setup().get();
        assertEquals(SplashScreenTvActivity.class.getName(),
                shadowOf(boot).getNextStartedActivity().getComponent().getClassName());

        // Turned off in the screen, a boot opens nothing.
        click(more, R.id.settings_list, title);
        // The setting turns off without any permission step.
        assertFalse(AppSettings.isLaunchOnSystemStartup());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
