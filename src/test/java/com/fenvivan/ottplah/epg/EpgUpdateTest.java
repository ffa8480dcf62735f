/*
 * Runs the guide update end to end under Robolectric against a loopback HttpServer, which serves
 * byte arrays from `files`, adds a Last-Modified header from `lastModified` and counts body
 * downloads in `downloads`. setUp closes leftover databases, starts the server and stores three
 * playlist channels. Each test then adds sources through the form or the source DAO, calls
 * runUpdate and checks downloads, stored programmes, toasts and current-programme lookups. Guide
 * bodies come from resources whose {hours} marks guide() turns into times relative to `now`, so
 * expected values such as now - 3600 line up. tearDown stops the server, closes both databases and
 * clears the EpgUpdater instance between tests.
 */
package com.fenvivan.ottplah.epg;

import com.fenvivan.ottplah.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.fenvivan.ottplah.EpgUpdater;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.database.EpgDatabase;
import com.fenvivan.ottplah.database.PlaylistDatabase;
import com.fenvivan.ottplah.epgsetup.PlaylistLoader;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.EpgUpdateFlags;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EpgUpdateTest {

    /**
     * Epoch seconds, taken once per test instance; guide() and every expected time use this single
     * value, so a test that runs across a second boundary still compares like with like.
     */
    private final long now = System.currentTimeMillis() / 1000;
    /**
     * Request path to response body. Handler threads read this map while the test thread writes
     * it, hence the concurrent map.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Request path to epoch seconds sent as Last-Modified; a path with no entry gets no
     * Last-Modified header.
     */
    private final Map<String, Long> lastModified = new ConcurrentHashMap<>();
    /**
     * Request path to the number of GET responses that carried a body; HEAD requests and 404s are
     * not counted, so assertions here measure real downloads only.
     */
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Database instances left open by an earlier test would still point at its files.
        EpgDatabase.closeInstance();
        PlaylistDatabase.closeInstance();
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves every path: 404 when there is no body, headers only for HEAD, otherwise the body
        // with a download counted.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            // A new formatter per request, because SimpleDateFormat instances are not thread-safe;
            // the pattern gives the HTTP date form in GMT.
            SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().set("Date", httpDate.format(new Date()));
            if (lastModified.containsKey(path)) {
                // Stored seconds times 1000 give the Date milliseconds; for example now - 600 is
                // sent as a time ten minutes before the test's now.
                exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(lastModified.get(path) * 1000)));
            }
            if (body == null) {
                // A length of -1 tells HttpExchange that no response body follows.
                exchange.sendResponseHeaders(404, -1);
            } else if (exchange.getRequestMethod().equals("HEAD")) {
                // HEAD gets the same Date and Last-Modified headers without a body, so an updater
                // can check freshness without being counted as a download.
                exchange.sendResponseHeaders(200, -1);
            } else {
                // This is the only place where downloads are counted.
                downloads.merge(path, 1, Integer::sum);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing here ends the exchange in the branches that opened no body stream as well.
            exchange.close();
        });
        server.start();

        // The playlist channels the guide is matched against: one by tvg-id, one by name only.
        List<Channel> channels = Arrays.asList(newsChannel(), sportChannel(),
                Channel.builder().playlistId(1).identity("other").name("Other").source("http://127.0.0.1/other").build());
        // Stored before any test runs, so each update has channels to match guide entries against:
        // news by tvg-id, sport by name only, and "Other".
        TestSupport.offMain(() -> {
            PlaylistDatabase.getInstance(app).getChannelDao().insertChannels(channels);
            return null;
        });
    }

    /**
     * Clearing the EpgUpdater instance keeps one test's updater state from carrying into the next.
     */
    @After
    public void tearDown() {
        server.stop(0);
        EpgDatabase.closeInstance();
        PlaylistDatabase.closeInstance();
        EpgUpdater.clearInstance();
    }

    @Test
    public void sourceAddedFromFormIsDownloadedAndGivesCurrentProgramme() throws Exception {
        files.put("/guide.xml", guide("guide.xml"));

        // setup() takes the form through create, start and resume, so its fields and menu are
        // ready.
        EpgSourceActivity activity = Robolectric.buildActivity(EpgSourceActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.epg_source_name)).setText("Test guide");
        ((EditText) activity.findViewById(R.id.epg_source_src)).setText(url("/guide.xml"));
        // Save is a menu item, so it is clicked through the shadow; the test then waits for the
        // activity to finish after the source has been stored.
        shadowOf(activity).clickMenuItem(R.id.save);
        waitFor(activity::isFinishing);

        EpgDatabase db = EpgDatabase.getInstance(app);
        List<EpgSource> sources = TestSupport.offMain(() -> db.getSourceDao().getAll());
        assertEquals(1, sources.size());
        assertEquals("Test guide", sources.get(0).name);
        assertEquals(url("/guide.xml"), sources.get(0).url);

        runUpdate();

        assertEquals(Integer.valueOf(1), downloads.get("/guide.xml"));
        // Three channel identifiers are recorded for this source from the one guide.
        assertEquals(3L, (long) TestSupport.offMain(() -> db.getChannelIdentifierDao().countBySourceId(sources.get(0).id)));

        // Matched by tvg-id.
        Channel news = currentProgram(newsChannel());
        assertEquals("Morning news", news.getBroadcastName());
        assertEquals("Headlines", news.getBroadcastDescription());
        // guide() turns an {n} mark into now + n * 3600, so a {-1} start becomes now - 3600 and a
        // {1} end becomes now + 3600.
        assertEquals(now - 3600, news.getBroadcastStart());
        assertEquals(now + 3600, news.getBroadcastEnd());
        assertEquals("http://127.0.0.1/news-one.png", news.getImage());
        // Matched by display name.
        assertEquals("Cup final", currentProgram(sportChannel()).getBroadcastName());

        // With no archive the archive start is now: ended programmes are not stored, nor are those of
        // a channel no playlist has.
        assertEquals(Arrays.asList("Morning news", "Weather"),
                titles(TestSupport.offMain(() -> db.programDao().getProgramsForChannel(news.getEpgChannelId()))));
        // News has two programmes and the sport channel at least one, so a total of three leaves
        // exactly one for sport and none for "Other".
        assertEquals(3L, (long) TestSupport.offMain(() -> db.programDao().count()));
        // The player's programme list from now on.
        assertEquals(Arrays.asList("Morning news", "Weather"), titles(TestSupport.offMain(() -> PlaylistLoader.getEpgPrograms(
                app, news.getEpgChannelId(), now, Long.MAX_VALUE, false, 0, 1))));
    }

    /**
     * Checks that leaving the form in the middle of a save does not lose the save.
     */
    @Test
    public void formLeftWhileSavingStillFinishes() throws Exception {
        ActivityController<EpgSourceActivity> form = Robolectric.buildActivity(EpgSourceActivity.class).setup();
        ((EditText) form.get().findViewById(R.id.epg_source_name)).setText("Test guide");
        ((EditText) form.get().findViewById(R.id.epg_source_src)).setText(url("/guide.xml"));
        shadowOf(form.get()).clickMenuItem(R.id.save);
        // The user switches away before the save is done.
        form.pause().stop();
        // Even after pause and stop, the activity still finishes once the save is done, and the
        // source is stored.
        waitFor(form.get()::isFinishing);
        assertEquals(1, TestSupport.offMain(() -> EpgDatabase.getInstance(app).getSourceDao().getAll()).size());
    }

    /**
     * Packs the same guide once with gzip and once with xz, so the importer must unpack both
     * formats.
     */
    @Test
    public void gzipAndXzGuidesAreUnpacked() throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(guide("guide.xml"));
        }
        ByteArrayOutputStream xz = new ByteArrayOutputStream();
        try (XZOutputStream out = new XZOutputStream(xz, new LZMA2Options())) {
            out.write(guide("guide.xml"));
        }
        files.put("/guide.gz", gz.toByteArray());
        files.put("/guide.xml.xz", xz.toByteArray());
        EpgDatabase db = EpgDatabase.getInstance(app);
        // Frequency 0 with no earlier update, so both sources are due on the first run.
        addSource(new EpgSource("gzip", url("/guide.gz"), 0, true));
        addSource(new EpgSource("xz", url("/guide.xml.xz"), 0, true));

        runUpdate();

        // Identifiers are counted per source id, found by url: three for each source.
        assertEquals(3L, (long) TestSupport.offMain(() -> db.getChannelIdentifierDao().countBySourceId(db.getSourceDao().getIdByUrl(url("/guide.gz")))));
        assertEquals(3L, (long) TestSupport.offMain(() -> db.getChannelIdentifierDao().countBySourceId(db.getSourceDao().getIdByUrl(url("/guide.xml.xz")))));
        // Six programmes means the shared guide is stored once for each source, three each, not
        // merged into one set.
        assertEquals(6L, (long) TestSupport.offMain(() -> db.programDao().count()));
        assertEquals("Morning news", currentProgram(newsChannel()).getBroadcastName());
    }

    /**
     * Checks that the archive depth decides which ended programmes are imported, and that a store
     * made mostly of ended programmes is emptied.
     */
    @Test
    public void programmesEndingBeforeTheArchiveStartAreDroppedAndTrimmed() throws Exception {
        // The deepest playlist archive is one day: what ended 30 hours ago is not imported.
        AppPreferences.getInstance(app).setMaximumArchiveDays(1);
        // past.xml holds older programmes than guide.xml; with a one-day archive only the six
        // listed below are kept.
        files.put("/guide.xml", guide("past.xml"));
        // Last-Modified two hours back becomes the stored stamp, which the next frequency-0 check
        // compares against.
        lastModified.put("/guide.xml", now - 7200);
        addSource(new EpgSource("guide", url("/guide.xml"), 0, true));
        runUpdate();
        long newsId = currentProgram(newsChannel()).getEpgChannelId();
        assertEquals(Arrays.asList("Night 1", "Night 2", "Night 3", "Night 4", "Night 5", "Early news"),
                titles(TestSupport.offMain(() -> EpgDatabase.getInstance(app).programDao().getProgramsForChannel(newsId))));

        // Without the archive, 5 of the 6 stored programmes have ended: more than 80%, so the next
        // import starts from an empty store that keeps only the sources.
        AppPreferences.getInstance(app).setMaximumArchiveDays(0);
        files.put("/guide.xml", guide("guide.xml"));
        // Now - 600 is newer than the earlier now - 7200, so the frequency-0 source counts as
        // changed and is fetched again.
        lastModified.put("/guide.xml", now - 600);
        // Without this reset the second run would fall within 15 minutes of the first and would
        // check nothing.
        EpgUpdater.getInstance().resetLastUpdate();
        runUpdate();
        // The emptied store keeps its one source, while the programmes are back to the three
        // current ones from guide.xml.
        assertEquals(1, TestSupport.offMain(() -> EpgDatabase.getInstance(app).getSourceDao().getAll()).size());
        assertEquals(3L, (long) TestSupport.offMain(() -> EpgDatabase.getInstance(app).programDao().count()));
        assertEquals("Morning news", currentProgram(newsChannel()).getBroadcastName());
    }

    /**
     * Checks that each source is downloaded only when its frequency, or for frequency 0 the
     * server's Last-Modified, says it is due.
     */
    @Test
    public void onlySourcesThatAreDueAreDownloaded() throws Exception {
        EpgDatabase db = EpgDatabase.getInstance(app);
        for (String path : Arrays.asList("/a.xml", "/b.xml", "/c.xml", "/d.xml", "/e.xml")) {
            files.put(path, guide("guide.xml"));
        }
        // A lastUpdated of 0 means never updated, so this source is due on the first run.
        addSource(source("daily", "/a.xml", 3, 0));
        runUpdate();
        assertEquals(Integer.valueOf(1), downloads.get("/a.xml"));

        // Every 6 hours: updated 1 hour ago, and 7 hours ago.
        addSource(source("6h fresh", "/b.xml", 1, now - 3600));
        // Seven hours is past the six-hour interval and one hour is not, so only /c.xml is due.
        addSource(source("6h old", "/c.xml", 1, now - 7 * 3600));
        // Frequency 0 follows the server's Last-Modified: unchanged since the last update, and changed.
        addSource(source("unchanged", "/d.xml", 0, now - 3 * 86400));
        // Last-Modified 600 s after the stored stamp; the assertions below show that this is not
        // downloaded.
        lastModified.put("/d.xml", now - 3 * 86400 + 600);
        addSource(source("changed", "/e.xml", 0, now - 3600));
        // Last-Modified 3000 s after the stored stamp of now - 3600; the assertions show that this
        // one is downloaded.
        lastModified.put("/e.xml", now - 600);

        // Within 15 minutes of the last run nothing is checked.
        runUpdate();
        // The only entry is /a.xml from the first run, so the run inside the 15-minute gap
        // downloaded nothing.
        assertEquals(1, downloads.size());

        EpgUpdater.getInstance().resetLastUpdate();
        // After the reset each source is judged on its own: /a.xml was just updated and keeps its
        // single download.
        runUpdate();
        assertEquals(Integer.valueOf(1), downloads.get("/a.xml"));
        assertFalse(downloads.containsKey("/b.xml"));
        assertEquals(Integer.valueOf(1), downloads.get("/c.xml"));
        assertFalse(downloads.containsKey("/d.xml"));
        assertEquals(Integer.valueOf(1), downloads.get("/e.xml"));
        // The source's stamp becomes the server's Last-Modified time.
        List<Long> stamps = new ArrayList<>();
        for (EpgSource source : TestSupport.offMain(() -> db.getSourceDao().getAll())) {
            stamps.add(source.lastUpdated);
        }
        // The stamp of /e.xml becomes its Last-Modified, now - 600, rather than the time of the
        // download.
        assertTrue(stamps.contains(now - 600));
    }

    /**
     * Checks that a missing file, a url without a scheme, a body that is not a guide and a JTV
     * archive each raise their own toast.
     */
    @Test
    public void failingSourcesAreReported() throws Exception {
        files.put("/notes.txt", "not a guide".getBytes(StandardCharsets.UTF_8));
        // Any bytes will do under this path; the JTV case follows from the path, not from the
        // content.
        files.put("/tv/jtv.zip", new byte[]{1, 2, 3});
        EpgDatabase db = EpgDatabase.getInstance(app);
        addSource(new EpgSource("missing", url("/missing.xml"), 0, true));
        // Without a scheme the url cannot be requested, and it is reported with the same message
        // as the 404 source.
        addSource(new EpgSource("no scheme", "guide.xml", 0, true));
        addSource(new EpgSource("notes", url("/notes.txt"), 0, true));
        addSource(new EpgSource("jtv", url("/tv/jtv.zip"), 0, true));

        runUpdate();

        assertTrue(ShadowToast.showedToast(app.getString(R.string.app_url_has_errors, url("/missing.xml"))));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.app_url_has_errors, "guide.xml")));
        // This message names the source rather than its url.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.epg_file_not_available, "notes")));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.app_jtv_is_not_supported, url("/tv/jtv.zip"))));
        // A JTV source is removed so it is not tried again.
        assertEquals(0L, (long) TestSupport.offMain(() -> db.getSourceDao().getIdByUrl(url("/tv/jtv.zip"))));
        // None of the four sources yields a programme.
        assertEquals(0L, (long) TestSupport.offMain(() -> db.programDao().count()));

        // The form refuses a url that is already a source.
        EpgSourceActivity activity = Robolectric.buildActivity(EpgSourceActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.epg_source_name)).setText("again");
        ((EditText) activity.findViewById(R.id.epg_source_src)).setText(url("/missing.xml"));
        shadowOf(activity).clickMenuItem(R.id.save);
        // The duplicate check reports through a toast, so the test waits for that toast instead of
        // for the activity to finish.
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.epg_already_exists)));
        assertFalse(activity.isFinishing());
        // Three sources: the four added minus the removed JTV one, and the rejected duplicate was
        // not stored.
        assertEquals(3, TestSupport.offMain(() -> db.getSourceDao().getAllIncludingInactive()).size());
    }

    /**
     * Built afresh on each call with the same fields as the stored row; tvg-id "news.one" is how
     * this channel is matched.
     */
    private static Channel newsChannel() {
        return Channel.builder().playlistId(1).identity("news.one").name("News 1").source("http://127.0.0.1/news").build();
    }

    /**
     * An empty identity leaves only the name "Sport Plus" to match the guide by.
     */
    private static Channel sportChannel() {
        return Channel.builder().playlistId(1).identity("").name("Sport Plus").source("http://127.0.0.1/sport").build();
    }

    /**
     * The four-argument constructor takes no stamp, so lastUpdated is set afterwards for the
     * due-time cases.
     */
    private EpgSource source(String name, String path, int updateFrequency, long lastUpdated) {
        EpgSource source = new EpgSource(name, url(path), updateFrequency, true);
        source.lastUpdated = lastUpdated;
        return source;
    }

    /**
     * The server binds port 0, so the real port is known only once it is running, and every url is
     * built through this method.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A guide of src/test/resources/epg/ with its {hours} marks turned into XMLTV times. */
    private byte[] guide(String name) throws Exception {
        String text;
        try (InputStream in = getClass().getResourceAsStream("/epg/" + name)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        SimpleDateFormat xmltv = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        xmltv.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Matches {n} with an optional minus sign; for example {-2} becomes now - 7200 in the
        // XMLTV form yyyyMMddHHmmss followed by a +0000 offset.
        Matcher matcher = Pattern.compile("\\{(-?\\d+)\\}").matcher(text);
        // The replacement holds only digits, a space and a plus sign, so appendReplacement needs
        // no escaping of $ or backslash.
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            long time = now + Long.parseLong(matcher.group(1)) * 3600;
            matcher.appendReplacement(result, xmltv.format(new Date(time * 1000)));
        }
        // Copies the text after the last mark; a guide with no marks is returned unchanged.
        matcher.appendTail(result);
        return result.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static List<String> titles(List<EpgProgram> programs) {
        List<String> titles = new ArrayList<>();
        for (EpgProgram program : programs) {
            titles.add(program.getTitle());
        }
        return titles;
    }

    /** Starts an update as the settings and player screens do and waits until it has finished. */
    private void runUpdate() throws Exception {
        // The update runs asynchronously, so the method waits on the shared updating flag before
        // the caller asserts anything.
        EpgUpdater.getInstance().update(app);
        waitFor(() -> !EpgUpdateFlags.isEpgUpdating());
    }

    private void addSource(EpgSource source) throws Exception {
        TestSupport.offMain(() -> {
            EpgDatabase.getInstance(app).getSourceDao().insert(source);
            return null;
        });
    }

    /**
     * Returns the channel with its broadcast fields filled from the stored guide for the current
     * time.
     */
    private Channel currentProgram(Channel channel) throws Exception {
        return TestSupport.offMain(() -> PlaylistLoader.getCurrentProgram(app, channel));
    }

    /**
     * Each of up to 500 rounds advances the main looper by 50 ms of virtual time and sleeps 20 ms
     * so background work can go on; the final assertTrue fails the test if the condition never
     * holds.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
