/*
 * Feeds one fixed M3U to M3uParser.parsePlaylist and checks the parsed channels, groups and guide
 * url, including header catchup defaults, user agents from two syntaxes and a nameless channel
 * being dropped. Both databases are closed before and after each test so it works on fresh
 * instances. A playlist row whose source is "list.m3u" is stored first, because the parser writes
 * the deepest archive back to that row. A second parse with a default playlist carrying manual
 * archive values shows those values replacing the parsed ones on every channel.
 */
package com.fenvivan.ottplah.epgsetup;

import com.fenvivan.ottplah.TestSupport;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fenvivan.ottplah.database.EpgDatabase;
import com.fenvivan.ottplah.database.PlaylistDatabase;
import com.fenvivan.ottplah.playlists.Playlist;
import com.fenvivan.ottplah.utils.ChannelState;

import java.io.ByteArrayInputStream;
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
public class M3uParserTest {

    // The header's catchup values are defaults for the channels that have none of their own.
    private static final String M3U = "#EXTM3U url-tvg=\"http://127.0.0.1/epg.xml.gz\" catchup=\"append\" catchup-days=\"3\""
            + " catchup-source=\"?utc={utc}\"\r\n"
            + "#EXTINF:-1 tvg-ID=\"BBC.One\" tvg-logo=\"http://127.0.0.1/bbc.png\" group-title=\"news\",BBC One, HD\r\n"
            + "#EXTGRP:films\r\n"
            + "http://127.0.0.1/bbc|user-agent=Box/1\r\n"
            + "#EXTINF:-1 tvg-name=\"Sky Two\" catchup=\"default\" timeshift=\"7\" catchup-source=\"http://127.0.0.1/sky/{utc}\""
            + " group-title=\"News\",Sky Two\r\n"
            + "#EXTVLCOPT:http-user-agent=Vlc/2\r\n"
            + "http://127.0.0.1/sky\r\n"
            + "#EXTINF:-1,No Group\r\n"
            + "http://127.0.0.1/plain\r\n"
            + "#EXTINF:-1 group-title=\"Radio\",\r\n"
            + "http://127.0.0.1/nameless\r\n";

    /**
     * The Robolectric application supplies the context for both the database and the parser.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PlaylistDatabase.closeInstance();
        EpgDatabase.closeInstance();
    }

    @After
    public void tearDown() {
        PlaylistDatabase.closeInstance();
        EpgDatabase.closeInstance();
    }

    /**
     * The name "list.m3u" matches the stored playlist's source and the default playlist set later,
     * which is how the archive maximum and the manual override reach this parse.
     */
    private ParsedPlaylist parse() throws Exception {
        return TestSupport.offMain(() -> new M3uParser().parsePlaylist(context,
                new ByteArrayInputStream(M3U.getBytes(StandardCharsets.UTF_8)), "list.m3u"));
    }

    /**
     * Joins each channel's fields with " | "; a null field would print as "null", so the blanks in
     * the expected rows show that these getters return empty strings.
     */
    private static List<String> describe(List<M3UItem> channels) {
        List<String> rows = new ArrayList<>();
        for (M3UItem c : channels) {
            rows.add(String.join(" | ", c.getName(), c.getIdentity(), c.getGroupName(), c.getSource(), c.getImage(),
                    c.getUserAgent(), c.getCatchupType() + "/" + c.getCatchupDays(), c.getCatchupSource()));
        }
        return rows;
    }

    @Test
    public void channelAttributesAndHeaderDefaults() throws Exception {
        TestSupport.offMain(() -> {
            PlaylistDatabase.getInstance(context).getPlaylistDao().insert(Playlist.builder().name("List").source("list.m3u").isEnabled(true).build());
            return null;
        });

        // In the expected rows the header's "append" gives type 3 with 3 days, while "default"
        // with timeshift="7" gives Sky Two 4/7.
        ParsedPlaylist parsed = parse();
        // Ids are lower-cased (tvg-ID and then tvg-name stand in for tvg-id), #EXTGRP wins over group-title, group
        // names are capitalised, a user agent comes after "|" or from #EXTVLCOPT, and a channel without a name is
        // dropped while its group is kept.
        assertEquals(Arrays.asList(
                "BBC One, HD | bbc.one | Films | http://127.0.0.1/bbc | http://127.0.0.1/bbc.png | Box/1 | 3/3 | ?utc={utc}",
                "Sky Two | sky two | News | http://127.0.0.1/sky |  | Vlc/2 | 4/7 | http://127.0.0.1/sky/{utc}",
                "No Group |  |  | http://127.0.0.1/plain |  |  | 3/3 | ?utc={utc}"), describe(parsed.getChannels()));
        // The two fixed entries come first, then groups in playlist order; "Radio" stays although
        // its only channel has no name.
        assertEquals(Arrays.asList("televizo-all", "televizo-fav", "Films", "News", "Radio"), parsed.getGroups());
        assertEquals("http://127.0.0.1/epg.xml.gz", parsed.getEpgUrl());
        // The deepest archive found is written to the playlist row of that source.
        assertEquals(7, TestSupport.offMain(() -> PlaylistDatabase.getInstance(context).getPlaylistDao().getAll().get(0)
                .getCatchupDaysPlaylistMax()).intValue());

        // The default playlist's manual archive settings replace the parsed ones.
        ChannelState.setDefaultPlaylist(Playlist.builder().source("list.m3u").catchupType(1).catchupDaysManualMax(5).build());
        // Collects only type and days, because the override is meant to change nothing else.
        List<String> overridden = new ArrayList<>();
        for (M3UItem channel : parse().getChannels()) {
            overridden.add(channel.getCatchupType() + "/" + channel.getCatchupDays());
        }
        // All three channels take type 1 and 5 days, whether or not they had their own catchup
        // attributes.
        assertEquals(Arrays.asList("1/5", "1/5", "1/5"), overridden);
    }
}
