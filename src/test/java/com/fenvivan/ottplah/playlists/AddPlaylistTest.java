/*
 * Robolectric tests that add an M3U playlist by URL through SrcPlaylistActivity and then check
 * what MainActivity shows for it. setUp closes both database singletons, loads the two-groups.m3u
 * resource and serves it at /list.m3u from an in-process HttpServer on a free loopback port.
 * tearDown stops the server and closes the databases again. One test saves and imports the
 * playlist, one leaves the form while the save runs, and one checks a playlist whose link returns
 * 404.
 */
package com.fenvivan.ottplah.playlists;

import com.fenvivan.ottplah.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivan.ottplah.MainActivity;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.database.EpgDatabase;
import com.fenvivan.ottplah.database.PlaylistDatabase;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
public class AddPlaylistTest {

    /**
     * Started anew for each test and stopped in tearDown.
     */
    private HttpServer server;
    /**
     * The full link to the served playlist, built once the port is known.
     */
    private String url;

    @Before
    public void setUp() throws Exception {
        PlaylistDatabase.closeInstance();
        EpgDatabase.closeInstance();
        byte[] body;
        // The file is read once, and the same bytes are sent for every request.
        try (InputStream in = getClass().getResourceAsStream("/playlists/two-groups.m3u")) {
            body = in.readAllBytes();
        }
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler; a request for any other path gets a 404 from the server,
        // which the third test relies on.
        server.createContext("/list.m3u", exchange -> {
            // The fixed length sent in the headers equals the byte count written below.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The port is read back from the bound address because it was chosen at start.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
    }

    @After
    public void tearDown() {
        server.stop(0);
        PlaylistDatabase.closeInstance();
        EpgDatabase.closeInstance();
    }

    @Test
    public void savedPlaylistIsImportedAndItsGroupsShowOnHomeScreen() throws Exception {
        SrcPlaylistActivity form = Robolectric.buildActivity(SrcPlaylistActivity.class).setup().get();
        // The action-bar title confirms the form opened in its M3U-creation mode.
        assertEquals(form.getString(R.string.playlist_create_m3u8), form.getSupportActionBar().getTitle().toString());
        ((EditText) form.findViewById(R.id.url_playlist_name)).setText("Local TV");
        ((EditText) form.findViewById(R.id.url_playlist_src)).setText(url);
        // Saving runs through the menu item, as a user would.
        shadowOf(form).clickMenuItem(R.id.save);
        // The save finishes asynchronously; waitFor polls until the form calls finish.
        TestSupport.waitFor(form::isFinishing);
        assertTrue(form.isFinishing());

        // Room refuses the main thread; the app reads on workers too.
        List<Playlist> stored = TestSupport.offMain(() -> PlaylistDatabase.getInstance(form).getPlaylistDao().getAll());
        // Exactly one playlist is stored, with the typed name and link.
        assertEquals(1, stored.size());
        assertEquals("Local TV", stored.get(0).getName());
        assertEquals(url, stored.get(0).getSource());

        // Back on the home screen the new playlist becomes the default one and is imported.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.groups_list);
        // The wait is for the adapter to exist and hold rows, which happens only after the import.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        List<String> counts = new ArrayList<>();
        // Rows are built directly through getView, reading each group's name and count.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.list_name)).getText().toString());
            counts.add(((TextView) row.findViewById(R.id.list_more)).getText().toString());
        }
        // The two built-in groups come first, followed by the playlist's groups.
        assertEquals(Arrays.asList(main.getString(R.string.group_all_channels), main.getString(R.string.group_favorites),
                "News", "Sport"), names);
        // The all-channels count "3" is the sum of News with 2 and Sport with 1, and the
        // favourites row shows no count.
        assertEquals(Arrays.asList("3", "", "2", "1"), counts);
        assertEquals(View.GONE, main.findViewById(R.id.groups_playlist_empty).getVisibility());
        // The three stored channels match the all-channels count.
        assertEquals(3, TestSupport.offMain(() -> PlaylistDatabase.getInstance(main).getChannelDao()
                .findByPlaylistId(stored.get(0).getId())).size());
    }

    @Test
    public void formLeftWhileSavingStillFinishes() throws Exception {
        // The controller is kept so the lifecycle can be driven after the save starts.
        ActivityController<SrcPlaylistActivity> form = Robolectric.buildActivity(SrcPlaylistActivity.class).setup();
        ((EditText) form.get().findViewById(R.id.url_playlist_name)).setText("Local TV");
        ((EditText) form.get().findViewById(R.id.url_playlist_src)).setText(url);
        shadowOf(form.get()).clickMenuItem(R.id.save);
        // The user switches away before the save is done.
        form.pause().stop();
        // The form must still reach finishing even though it is stopped.
        TestSupport.waitFor(form.get()::isFinishing);
        assertTrue(form.get().isFinishing());
    }

    @Test
    public void playlistWhoseLinkIs404ShowsNoGroupsButAnUpdateButton() throws Exception {
        // A path with no handler, so fetching it yields 404.
        String missing = url.replace("/list.m3u", "/missing.m3u");
        // The playlist is inserted straight into the database off the main thread; the lambda
        // returns null because offMain expects a result.
        TestSupport.offMain(() -> {
            PlaylistDatabase.getInstance(RuntimeEnvironment.getApplication()).getPlaylistDao()
                    .insert(Playlist.builder().name("Gone").source(missing).isEnabled(true).updateFrequency(3).build());
            return null;
        });

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View empty = main.findViewById(R.id.groups_playlist_empty);
        // The wait ends when the empty-playlist view appears after the failed download.
        TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Its button then offers to update the playlist rather than create one.
        assertEquals(main.getString(R.string.item_update_playlist),
                ((TextView) main.findViewById(R.id.playlist_create)).getText().toString());
        assertEquals(0, ((ListView) main.findViewById(R.id.groups_list)).getAdapter().getCount());
        // lastUpdated stays 0 because the import never succeeded; getActive reads the only
        // playlist, which was inserted above.
        assertEquals(0, TestSupport.offMain(() -> PlaylistDatabase.getInstance(main).getPlaylistDao().getActive().getLastUpdated()).longValue());
    }
}
