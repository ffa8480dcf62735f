package com.fenvivan.ottplah.channelList;

import com.fenvivan.ottplah.TestSupport;


import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Adapter;

import androidx.lifecycle.ViewModelProvider;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.database.EpgDatabase;
import com.fenvivan.ottplah.database.PlaylistDatabase;
import com.fenvivan.ottplah.database.dao.PlaylistDao;
import com.fenvivan.ottplah.groups.Group;
import com.fenvivan.ottplah.playlists.Playlist;
import com.fenvivan.ottplah.utils.ChannelState;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test support (not a test): serves a tiny M3U from 127.0.0.1 and stores it as the default playlist the way the
 * playlist screens do (PlaylistDao.insert, then ChannelState.setDefaultPlaylist and PlaylistDao.loadPlaylist), so the
 * app's own PlaylistLoader imports it on the first read.
 */
public final class TestPlaylist implements AutoCloseable {

    // Group "News" in playlist order: Beta News, alpha news, Gamma. Group "Sport": Sport One, Test Match.
    static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"News\",Beta News\nhttp://127.0.0.1:9/beta\n"
            + "#EXTINF:-1 group-title=\"News\",alpha news\nhttp://127.0.0.1:9/alpha\n"
            + "#EXTINF:-1 group-title=\"Sport\",Sport One\nhttp://127.0.0.1:9/sport\n"
            + "#EXTINF:-1 group-title=\"News\",Gamma\nhttp://127.0.0.1:9/gamma\n"
            + "#EXTINF:-1 group-title=\"Sport\",Test Match\nhttp://127.0.0.1:9/match\n";

    private final HttpServer server;
    public final Playlist playlist;

    public TestPlaylist(Context context) throws Exception {
        // androidx keeps the first test's Application in this static factory; AndroidViewModels (the channel list's)
        // would otherwise read that test's preferences and database.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        // Database instances left open by an earlier test would still point at its files.
        PlaylistDatabase.closeInstance();
        EpgDatabase.closeInstance();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            byte[] body = M3U.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
        PlaylistDao dao = PlaylistDatabase.getInstance(context).getPlaylistDao();
        playlist = TestSupport.offMain(() -> {
            dao.insert(Playlist.builder().name("Test").source(url).isEnabled(true).build());
            Playlist stored = dao.getAll().get(0);
            ChannelState.setDefaultPlaylist(stored);
            return dao.loadPlaylist(context, stored);
        });
        ChannelState.setDefaultPlaylist(playlist);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Opens a group as GroupFragment.openGroup does: store it, start the channel list, wait for its rows. */
    public static ChannelListActivity openGroup(String name) throws InterruptedException {
        ChannelState.setCurrentGroup(Group.builder().name(name).build());
        ChannelListActivity activity = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.channel_list);
        View empty = activity.findViewById(R.id.channels_empty_view);
        TestSupport.waitFor(() -> list.getAdapter() != null && (list.getAdapter().getCount() > 0 || empty.getVisibility() == View.VISIBLE));
        return activity;
    }

    public static List<String> names(AbsListView list) {
        List<String> names = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((Channel) adapter.getItem(i)).getName());
        }
        return names;
    }
}
