/*
 * Robolectric tests for the main settings screen and the screens its rows open. startSettings
 * builds the activity and then waits for the list adapter, because the screen fills its list only
 * after background work finishes. click finds a row by its title, performs a real item click, and
 * returns the intent that was started, if any. The tests check several things. Rows that depend on
 * data appear only when EPG sources or watched minutes exist. Confirmation dialogs do the deletes.
 * Rows open the expected activities with the expected extras. Parental control puts a password in
 * front of the playlists row. The setUp method closes the database singletons so that each test
 * begins with fresh instances.
 */
package com.fenvivan.ottplah.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.TestSupport;
import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.database.EpgDatabase;
import com.fenvivan.ottplah.database.PlaylistDatabase;
import com.fenvivan.ottplah.epg.EpgSource;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.EpgUpdateFlags;
import com.fenvivan.ottplah.epg.EpgActivity;
import com.fenvivan.ottplah.epg.EpgSourceActivity;
import com.fenvivan.ottplah.playlists.PlaylistActivity;
import com.fenvivan.ottplah.playlists.SrcPlaylistActivity;
import com.fenvivan.ottplah.utils.AppUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Starts the settings screen and waits until its list, built after two background look-ups, is shown. */
    static SettingsActivity startSettings() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.settings_list);
        // Each round advances the paused main looper by 50 ms and then sleeps 20 ms of real time,
        // so background threads can finish and post their results. At most 200 rounds give about 4
        // s of real waiting before the assertion below fails.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertNotNull("settings list shown", list.getAdapter());
        return settings;
    }

    /** Clicks the row with this title as the user does and returns the screen it started, if any. */
    static Intent click(Activity activity, int listId, String title) {
        ListView list = activity.findViewById(listId);
        // The match is on SettingsItem titles, so rows of other item types are skipped.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof SettingsItem && title.equals(((SettingsItem) item).getTitle())) {
                // The position is passed as both position and id, and the row view is a fresh
                // adapter view. The idle that follows runs the listener's posted work.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                // getNextStartedActivity takes the intent off Robolectric's queue and returns null
                // when the click started nothing. The playlists test relies on that null when the
                // password dialog shows instead.
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        // A missing title fails the test with that title in the message.
        throw new AssertionError("no row " + title);
    }

    /**
     * Compares titles through the resource string, so the test follows whichever locale the screen
     * resolved.
     */
    private static boolean hasRow(SettingsActivity settings, int titleId) {
        ListView list = settings.findViewById(R.id.settings_list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof SettingsItem && settings.getString(titleId).equals(((SettingsItem) item).getTitle())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the row's confirmation dialog by its fragment tag and presses the positive button. It
     * then waits, with the same 200-round loop, until the progress view stops showing or the
     * activity is finishing.
     */
    private static void confirm(SettingsActivity settings, int titleId, String tag) throws Exception {
        click(settings, R.id.settings_list, settings.getString(titleId));
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(R.id.custom_dialog_positive_button).performClick();
        View progress = settings.findViewById(R.id.settings_progress_view);
        // The isFinishing check ends the wait early for confirmations that close the screen, such
        // as deleting the watched minutes.
        for (int i = 0; i < 200 && progress.getVisibility() == View.VISIBLE && !settings.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Before
    public void setUp() {
        // Database instances left open by an earlier test would still point at its files.
        EpgDatabase.closeInstance();
        // The playlist singleton is closed for the same reason.
        PlaylistDatabase.closeInstance();
    }

    @Test
    public void dataEntriesShowOnlyWithDataAndTheirConfirmationsDoTheWork() throws Exception {
        SettingsActivity empty = startSettings();
        // With no data at all, none of the four data-dependent rows may appear.
        assertFalse(hasRow(empty, R.string.item_update_epg_database));
        assertFalse(hasRow(empty, R.string.item_delete_epg_database));
        assertFalse(hasRow(empty, R.string.item_update_playlist));
        assertFalse(hasRow(empty, R.string.item_delete_all_minutes_watched));

        // Room refuses the main thread.
        Thread insert = new Thread(() -> EpgDatabase.getInstance(empty).getSourceDao()
                .insert(new EpgSource("local", "http://127.0.0.1:1/epg.xml", 0, true)));
        // start and join make the insert complete before the second screen reads the database.
        insert.start();
        insert.join();
        // Storing 5 minutes for one channel gives the delete-minutes row something to act on.
        AppSettings.setMinutesWatched(Channel.builder().playlistSource("p").name("n").source("s").groupName("g").build(), 5);
        SettingsActivity settings = startSettings();
        // Waits out any EPG update that EpgUpdateFlags reports as running before the rows are
        // checked, bounded like the other waits.
        for (int i = 0; i < 200 && EpgUpdateFlags.isEpgUpdating(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(hasRow(settings, R.string.item_update_epg_database));
        assertTrue(hasRow(settings, R.string.item_delete_epg_database));
        assertTrue(hasRow(settings, R.string.item_delete_all_minutes_watched));

        // Deleting the EPG data keeps the sources and the screen.
        confirm(settings, R.string.item_delete_epg_database, "SettingsActivity_epg_delete");
        assertEquals(View.GONE, settings.findViewById(R.id.settings_progress_view).getVisibility());
        assertFalse(settings.isFinishing());
        // A one-element array lets the lambda hand its count back, since a captured local must be
        // effectively final.
        int[] sources = new int[1];
        Thread count = new Thread(() -> sources[0] = EpgDatabase.getInstance(settings).getSourceDao().getAll().size());
        count.start();
        count.join();
        // The single source inserted above must still exist after the EPG data is deleted.
        assertEquals(1, sources[0]);

        confirm(settings, R.string.item_delete_all_minutes_watched, "SettingsActivity_minutes_watched_delete");
        // Unlike the EPG delete, this confirmation closes the settings screen.
        assertTrue(settings.isFinishing());
        assertTrue(AppSettings.isMinutesWatchedEmpty());
    }

    @Test
    public void entriesOpenTheirScreensAndFooterShowsVersion() throws Exception {
        SettingsActivity settings = startSettings();

        TextView version = settings.findViewById(R.id.settings_version);
        // Passing the text as the message shows the actual footer if the check fails.
        assertTrue(version.getText().toString(), version.getText().toString().contains("1.8.8.34"));

        Intent playlists = click(settings, R.id.settings_list, settings.getString(R.string.item_all_playlists));
        assertEquals(PlaylistActivity.class.getName(), playlists.getComponent().getClassName());
        // The returned intent is used to start the playlist screen itself, so its add menu item
        // can be clicked.
        PlaylistActivity playlistScreen = Robolectric.buildActivity(PlaylistActivity.class, playlists).setup().get();
        shadowOf(playlistScreen).clickMenuItem(R.id.add_playlist);
        Intent add = shadowOf(playlistScreen).getNextStartedActivity();
        assertEquals(SrcPlaylistActivity.class.getName(), add.getComponent().getClassName());
        // The add action opens the source screen with no extras at all.
        assertNull(add.getExtras());

        Intent epg = click(settings, R.id.settings_list, settings.getString(R.string.item_all_epg));
        assertEquals(EpgActivity.class.getName(), epg.getComponent().getClassName());
        EpgActivity epgScreen = Robolectric.buildActivity(EpgActivity.class, epg).setup().get();
        shadowOf(epgScreen).clickMenuItem(R.id.add_epg);
        Intent addEpg = shadowOf(epgScreen).getNextStartedActivity();
        assertEquals(EpgSourceActivity.class.getName(), addEpg.getComponent().getClassName());
        assertNull(addEpg.getExtras());

        Intent language = click(settings, R.id.settings_list, settings.getString(R.string.item_app_language));
        assertEquals(OptionsActivity.class.getName(), language.getComponent().getClassName());
        // The -1 default makes a missing extra fail the check instead of matching by chance.
        assertEquals(11, language.getIntExtra("OptionsType", -1));

        Intent more = click(settings, R.id.settings_list, settings.getString(R.string.item_more_settings));
        assertEquals(MoreSettingsActivity.class.getName(), more.getComponent().getClassName());
        MoreSettingsActivity moreScreen = Robolectric.buildActivity(MoreSettingsActivity.class, more).setup().get();
        // The title comes from the settings activity's resources. The rows of the more-settings
        // screen are matched against the same strings.
        Intent parental = click(moreScreen, R.id.settings_list, settings.getString(R.string.parental_control_title));
        assertEquals(ParentalControlActivity.class.getName(), parental.getComponent().getClassName());
        Intent buffer = click(moreScreen, R.id.settings_list, settings.getString(R.string.settings_buffer_size_title));
        assertEquals(OptionsActivity.class.getName(), buffer.getComponent().getClassName());
        assertEquals(2, buffer.getIntExtra("OptionsType", -1));
    }

    @Test
    public void allPlaylistsAsksForThePasswordWhileParentalControlIsOn() throws Exception {
        SettingsActivity settings = startSettings();
        AppUtils.saveParentalPassword(settings, "1234");

        // With a password stored, the click opens the password dialog instead of starting an
        // activity, so click returns null.
        assertNull(click(settings, R.id.settings_list, settings.getString(R.string.item_all_playlists)));
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("parentalControlFragment");
        Dialog window = dialog.getDialog();
        EditText password = window.findViewById(R.id.oldPassword);

        // A wrong password is refused: the dialog stays and nothing opens.
        password.setText("9999");
        window.findViewById(R.id.activate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(password.getError());
        assertTrue(window.isShowing());
        // Reading the queue here also confirms that the earlier click left nothing queued.
        assertNull(shadowOf(settings).getNextStartedActivity());

        password.setText("1234");
        window.findViewById(R.id.activate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void confirmedTaskLeftDuringItsDelayHidesTheProgressOnReturn() throws Exception {
        // The source is inserted off the main thread before the screen exists, so the screen finds
        // an EPG source when it starts.
        TestSupport.offMain(() -> {
            EpgDatabase.getInstance(RuntimeEnvironment.getApplication()).getSourceDao()
                    .insert(new EpgSource("local", "http://127.0.0.1:1/epg.xml", 0, true));
            return null;
        });
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        ListView list = settings.findViewById(R.id.settings_list);
        // The test waits both for the list and for any EPG update to end before clicking, as in
        // the data test.
        TestSupport.waitFor(() -> list.getAdapter() != null && !EpgUpdateFlags.isEpgUpdating());

        // Left during the delay of a confirmed EPG delete.
        click(settings, R.id.settings_list, settings.getString(R.string.item_delete_epg_database));
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("SettingsActivity_epg_delete");
        dialog.getDialog().findViewById(R.id.custom_dialog_positive_button).performClick();
        // The activity is paused and stopped right after the confirmation, while the task's delay
        // is still running.
        controller.pause().stop();
        // 1500 ms of real time lets the background delete run and finish while the screen is
        // stopped.
        Thread.sleep(1500);
        // After restart, start and resume, the progress view must reach GONE. waitFor bounds the
        // wait before the final assertion.
        controller.restart().start().resume();
        View progress = settings.findViewById(R.id.settings_progress_view);
        TestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.GONE, progress.getVisibility());
    }
}
