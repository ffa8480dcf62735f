/*
 * Opens the News group of the test playlist in ChannelListActivity and checks which channels show
 * and in what order under each sort mode. It also covers manual reordering with the D-pad,
 * reloading after the screen is recreated, and search. A new TestPlaylist supplies the stored
 * playlist for each test, and tearDown closes it. Most checks wait with TestSupport.waitFor for
 * the list's adapter to be replaced, because channel lists load off the main thread and come back
 * through the main looper.
 */
package com.fenvivan.ottplah.channelList;

import com.fenvivan.ottplah.TestSupport;

import static com.fenvivan.ottplah.channelList.TestPlaylist.names;
import static com.fenvivan.ottplah.channelList.TestPlaylist.openGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.database.PlaylistDatabase;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.ChannelState;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

    private Application app;
    private TestPlaylist playlist;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        playlist = new TestPlaylist(app);
    }

    @After
    public void tearDown() throws Exception {
        if (playlist != null) {
            playlist.close();
        }
    }

    private static Menu menu(ChannelListActivity activity) {
        // Sort, save and search are items of this toolbar's menu, run by id without touching the
        // screen.
        return ((Toolbar) activity.findViewById(R.id.channel_list_toolbar)).getMenu();
    }

    /**
     * Compares the adapter's identity with the one set before the action, so the wait ends only
     * when a new, non-empty adapter is in place. If none arrives, waitFor gives up after 20 s and
     * the old names are returned.
     */
    private static List<String> sortBy(ChannelListActivity activity, int itemId) throws Exception {
        ListView list = activity.findViewById(R.id.channel_list);
        Object before = list.getAdapter();
        menu(activity).performIdentifierAction(itemId, 0);
        TestSupport.waitFor(() -> list.getAdapter() != before && list.getAdapter().getCount() > 0);
        return names(list);
    }

    @Test
    public void openingGroupShowsItsChannelsFromThePlaylist() throws Exception {
        ChannelListActivity activity = openGroup("News");
        // Only the group's channels, in playlist order (sort "original" is the default).
        assertEquals(Arrays.asList("Beta News", "alpha news", "Gamma"), names(activity.findViewById(R.id.channel_list)));
        assertEquals("News", ((Toolbar) activity.findViewById(R.id.channel_list_toolbar)).getTitle().toString());
    }

    @Test
    public void sortModesOrderTheChannels() throws Exception {
        ChannelListActivity activity = openGroup("News");
        List<Channel> channels = TestSupport.offMain(() -> PlaylistDatabase.getInstance(app).getChannelDao()
                .findByPlaylistAndGroup(playlist.playlist.getId(), "News"));

        // Ascending puts "alpha news" before "Beta News", so case is ignored; by character code
        // alone, 'B' would sort before 'a'.
        assertEquals(Arrays.asList("Gamma", "Beta News", "alpha news"), sortBy(activity, R.id.sort_descending));
        assertEquals(Arrays.asList("alpha news", "Beta News", "Gamma"), sortBy(activity, R.id.sort_ascending));
        assertEquals(Arrays.asList("Beta News", "alpha news", "Gamma"), sortBy(activity, R.id.sort_original));

        // Adaptive: most minutes watched first, unwatched ones after them.
        for (Channel channel : channels) {
            // Gamma gets 5 minutes, alpha news 9 and Beta News 0.
            AppSettings.setMinutesWatched(channel, channel.getName().equals("Gamma") ? 5 : channel.getName().equals("alpha news") ? 9 : 0);
        }
        assertEquals(Arrays.asList("alpha news", "Gamma", "Beta News"), sortBy(activity, R.id.sort_adaptive));

        // Manual: the order saved for the group; refusing the edit prompt shows the list in that order.
        AppSettings.setManualSortIds(Arrays.asList(channels.get(2), channels.get(0), channels.get(1)), "News");
        ListView list = activity.findViewById(R.id.channel_list);
        menu(activity).performIdentifierAction(R.id.sort_manual, 0);
        // idle runs the pending transaction that shows the edit prompt, so findFragmentByTag can
        // find it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sorting_edit");
        Object before = list.getAdapter();
        prompt.getDialog().findViewById(R.id.custom_dialog_negative_button).performClick();
        TestSupport.waitFor(() -> list.getAdapter() != before && list.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("Gamma", "Beta News", "alpha news"), names(list));
        // The group's stored sorting now reads 4.
        assertEquals(4, ChannelState.getChannelListSorting("News"));
    }

    @Test
    public void manualSortingIsEditedWithTheDpadAndSaved() throws Exception {
        ChannelListActivity activity = openGroup("News");
        menu(activity).performIdentifierAction(R.id.sort_manual, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sorting_edit");
        prompt.getDialog().findViewById(R.id.custom_dialog_positive_button).performClick();

        // Edit mode: the reorderable list replaces the normal one.
        RecyclerView sortList = activity.findViewById(R.id.sort_channel_list);
        // Waits until the edit list is shown and has laid out a holder for each of the three rows.
        TestSupport.waitFor(() -> sortList.getVisibility() == View.VISIBLE && sortList.findViewHolderForAdapterPosition(2) != null);
        View beta = sortList.findViewHolderForAdapterPosition(0).itemView;
        // On the focused row, Enter picks it up, two downs move it to the end, Enter drops it.
        assertTrue(beta.requestFocus());
        beta.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(beta.isSelected());
        sortList.focusSearch(beta, View.FOCUS_DOWN);
        sortList.focusSearch(beta, View.FOCUS_DOWN);
        beta.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(beta.isSelected());

        ListView list = activity.findViewById(R.id.channel_list);
        Object before = list.getAdapter();
        menu(activity).performIdentifierAction(R.id.save, 0);
        TestSupport.waitFor(() -> list.getAdapter() != before && list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("alpha news", "Gamma", "Beta News"), names(list));
        // Opening the group again shows the same order, so the saved order outlives this screen.
        assertEquals(Arrays.asList("alpha news", "Gamma", "Beta News"), names(openGroup("News").findViewById(R.id.channel_list)));
    }

    @Test
    public void channelsLoadAgainWhenTheScreenIsRecreated() throws Exception {
        openGroup("News");
        // A turn of the screen: the new activity keeps the view model the old one cleared at its destroy.
        ActivityController<ChannelListActivity> controller = Robolectric.buildActivity(ChannelListActivity.class).setup().recreate();
        ListView list = controller.get().findViewById(R.id.channel_list);
        // The recreated activity has to load its channels again before the list fills.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("Beta News", "alpha news", "Gamma"), names(list));
    }

    @Test
    public void searchFiltersChannelsByName() throws Exception {
        ChannelListActivity activity = openGroup("News");
        ListView list = activity.findViewById(R.id.channel_list);
        MenuItem search = menu(activity).findItem(R.id.search_channel);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // A MeasureSpec of 0 is UNSPECIFIED with no size; measuring and then laying out gives the
        // search view a size, as it would have on screen.
        searchView.measure(0, 0);
        searchView.layout(0, 0, 300, 50);

        // false sets the text without submitting it. "NEWS" matches the two names that contain
        // "news" in any case, but not Gamma.
        searchView.setQuery("NEWS", false);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Beta News", "alpha news"), names(list));

        // An empty query brings back all three channels in their original order.
        searchView.setQuery("", false);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Beta News", "alpha news", "Gamma"), names(list));
    }
}
