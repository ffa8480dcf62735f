/*
 * Robolectric tests that check favourites through the channel list screens built from a
 * TestPlaylist fixture. A channel's options dialog toggles whether it appears in the
 * "televizo-fav" group, and the tests check how that group labels rows when favourites from all
 * playlists are shown. Each test gets a fresh fixture in setUp that tearDown closes. The static
 * options() helper opens a channel's options dialog, and ParentalControlTest uses it too. The main
 * looper is idled after each click so that posted work and fragment transactions finish before the
 * lists are read.
 */
package com.fenvivan.ottplah.groups;

import static com.fenvivan.ottplah.channelList.TestPlaylist.names;
import static com.fenvivan.ottplah.channelList.TestPlaylist.openGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.channelList.ChannelListActivity;
import com.fenvivan.ottplah.channelList.TestPlaylist;
import com.fenvivan.ottplah.dialogs.ChannelOptionsDialog;
import com.fenvivan.ottplah.utils.AppSettings;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * Holds the groups and channels named below, such as News with three channels and Sport with
     * "Test Match".
     */
    private TestPlaylist playlist;

    @Before
    public void setUp() throws Exception {
        playlist = new TestPlaylist(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // The null check keeps tearDown from throwing its own error when setUp failed before the
        // assignment.
        if (playlist != null) {
            playlist.close();
        }
    }

    /** Long-presses the row with this name and presses the favourites button of the options dialog. */
    static ChannelOptionsDialog options(ChannelListActivity activity, String name) {
        ListView list = activity.findViewById(R.id.channel_list);
        // The position comes from the row names the list currently shows, so it matches whatever
        // sort and filtering the screen applies.
        int position = names(list).indexOf(name);
        // The long-click listener is called directly, with no row view and with the position also
        // passed as the id, instead of simulating a touch.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // Idling lets the dialog's fragment transaction commit; without it the fragment manager
        // would not yet hold the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the first ChannelOptionsDialog among the activity's fragments.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChannelOptionsDialog) {
                return (ChannelOptionsDialog) fragment;
            }
        }
        // Fails the calling test, naming the channel whose dialog never appeared.
        throw new AssertionError("no options dialog for " + name);
    }

    @Test
    public void togglingFavouriteAddsAndRemovesChannelInFavouritesGroup() throws Exception {
        ChannelListActivity news = openGroup("News");
        // Pressed inside News while the channel is not yet a favourite, so this click adds it.
        options(news, "alpha news").getDialog().findViewById(R.id.channel_options_favourites_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A new activity is opened after the click, so its list is built from the stored
        // favourites.
        ChannelListActivity favourites = openGroup("televizo-fav");
        ListView list = favourites.findViewById(R.id.channel_list);
        // With the all-playlists setting off, the row shows the bare channel name.
        assertEquals(Collections.singletonList("alpha news"), names(list));
        // With favourites from all playlists, the row also names the channel's playlist.
        AppSettings.setFavouritesFromAllPlaylists(true);
        // The favourites screen is reopened so the list is rebuilt under the changed setting.
        ListView shared = openGroup("televizo-fav").findViewById(R.id.channel_list);
        assertEquals(Collections.singletonList("alpha news"), names(shared));
        // getView with no recycled view builds a row straight from the adapter, so its text can be
        // read without laying out the list.
        View row = shared.getAdapter().getView(0, null, shared);
        assertEquals("alpha news (Test)", ((TextView) row.findViewById(R.id.channel_name_channel_list)).getText().toString());
        // Resetting the setting returns the later steps to plain names.
        AppSettings.setFavouritesFromAllPlaylists(false);

        // Toggled off inside the favourites group: the row goes at once and the empty text shows.
        options(favourites, "alpha news").getDialog().findViewById(R.id.channel_options_favourites_button).performClick();
        // Idling lets the removal reach the still-open favourites screen.
        shadowOf(Looper.getMainLooper()).idle();
        // This is the ListView of the screen opened earlier, so the check shows it updates in
        // place without reopening.
        assertTrue(names(list).isEmpty());
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.channels_empty_view).getVisibility());

        // Reopening checks that the removal was stored and not only applied to the open view.
        ChannelListActivity reopened = openGroup("televizo-fav");
        assertTrue(names(reopened.findViewById(R.id.channel_list)).isEmpty());
        // The channel itself stays in its own group.
        assertEquals(Arrays.asList("Beta News", "alpha news", "Gamma"), names(openGroup("News").findViewById(R.id.channel_list)));
    }

    @Test
    public void playlistSuffixIsGreyedWhenTheChannelNameBeginsWithThePlaylistName() throws Exception {
        // "Test Match" begins with the same word as the suffix "(Test)" that the row gets below.
        options(openGroup("Sport"), "Test Match").getDialog().findViewById(R.id.channel_options_favourites_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Turned on after the click, so the channel is already a favourite when the group is
        // opened.
        AppSettings.setFavouritesFromAllPlaylists(true);

        ListView list = openGroup("televizo-fav").findViewById(R.id.channel_list);
        View row = list.getAdapter().getView(0, null, list);
        Spanned name = (Spanned) ((TextView) row.findViewById(R.id.channel_name_channel_list)).getText();
        assertEquals("Test Match (Test)", name.toString());
        // Exactly one ForegroundColorSpan is expected, and it covers only "(Test)", so the leading
        // "Test" of the channel name keeps its normal colour.
        ForegroundColorSpan[] grey = name.getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(1, grey.length);
        assertEquals("(Test)", name.subSequence(name.getSpanStart(grey[0]), name.getSpanEnd(grey[0])).toString());
    }
}
