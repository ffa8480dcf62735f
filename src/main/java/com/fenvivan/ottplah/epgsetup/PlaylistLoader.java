package com.fenvivan.ottplah.epgsetup;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import c.b.c.b.p;
import c.b.c.b.p0;

import com.fenvivan.ottplah.EpgUpdater;
import com.fenvivan.ottplah.Favourite;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.sorting.AscNameComparator;
import com.fenvivan.ottplah.sorting.ByPriorityComparator;
import com.fenvivan.ottplah.sorting.CategoryComparator;
import com.fenvivan.ottplah.sorting.DescNameComparator;
import com.fenvivan.ottplah.sorting.IdComparator;
import com.fenvivan.ottplah.database.EpgDatabase;
import com.fenvivan.ottplah.database.PlaylistDatabase;
import com.fenvivan.ottplah.database.dao.ChannelDao;
import com.fenvivan.ottplah.database.dao.ChannelIdentifierDao;
import com.fenvivan.ottplah.database.dao.ChannelNameDao;
import com.fenvivan.ottplah.database.dao.EpgProgramDao;
import com.fenvivan.ottplah.database.dao.EpgSourceDao;
import com.fenvivan.ottplah.database.dao.GroupDao;
import com.fenvivan.ottplah.database.dao.PlaylistDao;
import com.fenvivan.ottplah.epg.EpgChannel;
import com.fenvivan.ottplah.epg.EpgProgram;
import com.fenvivan.ottplah.epg.EpgSource;
import com.fenvivan.ottplah.epg.EpgTimeRange;
import com.fenvivan.ottplah.epg.sort.AscendingEpgComparator;
import com.fenvivan.ottplah.epg.sort.DescendingEpgComparator;
import com.fenvivan.ottplah.groups.Group;
import com.fenvivan.ottplah.playlists.Playlist;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.EpgUpdateFlags;

