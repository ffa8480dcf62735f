package com.fenvivan.ottplah.epgsetup;

import com.fenvivan.ottplah.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.fenvivan.ottplah.database.EpgDatabase;
import com.fenvivan.ottplah.database.PlaylistDatabase;
import com.fenvivan.ottplah.database.dao.PlaylistDao;
import com.fenvivan.ottplah.epg.EpgSource;
import com.fenvivan.ottplah.groups.Group;
import com.fenvivan.ottplah.playlists.Playlist;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    /**
     * The header's url-tvg is what the loader stores as an EPG source, named after its host.
     */
    private static final String M3U = "#EXTM3U url-tvg=\"http://127.0.0.1:9/guide.xml\"\n"
            + "#EXTINF:-1 group-title=\"News\",News One\nhttp://127.0.0.1/news1\n"
            + "#EXTINF:-1 group-title=\"Sport\",Sport One\nhttp://127.0.0.1/sport1\n";
    private static final long HOUR = 3600;

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * The server thread increments this while the test thread reads it; volatile makes the new
     * value visible to the test.
     */
    private volatile int hits;
    private volatile int status = 200;
    /**
     * Status and body are read on each request, so a test can change the server's answer between
     * reads.
     */
    private volatile String body = M3U;
    private PlaylistDao dao;

    @Before
    public void setUp() throws Exception {
        PlaylistDatabase.closeInstance();
        EpgDatabase.closeInstance();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            hits++;
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The body is sent even with a 404, so the client gets an error status together with
            // content.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        dao = PlaylistDatabase.getInstance(context).getPlaylistDao();
    }

    @After
    public void tearDown() {
        server.stop(0);
        PlaylistDatabase.closeInstance();
        EpgDatabase.closeInstance();
    }

    /** Stores the playlist as the active one, never imported yet. */
    private Playlist storeActivePlaylist() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
        return TestSupport.offMain(() -> {
            // Frequency 1 is the six-hour interval, and isDefault marks this as the playlist
            // getActive returns, read back with its stored id.
            dao.insert(Playlist.builder().name("Test").source(url).isEnabled(true).isDefault(true).updateFrequency(1).build());
            return dao.getActive();
        });
    }

    private List<String> visibleGroups() throws Exception {
        List<String> names = new ArrayList<>();
        for (Group group : TestSupport.offMain(() -> PlaylistLoader.getVisibleGroups(context))) {
            names.add(group.getName());
        }
        return names;
    }

    /** Sets the frequency and the age of the last import, then tells whether reading the groups downloaded it. */
    private boolean reloads(Playlist playlist, int frequency, long lastUpdated) throws Exception {
        playlist.setUpdateFrequency(frequency);
        TestSupport.offMain(() -> {
            dao.update(playlist);
            dao.updateLastUpdated(playlist.getId(), lastUpdated);
            return null;
        });
        int before = hits;
        visibleGroups();
        // A larger hit count than the snapshot means the read went to the server.
        return hits > before;
    }

    @Test
    public void storedPlaylistIsImportedAgainOnlyWhenItsFrequencySaysItIsOutdated() throws Exception {
        Playlist playlist = storeActivePlaylist();
        // The first read imports the never-imported playlist; the two fixed entries come before
        // the playlist's groups.
        assertEquals(Arrays.asList("televizo-all", "televizo-fav", "News", "Sport"), visibleGroups());
        assertEquals(1, hits);

        long now = AppUtils.getCurrentEpochSeconds();
        // 1 = 6 hours, 2 = 12 hours, 4 = 7 days, other values (3) = 24 hours, 5 = never.
        assertFalse(reloads(playlist, 1, now - 5 * HOUR));
        assertEquals(true, reloads(playlist, 1, now - 7 * HOUR));
        assertFalse(reloads(playlist, 2, now - 11 * HOUR));
        assertEquals(true, reloads(playlist, 2, now - 13 * HOUR));
        assertFalse(reloads(playlist, 3, now - 23 * HOUR));
        assertEquals(true, reloads(playlist, 3, now - 25 * HOUR));
        assertFalse(reloads(playlist, 4, now - 6 * 24 * HOUR));
        assertEquals(true, reloads(playlist, 4, now - 8 * 24 * HOUR));
        assertFalse(reloads(playlist, 5, now - 365 * 24 * HOUR));
        // Never imported counts as outdated whatever the frequency.
        assertEquals(true, reloads(playlist, 5, 0));
        // 0 = once per app start, whatever the age.
        assertFalse(reloads(playlist, 0, now - 365 * 24 * HOUR));
        // Clearing the per-start record stands for a new app start, so frequency 0 downloads again
        // even with a last import of now.
        ChannelState.clearPlaylistsUpdatedOnAppStart();
        assertEquals(true, reloads(playlist, 0, now));

        // The playlist's EPG address was added once as a source named after its host, not once per import.
        List<EpgSource> sources = TestSupport.offMain(() -> EpgDatabase.getInstance(context).getSourceDao().getAll());
        // After eight imports there is still exactly one source for the playlist's guide url.
        assertEquals(1, sources.size());
        assertEquals("127.0.0.1", sources.get(0).name);
        assertEquals("http://127.0.0.1:9/guide.xml", sources.get(0).url);
    }

    /**
     * Checks that a failed download or a body that is not M3U keeps the stored groups and leaves
     * the playlist due for another try.
     */
    @Test
    public void failedImportKeepsThePreviousGroupsAndRetries() throws Exception {
        Playlist playlist = storeActivePlaylist();
        assertEquals(Arrays.asList("televizo-all", "televizo-fav", "News", "Sport"), visibleGroups());

        // A link that now answers 404, then one that is not M3U: the stored groups stay and the playlist
        // stays outdated, so every read tries again.
        status = 404;
        // The 404 is still a hit, so the import was tried, yet the groups read afterwards are
        // unchanged.
        assertEquals(true, reloads(playlist, 3, 0));
        assertEquals(Arrays.asList("televizo-all", "televizo-fav", "News", "Sport"), visibleGroups());
        status = 200;
        body = "<html><body>Not found</body></html>\n";
        assertEquals(true, reloads(playlist, 3, 0));
        // The last-import time stays 0, which keeps the playlist outdated, so every later read
        // tries again.
        assertEquals(0, TestSupport.offMain(() -> dao.getActive().getLastUpdated()).longValue());
        assertEquals(Arrays.asList("televizo-all", "televizo-fav", "News", "Sport"), visibleGroups());
        // No loading flag is left set after the failures.
        assertFalse(ChannelState.isAnyLoading());
    }

    /** Serves the M3U once over FTP, as a server does for a user that has no password. */
    private static int ftpServer() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket control = new ServerSocket(0, 1, local);
        ServerSocket data = new ServerSocket(0, 1, local);
        new Thread(() -> {
            // Both server sockets are resources of this try, so they close when the session ends
            // or fails.
            try (ServerSocket c = control; ServerSocket d = data; Socket socket = c.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                out.write("220 ready\r\n");
                out.flush();
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    // Only the command word counts, upper-cased, so arguments and letter case do
                    // not change the reply.
                    String command = line.split(" ")[0].toUpperCase();
                    if (command.equals("USER")) {
                        // A 331 makes the client send PASS, which gets 230 below, so login works
                        // with an empty password.
                        out.write("331 password please\r\n");
                    } else if (command.equals("PASV")) {
                        // PASV carries the data port as two bytes: port 50000 is sent as 195,80,
                        // since 195 * 256 + 80 = 50000.
                        out.write("227 passive (127,0,0,1," + d.getLocalPort() / 256 + "," + d.getLocalPort() % 256 + ")\r\n");
                    } else if (command.equals("RETR")) {
                        // 150 is flushed before the data accept, so the client knows to open the
                        // data connection.
                        out.write("150 sending\r\n");
                        out.flush();
                        // Closing the data socket marks the end of the file; only then is 226
                        // sent.
                        try (Socket file = d.accept()) {
                            file.getOutputStream().write(M3U.getBytes(StandardCharsets.UTF_8));
                        }
                        out.write("226 sent\r\n");
                    } else {
                        // Any other command, such as TYPE, gets a plain 200 reply.
                        out.write((command.equals("PASS") ? "230" : "200") + " ok\r\n");
                    }
                    out.flush();
                }
            } catch (Exception ignored) {
                // The client has hung up.
            }
        }).start();
        // The port is returned before the thread reaches accept; an early client waits in the
        // socket's backlog.
        return control.getLocalPort();
    }

    @Test
    public void ftpPlaylistOfAUserWithoutPasswordIsImported() throws Exception {
        int port = ftpServer();
        TestSupport.offMain(() -> {
            // The url names the user "viewer" and gives no password.
            dao.insert(Playlist.builder().name("Ftp").source("ftp://viewer@127.0.0.1:" + port + "/list.m3u")
                    .isEnabled(true).isDefault(true).updateFrequency(1).build());
            return null;
        });
        assertEquals(Arrays.asList("televizo-all", "televizo-fav", "News", "Sport"), visibleGroups());
    }
}
