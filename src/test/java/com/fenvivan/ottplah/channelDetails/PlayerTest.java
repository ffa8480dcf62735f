/*
 * Plays channels from a playlist served by a local HTTP server in ChannelDetailsActivity. It
 * checks stream choice, guide texts, catch-up archive URLs, zapping, the channel popup, stream
 * retries and resize modes. Each test first runs loadChannels, which stores the playlist, reads
 * its channels and runs the EPG update against the same server, and then opens a channel through
 * ChannelState. The server logs each request URI and answers only the playlist and the guide, so
 * every stream path gets 404, and the retry test depends on that. Guide times are offsets from a
 * now taken once per test.
 */
package com.fenvivan.ottplah.channelDetails;

import com.fenvivan.ottplah.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvivan.ottplah.EpgUpdater;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.channelSort.ChannelSortDialog;
import com.fenvivan.ottplah.database.EpgDatabase;
import com.fenvivan.ottplah.database.PlaylistDatabase;
import com.fenvivan.ottplah.epg.EpgProgram;
import com.fenvivan.ottplah.groups.Group;
import com.fenvivan.ottplah.playlists.Playlist;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelListUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.EpgUpdateFlags;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private HttpServer server;
    /**
     * Built from the port the server was given; every playlist, guide and expected stream URL
     * derives from it.
     */
    private String base;
    /**
     * Epoch seconds fixed at setup, so the guide, the archive URLs and the asserts all agree even
     * as the clock moves on.
     */
    private long now;
    /**
     * Holds request URIs as received, path plus query, and is locked on itself because the
     * server's handler thread adds to it.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Set by open so that stop can tear the activity down before the static singletons are closed.
     */
    private ActivityController<ChannelDetailsActivity> controller;

    @Before
    public void startServer() throws Exception {
        PlaylistDatabase.closeInstance();
        EpgDatabase.closeInstance();
        // Android installs the providers the manifest declares at start; Robolectric needs to be told.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.fenvivan.ottplah.com.squareup.picasso");
        now = AppUtils.getCurrentEpochSeconds();
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            synchronized (requests) {
                requests.add(exchange.getRequestURI().toString());
            }
            byte[] body;
            int code = 200;
            // Only the playlist and guide paths are served; anything else, including every stream,
            // is answered with 404 and a short body.
            if (exchange.getRequestURI().getPath().equals("/list.m3u")) {
                body = playlist().getBytes(StandardCharsets.UTF_8);
            } else if (exchange.getRequestURI().getPath().equals("/epg.xml")) {
                body = guide().getBytes(StandardCharsets.UTF_8);
            } else {
                body = "not here".getBytes(StandardCharsets.UTF_8);
                code = 404;
            }
            // The length is announced first, so the whole body must be written before close.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        if (controller != null) {
            // Pause, stop and destroy, in that order, walk the activity through the normal end of
            // its lifecycle.
            controller.pause().stop().destroy();
        }
        server.stop(0);
        // The app keeps its databases and the EPG updater in static singletons.
        PlaylistDatabase.closeInstance();
        EpgDatabase.closeInstance();
        EpgUpdater.clearInstance();
    }

    /**
     * Defines three channels: First News with guide id one; Second News with guide id two and
     * catch-up attributes; and Tone in Radio with no guide id. url-tvg in the header points the
     * EPG update at this server's guide.
     */
    private String playlist() {
        return "#EXTM3U url-tvg=\"" + base + "/epg.xml\"\n"
                + "#EXTINF:-1 tvg-id=\"one\" group-title=\"News\",First News\n" + base + "/live/one.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"two\" group-title=\"News\" catchup=\"append\" catchup-days=\"2\""
                + " catchup-source=\"?from=${start}&len=${duration}\",Second News\n" + base + "/live/two.m3u8\n"
                + "#EXTINF:-1 group-title=\"Radio\",Tone\n" + base + "/s/tone.aac\n";
    }

    private String programme(String channel, long start, long stop, String title) {
        // Formats epoch seconds as XMLTV times in UTC; for example, 0 becomes "19700101000000
        // +0000". Seconds are multiplied by 1000 because Date takes milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "<programme start=\"" + format.format(new Date(start * 1000)) + "\" stop=\""
                + format.format(new Date(stop * 1000)) + "\" channel=\"" + channel + "\"><title>" + title
                + "</title><desc>About " + title + "</desc></programme>\n";
    }

    /**
     * Channel one's Morning Show runs from 10 min ago to 50 min ahead, so it is on air. Channel
     * two spans from three days back, outside its two catch-up days, through the programme on air
     * to one still to come.
     */
    private String guide() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n"
                + "<channel id=\"one\"><display-name>First News</display-name></channel>\n"
                + "<channel id=\"two\"><display-name>Second News</display-name></channel>\n"
                + programme("one", now - 600, now + 3000, "Morning Show")
                + programme("one", now + 3000, now + 6600, "Noon Show")
                + programme("two", now - 3 * 86400 - 3600, now - 3 * 86400, "Too Old")
                + programme("two", now - 86400, now - 86400 + 1800, "Yesterday Film")
                + programme("two", now - 3600, now - 150, "Last Hour")
                + programme("two", now - 150, now + 3450, "On Air")
                + programme("two", now + 3450, now + 7050, "Later")
                + "</tv>\n";
    }

    /**
     * Stores the playlist as the active one, loads its channels the way the channel list does and
     * runs the EPG update for the guide the playlist names.
     */
    private List<Channel> loadChannels() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = Playlist.builder().name("Test").source(base + "/list.m3u")
                .isDefault(true).isEnabled(true).updateFrequency(3).build();
        AtomicReference<List<Channel>> channels = new AtomicReference<>();
        // The insert and the channel query share one worker thread, because Room refuses the main
        // thread, and the insert must come first.
        Thread loader = new Thread(() -> {
            PlaylistDatabase.getInstance(context).getPlaylistDao().insert(playlist);
            channels.set(ChannelListUtils.getChannels(context, "televizo-all"));
        });
        loader.start();
        // Waits up to 20 s; a loader still running after that leaves the result null.
        loader.join(20000);
        // The update reads the guide that the stored playlist names, so it has to run after the
        // insert.
        EpgUpdater.getInstance().update(context);
        // Waits, for up to 20 s, until EpgUpdateFlags no longer reports an update in progress.
        TestSupport.waitFor(() -> !EpgUpdateFlags.isEpgUpdating());
        return channels.get();
    }

    private static Channel channel(List<Channel> channels, String name) {
        for (Channel channel : channels) {
            if (channel.getName().equals(name)) {
                return channel;
            }
        }
        // Fails the test, instead of returning null, when no channel has exactly that name.
        throw new AssertionError("no channel " + name);
    }

    private ChannelDetailsActivity open(Channel channel) {
        ChannelState.setCurrentChannel(channel);
        // The activity is built without an intent, so the channel it plays comes only from the
        // ChannelState set just above; setup runs it through create, start, resume and visible.
        controller = Robolectric.buildActivity(ChannelDetailsActivity.class).setup();
        return controller.get();
    }

    /**
     * A click smooth-scrolls the row to the top; without a screen the list never moves and the
     * scroller reposts itself for ever, so the list is taken off the window once clicked.
     */
    private static void detach(ListView list) {
        ((ViewGroup) list.getParent()).removeView(list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String playing(ChannelDetailsActivity activity) {
        // Reads the URI of the media item the player holds now, query included, so archive URLs
        // compare in full.
        return activity.player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private static List<String> titles(ArrayAdapter<EpgProgram> adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).getTitle());
        }
        return titles;
    }

    private static String text(ChannelDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensThePlayerOnTheCurrentChannelsStream() throws Exception {
        ChannelDetailsActivity activity = open(channel(loadChannels(), "First News"));

        assertNotNull(activity.player);
        assertEquals(base + "/live/one.m3u8", playing(activity));
        assertEquals("First News", activity.getSupportActionBar().getTitle().toString());
        // The title appears once the guide lookup completes; Morning Show is the programme airing
        // at now.
        TestSupport.waitFor(() -> text(activity, R.id.translation_name).equals("Morning Show"));
        assertEquals("Morning Show", text(activity, R.id.translation_name));
        // The player still requests the stream even though the server answers 404.
        TestSupport.waitFor(() -> requests.contains("/live/one.m3u8"));
        assertTrue(requests.contains("/live/one.m3u8"));
    }

    @Test
    public void plainFileLinkPlaysAsAProgressiveStream() throws Exception {
        ChannelDetailsActivity activity = open(channel(loadChannels(), "Tone"));

        // Tone's link is played unchanged; only the request reaching the server is checked, not
        // the 404 it gets back.
        assertEquals(base + "/s/tone.aac", playing(activity));
        TestSupport.waitFor(() -> requests.contains("/s/tone.aac"));
        assertTrue(requests.contains("/s/tone.aac"));
    }

    @Test
    public void catchUpListsTheLastDaysAndPlaysTheArchiveUrl() throws Exception {
        Channel second = channel(loadChannels(), "Second News");
        assertEquals(3, second.getCatchupType());
        // 2 is the catchup-days value from the playlist entry.
        assertEquals(2, second.getCatchupDays());
        ChannelDetailsActivity activity = open(second);
        assertEquals(base + "/live/two.m3u8", playing(activity));

        TestSupport.waitFor(() -> activity.detailsFragment != null && activity.detailsFragment.adapter != null
                && activity.detailsFragment.adapter.getCount() > 0);
        // Newest first; nothing older than the catch-up days and nothing still to come.
        assertEquals(Arrays.asList("On Air", "Last Hour", "Yesterday Film"), titles(activity.detailsFragment.adapter));

        // Picking a past programme plays the append template filled with its start and length.
        ListView list = activity.findViewById(R.id.list_archive);
        // Position 2 is Yesterday Film in the newest-first list. Its start, now − 86400, and its
        // 1800 s length fill ${start} and ${duration} in the catch-up source appended to the live
        // URL.
        list.performItemClick(null, 2, 2);
        long start = now - 86400;
        assertEquals(base + "/live/two.m3u8?from=" + start + "&len=1800", playing(activity));
        assertTrue(activity.isArchiveMode);
        assertEquals("Yesterday Film", text(activity, R.id.translation_name));

        // In the programme still on air, fast forward stops at the part already recorded, and the
        // debounced seek reopens the archive from there.
        list.performItemClick(null, 0, 0);
        detach(list);
        assertEquals("On Air", text(activity, R.id.translation_name));
        SeekBar seekBar = activity.findViewById(R.id.channel_progress_current);
        // On Air began at now − 150, so about 150 s are in the archive; the upper bound of 180
        // leaves room for the seconds the test itself takes.
        int recorded = seekBar.getSecondaryProgress();
        assertTrue(recorded >= 150 && recorded < 180);
        // Four presses would ask for 240 s, which is past the recorded part, so the bar is
        // expected to stop at the recorded limit.
        for (int i = 0; i < 4; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
            if (i == 1) {
                // Two steps of 60 s from the programme's start add up in the offset label.
                assertEquals("+2:00", text(activity, R.id.seek_minutes));
            }
        }
        assertEquals(recorded, seekBar.getProgress());
        // 1300 ms of looper time lets the debounced seek fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        // Worked example: if recorded is 160, from is now + 10 and len is now + 3450 − from =
        // 3440, the rest of On Air.
        long from = now - 150 + recorded;
        assertEquals(base + "/live/two.m3u8?from=" + from + "&len=" + (now + 3450 - from), playing(activity));
    }

    @Test
    public void zappingShowsTheNextChannelsProgrammesInTheLiveTab() throws Exception {
        ChannelState.setCurrentGroup(Group.builder().name("News").build());
        ChannelDetailsActivity activity = open(channel(loadChannels(), "First News"));
        TestSupport.waitFor(() -> activity.channelList != null && activity.epgFragment.adapter.getCount() > 0);
        // The live tab lists First News's current and coming programmes.
        assertEquals(Arrays.asList("Morning Show", "Noon Show"), titles(activity.epgFragment.adapter));

        // CHANNEL_UP steps within the current group set above, News, from First News to Second
        // News.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals("Second News", ChannelState.getCurrentChannel().getName());
        TestSupport.waitFor(() -> activity.epgFragment != null && activity.epgFragment.adapter.getCount() > 0);
        // Last Hour ended at now − 150 and is left out, so On Air and Later remain.
        assertEquals(Arrays.asList("On Air", "Later"), titles(activity.epgFragment.adapter));
    }

    @Test
    public void channelPopupClosedRightAfterSteppingToAnotherGroupStaysClosed() throws Exception {
        ChannelState.setCurrentGroup(Group.builder().name("News").build());
        ChannelDetailsActivity activity = open(channel(loadChannels(), "First News"));
        activity.findViewById(R.id.controls_channel_list).performClick();
        // idle runs the pending fragment work, so that optionsDialog and its dialog exist.
        shadowOf(Looper.getMainLooper()).idle();
        ChannelSortDialog popup = activity.optionsDialog;
        popup.getDialog().findViewById(R.id.popup_group_right).performClick();
        popup.dismiss();
        // The arrow's tint is reset 300 ms after the step, after the popup's views are gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(popup.isAdded());
    }

    @Test
    public void failedStreamIsRetriedAndCountedUpToFive() throws Exception {
        ChannelDetailsActivity activity = open(channel(loadChannels(), "First News"));

        // The first failure reloads silently; the next ones show the attempt and retry after 2 s.
        TestSupport.waitFor(() -> text(activity, R.id.source_reload_text).equals("Reloading. Attempt 1 of 5"));
        assertEquals("Reloading. Attempt 1 of 5", text(activity, R.id.source_reload_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reload_view_items).getVisibility());
        TestSupport.waitFor(() -> text(activity, R.id.source_reload_text).equals("Reloading. Attempt 2 of 5"));
        assertEquals("Reloading. Attempt 2 of 5", text(activity, R.id.source_reload_text));
        // After the retries the player still holds the same live URL.
        assertEquals(base + "/live/one.m3u8", playing(activity));
    }

    @Test
    @Config(qualifiers = "land")
    public void resizeCyclesThroughTheModesAndIsSavedPerChannel() throws Exception {
        List<Channel> channels = loadChannels();
        ChannelDetailsActivity activity = open(channel(channels, "First News"));
        PlayerView video = activity.findViewById(R.id.video_view);
        // Scaling is read per channel and per orientation, and the land qualifier fixes the
        // orientation used here.
        int orientation = activity.getResources().getConfiguration().orientation;

        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.controls_aspect_ratio).performClick();
            seen.add(video.getResizeMode());
            // Each click's mode is saved at once for the current channel.
            assertEquals(video.getResizeMode(), AppSettings.getVideoScaling(ChannelState.getCurrentChannel(), orientation, false));
        }
        // fit -> fill -> zoom -> fixed height -> fixed width -> fit
        assertEquals(Arrays.asList(AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
                AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
                AspectRatioFrameLayout.RESIZE_MODE_FIT), seen);
        // A sixth click wraps from fit back to fill, and only First News's saved value changes;
        // Second News keeps fit.
        activity.findViewById(R.id.controls_aspect_ratio).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, AppSettings.getVideoScaling(channel(channels, "First News"), orientation, false));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, AppSettings.getVideoScaling(channel(channels, "Second News"), orientation, false));
    }
}
