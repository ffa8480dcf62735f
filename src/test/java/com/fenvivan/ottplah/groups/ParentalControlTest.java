/*
 * Robolectric tests of parental blocking, for a single channel through its options dialog and for
 * a whole group through the home screen's group options. setUp saves the parental password "1234"
 * and turns on hiding of blocked groups and channels, so a blocked channel drops out of the lists.
 * find() idles the main looper and returns the first fragment of a given type. enterPassword()
 * types into the password dialog and reports a refusal through the field's error. channel() reads
 * a channel from the database off the main thread so that AppSettings.isBlocked can be checked on
 * it. The group test closes MainActivity while the block is still running and collects RxJava
 * errors to show that it completes cleanly.
 */
package com.fenvivan.ottplah.groups;

import com.fenvivan.ottplah.TestSupport;

import static com.fenvivan.ottplah.channelList.TestPlaylist.names;
import static com.fenvivan.ottplah.channelList.TestPlaylist.openGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenvivan.ottplah.MainActivity;
import com.fenvivan.ottplah.ParentalControlDialog;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.channelList.ChannelListActivity;
import com.fenvivan.ottplah.channelList.TestPlaylist;
import com.fenvivan.ottplah.database.PlaylistDatabase;
import com.fenvivan.ottplah.groupoptions.GroupOptionsDialogFragment;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {

    private Application app;
    private TestPlaylist playlist;
    /**
     * Kept so a test can switch hiding of blocked channels off and on halfway through.
     */
    private AppPreferences preferences;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        playlist = new TestPlaylist(app);
        // Parental control on (a password is set), blocked groups and channels hidden.
        AppUtils.saveParentalPassword(app, "1234");
        // The preferences object is fetched after the password is saved; the hiding flags below
        // are set on it.
        preferences = AppPreferences.getInstance(app);
        preferences.setHideBlockedGroups(true);
        preferences.setHideBlockedChannels(true);
    }

    @After
    public void tearDown() throws Exception {
        if (playlist != null) {
            playlist.close();
        }
    }

    /**
     * Idling first commits pending fragment transactions, and type.cast gives the caller the
     * concrete dialog type without an unchecked cast.
     */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Types a password into the dialog and presses its action button; returns whether the dialog refused it. */
    private static boolean enterPassword(DialogFragment passwordDialog, String password) {
        Dialog dialog = passwordDialog.getDialog();
        EditText field = dialog.findViewById(R.id.oldPassword);
        // The error is cleared first so that a refusal from an earlier attempt in the same dialog
        // is not read as a refusal of this one.
        field.setError(null);
        field.setText(password);
        dialog.findViewById(R.id.activate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A refusal leaves the dialog open with an error on the field, which is why callers can
        // retry on the same fragment.
        return field.getError() != null;
    }

    private Channel channel(String group, String name) throws Exception {
        // The query runs through TestSupport.offMain rather than on the test thread and is
        // filtered by the fixture's playlist id and the group name; the loop below then picks the
        // exact channel name.
        List<Channel> channels = TestSupport.offMain(() -> PlaylistDatabase.getInstance(app).getChannelDao()
                .findByPlaylistAndGroup(playlist.playlist.getId(), group));
        for (Channel channel : channels) {
            if (channel.getName().equals(name)) {
                return channel;
            }
        }
        // The missing channel name becomes the failure message.
        throw new AssertionError(name);
    }

    @Test
    public void blockedChannelIsHiddenAndUnblockedOnlyWithTheRightPassword() throws Exception {
        ChannelListActivity news = openGroup("News");
        // The parental button of the channel's options dialog brings up the ParentalControlDialog
        // that find() picks up next.
        FavouritesTest.options(news, "Gamma").getDialog().findViewById(R.id.channel_options_parental_button).performClick();
        ParentalControlDialog passwordDialog = find(news.getSupportFragmentManager(), ParentalControlDialog.class);

        // "0000" is refused, and the channel is still unblocked afterwards, so a wrong password
        // changes nothing.
        assertTrue("wrong password refused", enterPassword(passwordDialog, "0000"));
        assertFalse(AppSettings.isBlocked(channel("News", "Gamma")));
        // Ask for the password every time (no session), so the unblock below asks again.
        ((android.widget.CheckBox) passwordDialog.getDialog().findViewById(R.id.passwordFrequency)).setChecked(true);
        // The right password returns false because no error is set, and the block is applied.
        assertFalse(enterPassword(passwordDialog, "1234"));

        assertTrue(AppSettings.isBlocked(channel("News", "Gamma")));
        // The News screen opened before the block already omits Gamma, so the open list updates
        // without reopening.
        assertEquals(Arrays.asList("Beta News", "alpha news"), names(news.findViewById(R.id.channel_list)));
        // A freshly opened News screen and the "televizo-all" group both leave Gamma out as well.
        assertEquals(Arrays.asList("Beta News", "alpha news"), names(openGroup("News").findViewById(R.id.channel_list)));
        assertFalse(names(openGroup("televizo-all").findViewById(R.id.channel_list)).contains("Gamma"));

        // Shown again (red) once blocked channels are not hidden; unblocking asks for the password.
        preferences.setHideBlockedChannels(false);
        // Reopened after the hiding preference changed, so Gamma is listed again while still
        // blocked.
        ChannelListActivity all = openGroup("News");
        assertEquals(Arrays.asList("Beta News", "alpha news", "Gamma"), names(all.findViewById(R.id.channel_list)));
        FavouritesTest.options(all, "Gamma").getDialog().findViewById(R.id.channel_options_parental_button).performClick();
        passwordDialog = find(all.getSupportFragmentManager(), ParentalControlDialog.class);
        // Unblocking also checks the password: "4321" is refused and the channel stays blocked.
        assertTrue(enterPassword(passwordDialog, "4321"));
        assertTrue(AppSettings.isBlocked(channel("News", "Gamma")));
        // The same dialog accepts "1234", and the block is lifted.
        assertFalse(enterPassword(passwordDialog, "1234"));
        assertFalse(AppSettings.isBlocked(channel("News", "Gamma")));

        preferences.setHideBlockedChannels(true);
        // Hiding is back on, yet Gamma stays listed because it is no longer blocked.
        assertEquals(Arrays.asList("Beta News", "alpha news", "Gamma"), names(openGroup("News").findViewById(R.id.channel_list)));
    }

    @Test
    public void groupBlockStartedOnTheHomeScreenFinishesAfterTheScreenIsClosed() throws Exception {
        // setup() runs the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView groups = main.findViewById(R.id.groups_list);
        // The wait is for more than three groups, so that real playlist groups have loaded and the
        // search below can reach News.
        TestSupport.waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() > 3);
        // Set before the block starts; this test never answers a password dialog.
        preferences.setParentalControlPasswordSessionSaved(true);
        // Linear search for the adapter position whose Group is named News.
        int news = 0;
        while (!"News".equals(((Group) groups.getAdapter().getItem(news)).getName())) {
            news++;
        }
        groups.getOnItemLongClickListener().onItemLongClick(groups, null, news, news);
        // The group options dialog is looked up in the child fragment manager of
        // main.groupFragment, not in the activity's own manager.
        GroupOptionsDialogFragment options = find(main.groupFragment.getChildFragmentManager(), GroupOptionsDialogFragment.class);
        options.getDialog().findViewById(R.id.group_options_parental_button).performClick();

        // The home screen closes during the block's one-second delay.
        List<Throwable> errors = new ArrayList<>();
        // The RxJava global error handler collects errors that would otherwise be delivered
        // nowhere, so failures after the screen is destroyed can be asserted on.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            // The screen is destroyed right after the block starts, inside the one-second delay.
            controller.pause().stop().destroy();
            View progress = main.binding.progressView.getRoot();
            // The wait ends on the first collected error or when the progress view is hidden,
            // whichever comes first.
            TestSupport.waitFor(() -> !errors.isEmpty() || progress.getVisibility() == View.GONE);
        } finally {
            // Resetting in finally keeps the collecting handler from leaking into other tests even
            // when the wait fails.
            RxJavaPlugins.setErrorHandler(null);
        }
        assertTrue(errors.toString(), errors.isEmpty());
        // Gamma is a channel of News, so blocking the group leaves its channels blocked.
        assertTrue(AppSettings.isBlocked(channel("News", "Gamma")));
    }
}