import e.a.a.b.c_2;
import e.a.a.c.a;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PlaylistLoader {

    private static final a disposables = new a();
    private static boolean loading = false;

    private static boolean isPlaylistOutdated(Playlist sourcePlaylist) {
        long lastUpdateTimestamp = sourcePlaylist.getLastUpdate();
        long currentTimestamp = AppUtils.getCurrentTimestamp();
        int playlistUpdateFreq = sourcePlaylist.getUpdateFrequency();

        // A last update of zero means the playlist was never imported, so it is outdated under
        // every frequency, including 5.
        if(lastUpdateTimestamp == 0)
            return true;

        switch (playlistUpdateFreq) {
            case 0:
                // Frequency 0 reloads only when this playlist has not been loaded yet during the
                // current run, whatever its age.
                return !ChannelState.isLoaded(sourcePlaylist);
            case 1:
                // Thresholds are in seconds: 360 * 60 is 21,600 s (6 hours), 720 * 60 is 12 hours,
                // 10080 * 60 is 7 days, and the default 1440 * 60 is 24 hours.
                return currentTimestamp - lastUpdateTimestamp > 360 * 60;
            case 2:
                return currentTimestamp - lastUpdateTimestamp > 720 * 60;
            case 5:
                // Frequency 5 never counts as outdated once the playlist has a last update.
                return false;
            case 4:
                return currentTimestamp - lastUpdateTimestamp > 10080 * 60;
            default:
                return currentTimestamp - lastUpdateTimestamp > 1440 * 60;
        }
    }

    private static void trimEpgInBackground(Context context) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        e.a.a.b.a.c(emitter -> {
            if(!emitter.d()) {
                // Setting the flag here makes restartTrimming ignore new requests while this run
                // is in progress.
                loading = true;
                AppUtils.getCurrentTimestamp();
                // The loop deletes in batches and keeps going while a batch removes more than 100
                // rows. It stops as soon as stopTrimming clears the flag or an EPG update starts.
                if(loading && !EpgUpdateFlags.isUpdating()) {
                    // Delete in batches until only a few old programs are left or trimming is stopped
                    while(EpgDatabase.getInstance(context)
                            .programDao()
                            .deleteOldPrograms(prefs.getEpgKeepDays()) > 100 && loading && !EpgUpdateFlags.isUpdating()) {
                    }
                }

                emitter.a();
            }
        }).d(30, TimeUnit.SECONDS)
                .h(e.a.a.h.a.b())
                .f(e.a.a.a.b.b_2.b())
                .a(new c_2() {

                    @Override
                    public void b(e.a.a.c.c_2 d) {
                        // The subscription is kept so that stopTrimming and restartTrimming can
                        // dispose of it.
                        disposables.b(d);
                    }

                    @Override
                    public void a() {
                        loading = false;
                    }

                    @Override
                    public void e(Throwable e) {
                        // The flag is cleared on failure too, so a later restartTrimming can start
                        // a new run.
                        loading = false;
                        e.printStackTrace();
                    }
                });
    }

    public static void trimEpgIfFull(Context context) throws InterruptedException {
        long totalProgramsCount = EpgDatabase.getInstance(context)
                .programDao()
                .getCount();

        long expiredProgramsCount = EpgDatabase.getInstance(context)
                .programDao()
                .getOldCount(AppPreferences.getInstance(context).getEpgKeepDays());
        // Rebuild only when more than 80% of stored programs are older than the keep period. For
        // example, 900 expired out of 1,000 gives 90% and triggers it, while 800 out of 1,000
        // gives exactly 80% and does not.
        if(totalProgramsCount > 0 && expiredProgramsCount > 0 && ((float)(expiredProgramsCount * 100) / (float)totalProgramsCount > 80)) {
            // Background trimming is stopped and given three seconds to leave its delete loop
            // before the database file is removed under it.
            stopTrimming();
            TimeUnit.SECONDS.sleep(3);

            // Sources are read before the database is destroyed, because deleting "epg-data" drops
            // every table, not just the programs.
            List<EpgSource> epgSources = EpgDatabase.getInstance(context).sourceDao().getAll();
            // The cached instance is released first so that the next getInstance opens a new,
            // empty file instead of the deleted one.
            EpgDatabase.destroyInstance();
            context.deleteDatabase("epg-data");
            // Only the source list is restored. Channels and programs come back on the next EPG
            // update.
            EpgDatabase.getInstance(context).sourceDao().insertAll(epgSources);
        }
    }

    private static void importPlaylist(Context context, Playlist playlistItem) {
        AppUtils.getCurrentTimestamp();

        // Loading is marked before any early exit, and the unconditional removeLoading near the
        // end clears it on every path, because readers wait for no loading playlists.
        ChannelState.addLoading(playlistItem);
        AppPreferences preferences = AppPreferences.getInstance(context);
        PlaylistDatabase playlistDatabase = PlaylistDatabase.getInstance(context);
        PlaylistDao playlistDao = playlistDatabase.playlistDao();
        GroupDao groupDao = playlistDatabase.groupDao();
        ChannelDao channelDao = playlistDatabase.channelDao();

        List<com.fenvivan.ottplah.adapter.Channel> channels = new ArrayList<>();
        List<Group> groups = new ArrayList<>();

        try {
            ParsedPlaylist parsedPlaylist = readPlaylist(context, playlistItem.getSource());
            if(parsedPlaylist == null) {
                ChannelState.removeLoading(playlistItem);
                throw new IOException("Playlist is empty!");
            }

            // Groups each channel belongs to, keyed by channel source and name
            p0 channelsGroupsCache = p.l();
            for(Channel channel : parsedPlaylist.getChannels()) {
                // Channels without a group or without a source are never cached. They still reach
                // the "televizo-all" pass and get an empty groups list there.
                if(channel.getGroupName().isEmpty() || channel.getSource().isEmpty())
                    continue;

                List<String> channelListOfGroup = new ArrayList<>();
                if(channelsGroupsCache.d(channel.getSource(), channel.getName()) == null) {
                    channelListOfGroup.add(channel.getGroupName());
                    channelsGroupsCache.b(channel.getSource(), channel.getName(), channelListOfGroup);
                }
                else {
                    channelListOfGroup = (List<String>) channelsGroupsCache.d(channel.getSource(), channel.getName());
                    if(channelListOfGroup == null)
                        continue;
                    channelListOfGroup.add(channel.getGroupName());
                    // The entry is removed and inserted again with the grown list, which keeps the
                    // cached value current.
                    channelsGroupsCache.remove(channel.getSource(), channel.getName());
                    channelsGroupsCache.b(channel.getSource(), channel.getName(), channelListOfGroup);
                }
            }

            if(parsedPlaylist.getGroups() != null && !parsedPlaylist.getGroups().isEmpty()) {
                Map<String, Integer> existingChannels = new HashMap<>();
                Map<String, Integer> existingChannelsByGroup = new HashMap<>();
                for(int i = 0; i < parsedPlaylist.getGroups().size(); i++) {
                    if(parsedPlaylist.getGroups().get(i) != null) {
                        Map<String, Integer> favChannels = new HashMap<>();
                        String groupTitle = parsedPlaylist.getGroups().get(i);
                        for(Channel channel : parsedPlaylist.getChannels()) {
                            // The "televizo-all" pass builds the channel rows. A name plus source
                            // key admits each channel once, even when it appears in several
                            // groups.
                            if("televizo-all".equals(groupTitle)) {
                                if(existingChannels.put(channel.getName().concat(channel.getSource()), 0) == null) {
                                    List<String> channelListOfGroup = (List<String>) channelsGroupsCache.d(channel.getSource(), channel.getName());
                                    if(channelListOfGroup == null)
                                        channelListOfGroup = new ArrayList<>();

                                    String channelGroupTitle = channel.getGroupName().isEmpty() ? "N/A" : channel.getGroupName();
                                    com.fenvivan.ottplah.adapter.Channel.ChannelBuilder newChannelBuilder = com.fenvivan.ottplah.adapter.Channel.builder();
                                    newChannelBuilder.playlistId(playlistItem.getId());
                                    newChannelBuilder.identity(channel.getIdentity());
                                    newChannelBuilder.name(channel.getName());
                                    newChannelBuilder.source(channel.getSource());
                                    newChannelBuilder.image(channel.getImage());
                                    newChannelBuilder.userAgent(channel.getUserAgent());
                                    newChannelBuilder.catchupDays(channel.getCatchupDays());
                                    newChannelBuilder.catchupType(channel.getCatchupType());
                                    newChannelBuilder.catchupSource(channel.getCatchupSource());
                                    newChannelBuilder.playlistName(playlistItem.getName());
                                    newChannelBuilder.playlistSource(playlistItem.getSource());
                                    newChannelBuilder.groupTitle(channelGroupTitle);
                                    newChannelBuilder.groups(channelListOfGroup);
                                    com.fenvivan.ottplah.adapter.Channel complChannel = newChannelBuilder.build();

                                    channels.add(complChannel);
                                    // This key also includes the group name. Later named groups
                                    // count only channels that were kept in the "televizo-all"
                                    // pass.
                                    existingChannelsByGroup.put(channel.getName().concat(channel.getGroupName().concat(channel.getSource())), 0);
                                }
                            }
                            else if("televizo-fav".equals(groupTitle)) {
                                // No channels are gathered for "televizo-fav", so its group gets a
                                // channel count of 0.
                                break;
                            }
                            else {
                                // Named groups are counted only after "televizo-all" has filled
                                // the lookup. If they come before it in the list, their count is
                                // 0.
                                if(channel.getGroupName().equals(groupTitle)) {
                                    if(existingChannelsByGroup.containsKey(channel.getName().concat(channel.getGroupName().concat(channel.getSource())))) {
                                        favChannels.put(channel.getName().concat(channel.getSource()), 0);
                                    }
                                }
                            }
                        }

                        Group group;
                        if("televizo-all".equals(groupTitle)) {
                            Group.GroupBuilder groupBuilder = Group.builder();
                            groupBuilder.playlistId(playlistItem.getId());
                            groupBuilder.name(groupTitle);
                            // The all-channels group counts distinct name, group and source keys,
                            // so a channel listed in two groups counts twice here.
                            groupBuilder.channelCount(existingChannelsByGroup.size());
                            group = groupBuilder.build();
                        }
                        else {
                            Group.GroupBuilder groupBuilder = Group.builder();
                            groupBuilder.playlistId(playlistItem.getId());
                            groupBuilder.name(groupTitle);
                            groupBuilder.channelCount(favChannels.size());
                            group = groupBuilder.build();
                        }
                        groups.add(group);
                    }
                }
            }

            if(parsedPlaylist.getEpgUrl() != null && !parsedPlaylist.getEpgUrl().isEmpty()) {
                // The header may list several EPG addresses separated by ";" or ",".
                List<String> epgSources = new ArrayList<>(Arrays.asList(parsedPlaylist.getEpgUrl().split("[;,]")));
                for(String epgUrl : epgSources) {
                    String cleanUrl = epgUrl == null ? "" : epgUrl.trim();
                    long epgCount = EpgDatabase.getInstance(context)
                            .sourceDao()
                            .countByUrl(cleanUrl);

                    // Only addresses that are not stored yet are added, so re-importing does not
                    // create duplicate sources.
                    if(epgCount == 0) {
                        URL parsedUrl;
                        try {
                            parsedUrl = new URL(cleanUrl);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            // A malformed address stops processing of all the remaining addresses
                            // in the list, not just this one.
                            break;
                        }

                        // The host becomes the source's display name. If there is no host, the
                        // full address is used instead.
                        String epgSourceUrl = parsedUrl.getHost().isEmpty() ? cleanUrl : parsedUrl.getHost();
                        EpgDatabase.getInstance(context).sourceDao().insert(new EpgSource(epgSourceUrl, cleanUrl, 0, true));
                        EpgUpdater.getInstance().requestUpdate();
                    }
                }
            }

            // An import that yields no channels throws here, before the transaction, so the
            // previously stored groups and channels stay in place.
            if(channels.isEmpty()) {
                throw new IOException("Channel list is empty!");
            }

            // The old rows are deleted and the new ones inserted in one transaction, so readers
            // never see a playlist with no groups or channels.
            playlistDatabase.runInTransaction(() -> {
                groupDao.deleteByPlaylist(playlistItem.getId());
                groupDao.insertAll(groups);

                channelDao.deleteByPlaylist(playlistItem.getId());
                channelDao.insertAll(channels);
            });

            if(AppUtils.isParentalControlEnabled(context)) {
                for(Group group : groups) {
                    if(!group.getName().equals("televizo-all") && !group.getName().equals("televizo-fav")) {
                        // Hidden flags are stored per playlist source and group name. A value of 1
                        // hides every channel of that group.
                        int hiddenFlag = preferences.getGroupHidden(playlistItem.getSource(), group.getName());
                        if(hiddenFlag == 1) {
                            List<com.fenvivan.ottplah.adapter.Channel> groupChannels = channelDao.getByGroup(playlistItem.getId(), group.getName());
                            for(com.fenvivan.ottplah.adapter.Channel channel : groupChannels) {
                                AppSettings.setChannelHidden(channel, true);
                            }
                        }
                    }
                }
            }

            ChannelState.addLoaded(playlistItem);
            // The timestamp is written only after a successful import. On failure the playlist
            // stays outdated and is retried on the next read.
            playlistDao.setLastUpdate(playlistItem.getId(), AppUtils.getCurrentTimestamp());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if(AppUtils.isParentalControlEnabled(context)) {
            AppSettings.clearHiddenGroups();
        }

        ChannelState.removeLoading(playlistItem);
        // The broadcast is sent on every path, including failure, so listeners always learn that
        // loading has finished.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("group_items_loaded"));
    }

    public static List<Group> getVisibleGroups(Context context) {
        List<Group> groups = new ArrayList<>();

        AppPreferences preferences = AppPreferences.getInstance(context);
        PlaylistDatabase playlistDatabase = PlaylistDatabase.getInstance(context);
        PlaylistDao playlistDao = playlistDatabase.playlistDao();
        GroupDao groupDao = playlistDatabase.groupDao();

        try {
            // This blocks the calling thread, polling every 3 seconds, until no playlist is
            // importing. It must not be called on the main thread.
            while(ChannelState.isAnyLoading()) {
                TimeUnit.SECONDS.sleep(3);
            }

            Playlist currentPlaylist = playlistDao.getCurrent();
            List<Group> getGroups = null;

            if(currentPlaylist != null)
                getGroups = groupDao.getByPlaylist(currentPlaylist.getId());

            // if current group is empty - reload playlist
            if((getGroups == null || getGroups.isEmpty() || isPlaylistOutdated(currentPlaylist)) && currentPlaylist != null) {
                importPlaylist(context, currentPlaylist);
                getGroups = groupDao.getByPlaylist(currentPlaylist.getId());
            }
            if(currentPlaylist != null && getGroups != null) {
                if(AppUtils.isParentalControlEnabled(context) && preferences.isHideGroups()) {
                    for(Group group : getGroups) {
                        if(isGroupVisible(context, group.getName(), currentPlaylist.getSource()))
                            groups.add(group);
                    }
                }
                else {
                    groups = getGroups;
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }

        return groups;
    }

    public static List<com.fenvivan.ottplah.adapter.Channel> getGroupChannels(Context context, String groupName) {
        String _groupName = AppUtils.safeString(groupName);

        AppPreferences preferences = AppPreferences.getInstance(context);
        List<com.fenvivan.ottplah.adapter.Channel> channels = new ArrayList<>();

        boolean ppOn = AppUtils.isParentalControlEnabled(context);
        boolean hiddenChannels = preferences.isHideChannels();

        PlaylistDatabase playlistDatabase = PlaylistDatabase.getInstance(context);
        PlaylistDao playlistDao = playlistDatabase.playlistDao();
        GroupDao groupDao = playlistDatabase.groupDao();
        ChannelDao channelDao = playlistDatabase.channelDao();

        try {
            while(ChannelState.isAnyLoading()) {
                TimeUnit.SECONDS.sleep(3);
            }

            Playlist currentPlaylist = playlistDao.getCurrent();
            List<Group> getGroups = null;

            if(currentPlaylist != null)
                getGroups = groupDao.getByPlaylist(currentPlaylist.getId());

            // if current group is empty - reload playlist
            if(getGroups == null || getGroups.isEmpty() || isPlaylistOutdated(currentPlaylist)) {
                if(currentPlaylist != null) {
                    importPlaylist(context, currentPlaylist);
                }
            }

            if(currentPlaylist != null) {
                if (_groupName.equals("televizo-all")) {
                    List<com.fenvivan.ottplah.adapter.Channel> _channels = channelDao.getByPlaylist(currentPlaylist.getId());
                    if (ppOn && hiddenChannels) {
                        for (com.fenvivan.ottplah.adapter.Channel channel : _channels) {
                            if(!AppSettings.isChannelHidden(channel)) {
                                channels.add(channel);
                            }
                        }
                    } else {
                        channels = _channels;
                    }
                }
                else if(_groupName.equals("televizo-fav")) {
                    List<Favourite> favoriteExtras = new ArrayList<>();

                    List<String> favoriteNames = new ArrayList<>();
                    List<String> favoriteNamesGroups = new ArrayList<>();
                    List<String> favoriteSources = new ArrayList<>();
                    List<String> favoriteNamesSources = new ArrayList<>();

                    // Shared favourites prefix each key with the playlist source, so matching runs
                    // across all playlists rather than only the current one.
                    if(AppSettings.isSharedFavourites()) {
                        favoriteExtras.addAll(AppSettings.getAllFavourites(playlistDao.getAll()));

                        for(Favourite favoriteExtra : favoriteExtras) {
                            favoriteNames.add(favoriteExtra.getPlaylistSource().concat(favoriteExtra.getName()));
                            favoriteNamesGroups.add(favoriteExtra.getPlaylistSource().concat(favoriteExtra.getName().concat(favoriteExtra.getGroup())));
                            favoriteSources.add(favoriteExtra.getPlaylistSource().concat(favoriteExtra.getSource()));
                            favoriteNamesSources.add(favoriteExtra.getPlaylistSource().concat(favoriteExtra.getName().concat(favoriteExtra.getSource())));
                        }
                    }
                    else {
                        favoriteExtras.addAll(AppSettings.getFavourites(currentPlaylist.getSource()));

                        for(Favourite favoriteExtra : favoriteExtras) {
                            favoriteNames.add(favoriteExtra.getName());
                            favoriteNamesGroups.add(favoriteExtra.getName().concat(favoriteExtra.getGroup()));
                            favoriteSources.add(favoriteExtra.getSource());
                            favoriteNamesSources.add(favoriteExtra.getName().concat(favoriteExtra.getSource()));
                        }
                    }

                    List<com.fenvivan.ottplah.adapter.Channel> _channels;
                    if(AppSettings.isSharedFavourites()) {
                        // Match types: 0 matches by name, 3 by name and group, 1 by source. Any
                        // other value matches by name and source.
                        if (AppSettings.getFavouriteMatchType() == 0) {
                            _channels = channelDao.getAllByNames(favoriteNames);
                        }
                        else if (AppSettings.getFavouriteMatchType() == 3) {
                            _channels = channelDao.getAllByNameGroups(favoriteNamesGroups);
                        }
                        else if (AppSettings.getFavouriteMatchType() == 1) {
                            _channels = channelDao.getAllBySources(favoriteSources);
                        }
                        else {
                            _channels = channelDao.getAllByNameSources(favoriteNamesSources);
                        }
                    }
                    else {
                        if (AppSettings.getFavouriteMatchType() == 0) {
                            _channels = channelDao.getByNames(currentPlaylist.getId(), favoriteNames);
                        }
                        else if (AppSettings.getFavouriteMatchType() == 3) {
                            _channels = channelDao.getByNameGroups(currentPlaylist.getId(), favoriteNamesGroups);
                        }
                        else if (AppSettings.getFavouriteMatchType() == 1) {
                            _channels = channelDao.getBySources(currentPlaylist.getId(), favoriteSources);
                        }
                        else {
                            _channels = channelDao.getByNameSources(currentPlaylist.getId(), favoriteNamesSources);
                        }
                    }

                    if (ppOn && hiddenChannels) {
                        for (com.fenvivan.ottplah.adapter.Channel selectedChannel : _channels) {
                            if(!AppSettings.isChannelHidden(selectedChannel)) {
                                channels.add(selectedChannel);
                            }
                        }
                    } else {
                        channels = _channels;
                    }
                }
                else {
                    if (ppOn && hiddenChannels) {
                        List<com.fenvivan.ottplah.adapter.Channel> _channels = channelDao.getByGroup(currentPlaylist.getId(), _groupName);
                        for(com.fenvivan.ottplah.adapter.Channel channel : _channels) {
                            if(!AppSettings.isChannelHidden(channel)) {
                                channels.add(channel);
                            }
                        }
                    } else {
                        channels = channelDao.getByGroup(currentPlaylist.getId(), _groupName);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        Comparator<com.fenvivan.ottplah.adapter.Channel> channelComparator;
        switch (ChannelState.getSortType(_groupName)) {
            case 0:
                channelComparator = new DescNameComparator();
                break;
            case 1:
                channelComparator = new AscNameComparator();
                break;
            case 2:
                channelComparator = new IdComparator();
                break;
            case 3:
                channelComparator = new ByPriorityComparator();
                break;
            case 4:
                channelComparator = new CategoryComparator(_groupName);
                break;
            default:
                // An unknown sort type keeps the database order.
                return channels;
        }

        Collections.sort(channels, channelComparator);
        return channels;
    }

    public static com.fenvivan.ottplah.adapter.Channel getCurrentProgram(Context context, com.fenvivan.ottplah.adapter.Channel channel) {
        // Missing input gives an empty channel rather than null, so callers can always read its
        // fields.
        if(context == null || channel == null)
            return com.fenvivan.ottplah.adapter.Channel.builder().build();

        com.fenvivan.ottplah.adapter.Channel resultChannel = com.fenvivan.ottplah.adapter.Channel.builder().build();

        try {
            EpgDatabase epgDatabase = EpgDatabase.getInstance(context);
            ChannelIdentifierDao epgIdentifierDao = epgDatabase.identifierDao();
            ChannelNameDao epgChannelNameDao = epgDatabase.channelNameDao();
            EpgProgramDao epgProgramDao = epgDatabase.programDao();
            EpgSourceDao epgSourceDao = epgDatabase.sourceDao();

            boolean programAlreadyAdded = false;
            String channelName = channel.getName().toLowerCase();
            String channelId = channel.getIdentity().toLowerCase();
            List<Long> channelIds = new ArrayList<>();
            List<String> iconUrls = new ArrayList<>();

            long[] existingChannels = epgSourceDao.getEnabledIds();

            Set<Long> trackingChannels = new HashSet<>();
            long offsetInSeconds = AppSettings.getTimeOffset();

            // Channels are matched first by identity and then by name, both lowercased. Duplicate
            // ids and icons are merged, keeping the identity matches first.
            Long[] arrayOfChannels1 = epgIdentifierDao.findChannelIds(channelId);
            if(arrayOfChannels1 != null && arrayOfChannels1.length > 0) {
                trackingChannels.addAll(Arrays.asList(arrayOfChannels1));
            }

            if(!trackingChannels.isEmpty()) {
                // Only channels from enabled EPG sources are considered.
                List<EpgChannel> epgChannels = epgIdentifierDao.getChannels((trackingChannels.toArray(new Long[0])), existingChannels);
                if(epgChannels != null && !epgChannels.isEmpty()) {
                    for(EpgChannel epgChannel : epgChannels) {
                        if(!channelIds.contains(epgChannel.getId())) {
                            channelIds.add(epgChannel.getId());
                        }
                        if(!iconUrls.contains(epgChannel.getIcon())) {
                            iconUrls.add(epgChannel.getIcon());
                        }
                    }
                }
            }

            trackingChannels.clear();
            Long[] arrayOfChannels2 = epgChannelNameDao.findChannelIds(channelName);
            if(arrayOfChannels2 != null && arrayOfChannels2.length > 0) {
                trackingChannels.addAll(Arrays.asList(arrayOfChannels2));
            }

            if(!trackingChannels.isEmpty()) {
                List<EpgChannel> epgChannels = epgIdentifierDao.getChannels((trackingChannels.toArray(new Long[0])), existingChannels);
                if(epgChannels != null && !epgChannels.isEmpty()) {
                    for(EpgChannel epgChannel : epgChannels) {
                        if(!channelIds.contains(epgChannel.getId())) {
                            channelIds.add(epgChannel.getId());
                        }
                        if(!iconUrls.contains(epgChannel.getIcon())) {
                            iconUrls.add(epgChannel.getIcon());
                        }
                    }
                }
            }

            List<EpgProgram> epgPrograms = new ArrayList<>();
            List<EpgProgram> epgProgramsExpired = new ArrayList<>();
            if(!channelIds.isEmpty()) {
                epgPrograms = epgProgramDao.getCurrentPrograms(channelIds, AppUtils.getEpgTimestamp());
                epgProgramsExpired = epgProgramDao.getExpiredPrograms(channelIds, AppUtils.getEpgTimestamp());
            }

            if(epgPrograms != null && !epgPrograms.isEmpty()) {
                for (EpgProgram epgProgram : epgPrograms) {
                    if(epgProgramsExpired != null && !epgProgramsExpired.isEmpty()) {
                        for (EpgProgram epgProgramExpiredItem : epgProgramsExpired) {
                            // When any matched channel also has an expired program, that channel's
                            // id is used and the loop returns after filling in the first current
                            // program.
                            if(epgProgram.getChannelId() == epgProgramExpiredItem.getChannelId()) {
                                resultChannel.setEpgChannelId(epgProgramExpiredItem.getChannelId());
                                programAlreadyAdded = true;
                                break;
                            }
                        }
                    }

                    resultChannel.setProgramTitle(AppUtils.safeString(epgProgram.getTitle()));
                    resultChannel.setProgramDescription(AppUtils.safeString(epgProgram.getDescription()));
                    // Stored times are shifted by the user's time offset in seconds. For example,
                    // a start of 7,200 with an offset of 3,600 is shown as 3,600.
                    resultChannel.setProgramStart(epgProgram.getStart() - offsetInSeconds);
                    resultChannel.setProgramEnd(epgProgram.getEnd() - offsetInSeconds);
                    resultChannel.setProgramDuration((int)(resultChannel.getProgramEnd() - resultChannel.getProgramStart()));

                    for(String iconUrl : iconUrls) {
                        if(!AppUtils.safeString(iconUrl).isEmpty()) {
                            resultChannel.setEpgIcon(iconUrl);
                            break;
                        }
                    }

                    if(programAlreadyAdded)
                        return resultChannel;

                    // Without an expired match, the loop keeps going, so the last current program
                    // wins.
                    resultChannel.setEpgChannelId(epgProgram.getChannelId());
                }
            }
            else if (epgProgramsExpired != null && !epgProgramsExpired.isEmpty()) {
                for(EpgProgram epgProgram : epgProgramsExpired) {
                    resultChannel.setEpgChannelId(epgProgram.getChannelId());
                    // With only expired programs, the first one supplies the channel id and icon.
                    // The title and times stay empty.
                    if(epgProgram.getStart() == 0) {
                        resultChannel.setProgramStart(0);
                    }
                    for(String iconUrl : iconUrls) {
                        if(!AppUtils.safeString(iconUrl).isEmpty()) {
                            resultChannel.setEpgIcon(iconUrl);
                            break;
                        }
                    }
                    return resultChannel;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultChannel;
    }

    public static List<EpgProgram> getEpgPrograms(Context context, long channelId, long timeStart, long timeEnd, boolean byDays, int days, int sortBy) {
        List<EpgProgram> resultPrograms = new ArrayList<>();
        // Filtering by days needs at least one day. Otherwise the result is empty.
        if(byDays && days < 1)
            return resultPrograms;
        try {
            List<EpgProgram> epgPrograms = EpgDatabase.getInstance(context).programDao().getByChannel(channelId);
            List<EpgTimeRange> timeRanges = new ArrayList<>();
            long offset = AppSettings.getTimeOffset();

            if(epgPrograms != null) {
                // widens the end bound only when filtering by days
                long extraEndTime = 0;
                for (EpgProgram epgProgram : epgPrograms) {
                    long startTime = epgProgram.getStart() - offset;
                    long endTime = epgProgram.getEnd() - offset;
                    long timeDifference = endTime - startTime;
                    String description = epgProgram.getDescription();
                    String title = epgProgram.getTitle();
                    if(byDays) {
                        // Programs that ended more than the given number of days before now are
                        // skipped. For example, days = 2 drops anything that ended over 172,800 s
                        // ago.
                        if(endTime < (AppUtils.getCurrentTimestamp() - (days * 24 * 60 * 60)))
                            continue;
                        // When filtering by days, the end bound is widened by the program's own
                        // length, the same slack the start bound always gets.
                        extraEndTime = timeDifference;
                    }
                    // Programs with zero or negative length are dropped.
                    if(timeDifference > 0 && startTime >= timeStart - timeDifference && endTime <= timeEnd + extraEndTime) {
                        EpgTimeRange timeRangeItem = new EpgTimeRange(startTime, endTime);
                        if(!containsTimeRange(timeRanges, startTime, endTime)) {
                            EpgProgram program = new EpgProgram(epgProgram.getChannelId(), startTime, endTime, title, description);
                            resultPrograms.add(program);
                            timeRanges.add(timeRangeItem);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Comparator<EpgProgram> programComparator;
        switch (sortBy) {
            case 0:
                programComparator = new DescendingEpgComparator();
                break;
            case 1:
                programComparator = new AscendingEpgComparator();
                break;
            default:
                return resultPrograms;
        }

        Collections.sort(resultPrograms, programComparator);
        return resultPrograms;
    }

    // check if program is already in the list
    private static boolean containsTimeRange(List<EpgTimeRange> list, long timeStart, long timeEnd) {
        for (EpgTimeRange object : list) {
            // A program counts as a duplicate if it shares either its start or its end with one
            // already kept, so of two overlapping entries only the first survives.
            if(object.getStart() == timeStart || object.getEnd() == timeEnd)
                return true;
        }

        return false;
    }

    private static boolean isGroupVisible(Context context, String groupName, String playlistSource) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        // A group is hidden only when parental control is on, hiding groups is enabled, and the
        // group's flag is exactly 1.
        return !AppUtils.isParentalControlEnabled(context) || !preferences.isHideGroups() || preferences.getGroupHidden(playlistSource, groupName) != 1;
    }

    private static ParsedPlaylist readPlaylist(Context context, String playlistSource) {
        if(playlistSource == null || playlistSource.trim().isEmpty())
            return null;
        InputStream iStream = null;
        HttpURLConnection httpConn = null;
        j.a.a.b.f.b_2 ftpClient = null;

        try {
            M3uParser parser = new M3uParser();
            // The scheme is detected anywhere in the string, not only at the start. Anything that
            // is not http, https or ftp is read as a local file.
            if(playlistSource.contains("http://") || playlistSource.contains("https://")) {
                httpConn = AppUtils.openConnection(context, playlistSource, 1);
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    iStream = httpConn.getInputStream();
                }
                else {
                    httpConn.disconnect();
                    // Any non-200 response is treated as an empty playlist.
                    return null;
                }
            }
            else if(playlistSource.contains("ftp://")) {
                ftpClient = AppUtils.connectFtp(playlistSource);
                URL remoteFile = new URL(playlistSource);
                iStream = ftpClient.c0(remoteFile.getPath());
            }
            else {
                iStream = new FileInputStream(AppUtils.getLocalFile(playlistSource, context.getApplicationContext()));
            }

            ParsedPlaylist parsedPlaylist = null;
            try {
                parsedPlaylist = parser.parse(context, iStream, playlistSource);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> AppUtils.showToast(context,
                        context.getString(R.string.playlist_file_out_of_memory),
                        1));
            }

            // Streams and connections are closed here on success. The IOException path below only
            // closes the FTP client and the HTTP connection.
            if(iStream != null) {
                try {
                    iStream.close();
                }
                catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
            if(ftpClient != null) {
                try {
                    ftpClient.g();
                }
                catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
            if(httpConn != null)
                httpConn.disconnect();
            return parsedPlaylist;
        }
        catch (IOException e) {
            try {
                if (ftpClient != null)
                    ftpClient.g();
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
            }

            if(httpConn != null)
                httpConn.disconnect();
            e.printStackTrace();
        }

        return null;
    }

    public static void restartTrimming(Context context) {
        // A new trim is started only when none is running. Any earlier subscription is disposed of
        // first.
        if(!loading) {
            if(!disposables.d())
                disposables.e();
            trimEpgInBackground(context);
        }
    }

    public static void stopTrimming() {
        // Clearing the flag ends the delete loop at its next check, even if disposing does not
        // interrupt the query that is running.
        loading = false;
        if(!disposables.d())
            disposables.e();
    }
}
