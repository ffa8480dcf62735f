/*
 * Imports M3U playlists into the playlist database and serves the active playlist's groups and
 * channels, filtered by parental control and sorted per group. It also looks up a channel's
 * current EPG programme and lists programmes over a time window. getVisibleGroups and
 * getGroupChannels first wait while ChannelState reports any playlist loading, then call
 * importPlaylist when no groups are stored or isPlaylistOutdated says the playlist is due, so
 * importing happens on the reading thread. importPlaylist fetches through readPlaylist, rebuilds
 * groups and channels in one transaction, registers new EPG addresses and always broadcasts
 * "group_items_loaded" at the end. EPG housekeeping shares the static loading flag and
 * disposables: trimEpgInBackground deletes expired programmes, stopTrimming and restartTrimming
 * control it, and trimEpgIfFull stops it before recreating the EPG database.
 */
package com.fenvivan.ottplah.epgsetup;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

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

import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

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

/**
 * Holds no instance state; every member is static, so the trimming flag and the disposables are
 * shared across the whole process.
 */
public class PlaylistLoader {

    /**
     * Holds the subscription of the current trimming pass; it is cleared rather than disposed, so
     * it can take later passes.
     */
    private static final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * True while a trimming pass runs or waits on its delayed completion. It is volatile because
     * the io thread and the main thread both write it and the deletion loop reads it.
     */
    private static volatile boolean loading = false;

    /**
     * Decides from the playlist's update frequency code whether its stored copy is stale,
     * comparing epoch seconds. A playlist never updated (timestamp 0) is always stale. Code 5 is
     * never stale, and code 0 is stale until the playlist has been imported once since app start.
     * Other codes use a fixed age, and any unlisted code, 3 included, falls to one day.
     */
    private static boolean isPlaylistOutdated(Playlist sourcePlaylist) {
        long lastUpdateTimestamp = sourcePlaylist.getLastUpdated();
        long currentTimestamp = AppUtils.getCurrentEpochSeconds();
        int playlistUpdateFreq = sourcePlaylist.getUpdateFrequency();

        if(lastUpdateTimestamp == 0)
            return true;

        switch (playlistUpdateFreq) {
            case 0:
                return !ChannelState.isPlaylistUpdatedOnAppStart(sourcePlaylist);
            case 1:
                // 360 minutes is 21600 s. With the last update at 1000 and now at 23000, the gap
                // of 22000 exceeds it and the playlist reloads.
                return currentTimestamp - lastUpdateTimestamp > 360 * 60;
            case 2:
                // 720 minutes, that is 12 hours.
                return currentTimestamp - lastUpdateTimestamp > 720 * 60;
            case 5:
                return false;
            case 4:
                // 10080 minutes is seven days, or 604800 s.
                return currentTimestamp - lastUpdateTimestamp > 10080 * 60;
            default:
                return currentTimestamp - lastUpdateTimestamp > 1440 * 60;
        }
    }

    /**
     * Runs one trimming pass on the io scheduler and reports back on the main thread. The work
     * starts as soon as the subscription does. delay only holds back the completion signal by 30
     * seconds, while an error passes through at once. During that time loading stays true, so
     * restartTrimming will not start another pass. The subscription goes into disposables so
     * stopTrimming can drop it.
     */
    private static void trimEpgInBackground(Context context) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        io.reactivex.rxjava3.core.Completable.create(emitter -> {
            // If the subscription was already disposed before the io thread ran this, the work is
            // skipped and the pass never completes.
            if(!emitter.isDisposed()) {
                // Set on the io thread, so a pass counts as running from its first step.
                // stopTrimming clears it to break the loop below.
                loading = true;
                // While an EPG update is in progress, deletion is skipped entirely, but the pass
                // still completes.
                if(loading && !EpgUpdateFlags.isEpgUpdating()) {
                    // Delete in batches until only a few old programs are left or trimming is stopped
                    while(EpgDatabase.getInstance(context)
                            .programDao()
                            .deleteEndedBefore(prefs.getArchiveStartTime()) > 100 && loading && !EpgUpdateFlags.isEpgUpdating()) {
                    }
                }

                // Also reached when the loop ended early because trimming was stopped or an update
                // began.
                emitter.onComplete();
            }
        }).delay(30, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {

                    @Override
                    public void onSubscribe(io.reactivex.rxjava3.disposables.Disposable d) {
                        // Kept in the shared composite, so clearing the composite disposes this
                        // pass and its pending completion.
                        disposables.add(d);
                    }

                    @Override
                    public void onComplete() {
                        // Runs on the main thread 30 seconds after the pass finished, which lets
                        // restartTrimming start another.
                        loading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Cleared on failure too; otherwise restartTrimming would refuse every
                        // later pass.
                        loading = false;
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Recreates the EPG database when more than 80% of its programmes ended before the archive
     * start. Example: 850 expired out of 1000 gives 85% and a reset, while exactly 800 gives 80%,
     * which is not above the limit. An empty table (total 0) is never reset, which also keeps the
     * division away from zero. When it resets, it blocks the calling thread for 3 seconds.
     */
    public static void trimEpgIfFull(Context context) throws InterruptedException {
        long totalProgramsCount = EpgDatabase.getInstance(context)
                .programDao()
                .count();

        long expiredProgramsCount = EpgDatabase.getInstance(context)
                .programDao()
                .countEndedBefore(AppPreferences.getInstance(context).getArchiveStartTime());
        if(totalProgramsCount > 0 && expiredProgramsCount > 0 && ((float)(expiredProgramsCount * 100) / (float)totalProgramsCount > 80)) {
            // The background loop checks loading between batches. Stopping first and then sleeping
            // gives it time to leave before the database is closed under it.
            stopTrimming();
            TimeUnit.SECONDS.sleep(3);

            // Sources are read before the file is deleted and inserted again afterwards. Every
            // other table, including all programmes, is lost with the file.
            List<EpgSource> epgSources = EpgDatabase.getInstance(context).getSourceDao().getAll();
            // The open instance is closed so the file can be deleted and the next getInstance
            // builds a fresh database.
            EpgDatabase.closeInstance();
            context.deleteDatabase("epg-data");
            EpgDatabase.getInstance(context).getSourceDao().insertAll(epgSources);
        }
    }

    /**
     * Fetches and parses the playlist, rebuilds its groups and channels, registers the EPG
     * addresses the playlist names, and applies parental blocks to hidden groups. Any failure is
     * printed and swallowed. In that case the stored rows stay as they were and lastUpdated is not
     * advanced, so the playlist remains due for reload. It runs on the caller's thread and does
     * network and database work.
     */
    private static void importPlaylist(Context context, Playlist playlistItem) {

        // Loading is marked before any early exit, and the unconditional removeUpdatingPlaylist near the
        // end clears it on every path, because readers wait for no loading playlists.
        ChannelState.addUpdatingPlaylist(playlistItem);
        AppPreferences preferences = AppPreferences.getInstance(context);
        PlaylistDatabase playlistDatabase = PlaylistDatabase.getInstance(context);
        PlaylistDao playlistDao = playlistDatabase.getPlaylistDao();
        GroupDao groupDao = playlistDatabase.groupDao();
        ChannelDao channelDao = playlistDatabase.getChannelDao();

        // Filled only while handling the all-channels title below. If that title is absent, the
        // list stays empty and the import stops with an exception before the playlist tables are
        // touched.
        List<com.fenvivan.ottplah.adapter.Channel> channels = new ArrayList<>();
        List<Group> groups = new ArrayList<>();

        try {
            ParsedPlaylist parsedPlaylist = readPlaylist(context, playlistItem.getSource());
            if(parsedPlaylist == null) {
                // Removed here and again at the end. The thrown exception lands in the catch
                // below, so the broadcast still goes out.
                ChannelState.removeUpdatingPlaylist(playlistItem);
                throw new IOException("Playlist is empty!");
            }

            // Groups each channel belongs to, keyed by channel source and name
            Table channelsGroupsCache = HashBasedTable.create();
            for(M3UItem channel : parsedPlaylist.getChannels()) {
                // Channels without a group or a stream source get no cache entry and later receive
                // an empty group list.
                if(channel.getGroupName().isEmpty() || channel.getSource().isEmpty())
                    continue;

                List<String> channelListOfGroup = new ArrayList<>();
                // Example: the same source and name listed under News and then under Sport end
                // with the list [News, Sport] under that key.
                if(channelsGroupsCache.get(channel.getSource(), channel.getName()) == null) {
                    channelListOfGroup.add(channel.getGroupName());
                    channelsGroupsCache.put(channel.getSource(), channel.getName(), channelListOfGroup);
                }
                else {
                    channelListOfGroup = (List<String>) channelsGroupsCache.get(channel.getSource(), channel.getName());
                    if(channelListOfGroup == null)
                        continue;
                    channelListOfGroup.add(channel.getGroupName());
                    // The list was already changed in place above; removing and re-putting keeps
                    // the same list object under the same key.
                    channelsGroupsCache.remove(channel.getSource(), channel.getName());
                    channelsGroupsCache.put(channel.getSource(), channel.getName(), channelListOfGroup);
                }
            }

            // Group titles are handled in the parser's order. Only the all-channels title builds
            // channels and fills existingChannelsByGroup, so an ordinary group listed before it
            // gets a count of 0.
            if(parsedPlaylist.getGroups() != null && !parsedPlaylist.getGroups().isEmpty()) {
                // The key is the name concatenated with the source, giving one stored channel per
                // name and source pair however many groups list it.
                Map<String, Integer> existingChannels = new HashMap<>();
                // The key is name, group and source concatenated. It is recorded only for the
                // first group a pair was seen in.
                Map<String, Integer> existingChannelsByGroup = new HashMap<>();
                for(int i = 0; i < parsedPlaylist.getGroups().size(); i++) {
                    if(parsedPlaylist.getGroups().get(i) != null) {
                        // Recreated for each group title, so each group's count covers only its
                        // own matches.
                        Map<String, Integer> favChannels = new HashMap<>();
                        String groupTitle = parsedPlaylist.getGroups().get(i);
                        for(M3UItem channel : parsedPlaylist.getChannels()) {
                            if("televizo-all".equals(groupTitle)) {
                                // put returns null only on the first sighting of this pair, so
                                // later duplicates in the list are skipped.
                                if(existingChannels.put(channel.getName().concat(channel.getSource()), 0) == null) {
                                    List<String> channelListOfGroup = (List<String>) channelsGroupsCache.get(channel.getSource(), channel.getName());
                                    if(channelListOfGroup == null)
                                        channelListOfGroup = new ArrayList<>();

                                    // The first group seen becomes the channel's own group; an
                                    // empty group name is stored as N/A.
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
                                    newChannelBuilder.groupName(channelGroupTitle);
                                    newChannelBuilder.groupNamesFoundForChannel(channelListOfGroup);
                                    com.fenvivan.ottplah.adapter.Channel complChannel = newChannelBuilder.build();

                                    channels.add(complChannel);
                                    // Recorded under the first group only, so a channel also
                                    // listed under a later group is not counted there. Example:
                                    // name A with source s under News and then Sport counts for
                                    // News but not for Sport.
                                    existingChannelsByGroup.put(channel.getName().concat(channel.getGroupName().concat(channel.getSource())), 0);
                                }
                            }
                            else if("televizo-fav".equals(groupTitle)) {
                                // The favourites title scans no channels, so its count stays 0.
                                // Its contents come from AppSettings in getGroupChannels.
                                break;
                            }
                            else {
                                if(channel.getGroupName().equals(groupTitle)) {
                                    // Counts a channel of this group only when the all-channels
                                    // pass stored it under this same group.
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
                            // Equals the number of channels built, since each built channel adds
                            // exactly one key.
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
                // One field may carry several addresses separated by semicolons or commas.
                // Example: "a.xml; b.xml" gives two entries, which are trimmed to a.xml and b.xml.
                // A blank middle entry fails URL parsing and is skipped.
                List<String> epgSources = new ArrayList<>(Arrays.asList(parsedPlaylist.getEpgUrl().split("[;,]")));
                for(String epgUrl : epgSources) {
                    String cleanUrl = epgUrl == null ? "" : epgUrl.trim();
                    long epgCount = EpgDatabase.getInstance(context)
                            .getSourceDao()
                            .getIdByUrl(cleanUrl);

                    // A result of 0 is taken to mean the address is not stored yet, so each
                    // address is inserted only once across imports.
                    if(epgCount == 0) {
                        URL parsedUrl;
                        try {
                            parsedUrl = new URL(cleanUrl);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            // A malformed address is skipped; the remaining addresses in the list
                            // are still added.
                            continue;
                        }

                        // The source is labelled by its host. An address with an empty host, such
                        // as a file: URL, is labelled by the full address.
                        String epgSourceUrl = parsedUrl.getHost().isEmpty() ? cleanUrl : parsedUrl.getHost();
                        EpgDatabase.getInstance(context).getSourceDao().insert(new EpgSource(epgSourceUrl, cleanUrl, 0, true));
                        // Resets the updater's last-update mark after each new source is added.
                        EpgUpdater.getInstance().resetLastUpdate();
                    }
                }
            }

            // EPG sources added above are kept even when this exception aborts the import.
            if(channels.isEmpty()) {
                throw new IOException("Channel list is empty!");
            }

            // Delete and insert run in one transaction, so if an insert throws, the deletes are
            // rolled back and the previous groups and channels stay.
            playlistDatabase.runInTransaction(() -> {
                groupDao.deleteByPlaylist(playlistItem.getId());
                groupDao.insertAll(groups);

                channelDao.deleteByPlaylistId(playlistItem.getId());
                channelDao.insertChannels(channels);
            });

            // Blocks are applied to the channels as read back from the database after the insert,
            // one group at a time.
            if(AppUtils.isParentalControlActive(context)) {
                for(Group group : groups) {
                    if(!group.getName().equals("televizo-all") && !group.getName().equals("televizo-fav")) {
                        // A source value of 1 for this playlist and group counts as hidden, the
                        // same test isGroupVisible uses.
                        int hiddenFlag = preferences.getSourceValue(playlistItem.getSource(), group.getName());
                        if(hiddenFlag == 1) {
                            List<com.fenvivan.ottplah.adapter.Channel> groupChannels = channelDao.findByPlaylistAndGroup(playlistItem.getId(), group.getName());
                            for(com.fenvivan.ottplah.adapter.Channel channel : groupChannels) {
                                AppSettings.setBlocked(channel, true);
                            }
                        }
                    }
                }
            }

            // Both marks are set only on success. The first is what frequency code 0 in
            // isPlaylistOutdated checks.
            ChannelState.addPlaylistUpdatedOnAppStart(playlistItem);
            playlistDao.updateLastUpdated(playlistItem.getId(), AppUtils.getCurrentEpochSeconds());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Runs on every path, success or failure.
        if(AppUtils.isParentalControlActive(context)) {
            AppSettings.clearGroupsInMemory();
        }

        // Always reached, so readers polling isAnyLoading are released even after a failure, and
        // listeners get the broadcast either way.
        ChannelState.removeUpdatingPlaylist(playlistItem);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("group_items_loaded"));
    }

    /**
     * Returns the active playlist's groups, importing first when none are stored or the playlist
     * is stale. Hidden groups are dropped when parental control and group hiding are both on. With
     * no active playlist, or on any exception, it returns an empty list. It sleeps and may import,
     * so it blocks its thread.
     */
    public static List<Group> getVisibleGroups(Context context) {
        List<Group> groups = new ArrayList<>();

        AppPreferences preferences = AppPreferences.getInstance(context);
        PlaylistDatabase playlistDatabase = PlaylistDatabase.getInstance(context);
        PlaylistDao playlistDao = playlistDatabase.getPlaylistDao();
        GroupDao groupDao = playlistDatabase.groupDao();

        try {
            // Polls every 3 seconds until no playlist is loading, so it never reads half-imported
            // rows. The wait has no upper bound.
            while(ChannelState.isAnyLoading()) {
                TimeUnit.SECONDS.sleep(3);
            }

            Playlist currentPlaylist = playlistDao.getActive();
            List<Group> getGroups = null;

            // getGroups stays null without an active playlist. That short-circuits the reload test
            // below before isPlaylistOutdated can see a null playlist.
            if(currentPlaylist != null)
                getGroups = groupDao.getByPlaylist(currentPlaylist.getId());

            // if current group is empty - reload playlist
            if((getGroups == null || getGroups.isEmpty() || isPlaylistOutdated(currentPlaylist)) && currentPlaylist != null) {
                // The groups are read again because the import replaced the rows.
                importPlaylist(context, currentPlaylist);
                getGroups = groupDao.getByPlaylist(currentPlaylist.getId());
            }
            if(currentPlaylist != null && getGroups != null) {
                if(AppUtils.isParentalControlActive(context) && preferences.isHideBlockedGroups()) {
                    for(Group group : getGroups) {
                        // The parental and hiding checks inside isGroupVisible are already true
                        // here, so only the per-group value decides.
                        if(isGroupVisible(context, group.getName(), currentPlaylist.getSource()))
                            groups.add(group);
                    }
                }
                else {
                    // Returns the DAO's list itself rather than a copy.
                    groups = getGroups;
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }

        return groups;
    }

    /**
     * Returns the channels of one group of the active playlist, after waiting for loads and
     * importing a stale playlist, then sorts them by that group's sorting setting. The
     * all-channels title returns every channel of the playlist, and the favourites title rebuilds
     * the list from AppSettings. With parental control and channel hiding both on, blocked
     * channels are left out. On an error it returns whatever was collected, usually an empty list.
     */
    public static List<com.fenvivan.ottplah.adapter.Channel> getGroupChannels(Context context, String groupName) {
        // The trimmed name is used both for the lookups and as the sorting-setting key.
        String _groupName = AppUtils.trimToEmpty(groupName);

        AppPreferences preferences = AppPreferences.getInstance(context);
        List<com.fenvivan.ottplah.adapter.Channel> channels = new ArrayList<>();

        boolean ppOn = AppUtils.isParentalControlActive(context);
        boolean hiddenChannels = preferences.isHideBlockedChannels();

        PlaylistDatabase playlistDatabase = PlaylistDatabase.getInstance(context);
        PlaylistDao playlistDao = playlistDatabase.getPlaylistDao();
        GroupDao groupDao = playlistDatabase.groupDao();
        ChannelDao channelDao = playlistDatabase.getChannelDao();

        try {
            // Same 3-second wait as in getVisibleGroups.
            while(ChannelState.isAnyLoading()) {
                TimeUnit.SECONDS.sleep(3);
            }

            Playlist currentPlaylist = playlistDao.getActive();
            List<Group> getGroups = null;

            if(currentPlaylist != null)
                getGroups = groupDao.getByPlaylist(currentPlaylist.getId());

            // if current group is empty - reload playlist
            if(getGroups == null || getGroups.isEmpty() || isPlaylistOutdated(currentPlaylist)) {
                // Channels are read after this, so no second group read is needed.
                if(currentPlaylist != null) {
                    importPlaylist(context, currentPlaylist);
                }
            }

            if(currentPlaylist != null) {
                if (_groupName.equals("televizo-all")) {
                    List<com.fenvivan.ottplah.adapter.Channel> _channels = channelDao.findByPlaylistId(currentPlaylist.getId());
                    if (ppOn && hiddenChannels) {
                        for (com.fenvivan.ottplah.adapter.Channel channel : _channels) {
                            if(!AppSettings.isBlocked(channel)) {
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

                    // Keys are built per mode. Across all enabled playlists, each key starts with
                    // the playlist source; for the active playlist alone, the bare channel fields
                    // are used. Example: name A, group News, source s in playlist p gives pA,
                    // pANews, ps and pAs, or A, ANews, s and As.
                    if(AppSettings.isFavouritesFromAllPlaylists()) {
                        favoriteExtras.addAll(AppSettings.getFavourites(playlistDao.getEnabledSources()));

                        for(Favourite favoriteExtra : favoriteExtras) {
                            favoriteNames.add(favoriteExtra.getPlaylistSource().concat(favoriteExtra.getChannelName()));
                            favoriteNamesGroups.add(favoriteExtra.getPlaylistSource().concat(favoriteExtra.getChannelName().concat(favoriteExtra.getGroupName())));
                            favoriteSources.add(favoriteExtra.getPlaylistSource().concat(favoriteExtra.getChannelSource()));
                            favoriteNamesSources.add(favoriteExtra.getPlaylistSource().concat(favoriteExtra.getChannelName().concat(favoriteExtra.getChannelSource())));
                        }
                    }
                    else {
                        favoriteExtras.addAll(AppSettings.getFavouritesByGroup(currentPlaylist.getSource()));

                        for(Favourite favoriteExtra : favoriteExtras) {
                            favoriteNames.add(favoriteExtra.getChannelName());
                            favoriteNamesGroups.add(favoriteExtra.getChannelName().concat(favoriteExtra.getGroupName()));
                            favoriteSources.add(favoriteExtra.getChannelSource());
                            favoriteNamesSources.add(favoriteExtra.getChannelName().concat(favoriteExtra.getChannelSource()));
                        }
                    }

                    List<com.fenvivan.ottplah.adapter.Channel> _channels;
                    // The filtering type picks which key list is matched: 0 names, 3 name plus
                    // group, 1 stream sources, and any other value name plus source.
                    if(AppSettings.isFavouritesFromAllPlaylists()) {
                        if (AppSettings.getChannelOptionsFilteringType() == 0) {
                            _channels = channelDao.findByGroupNames(favoriteNames);
                        }
                        else if (AppSettings.getChannelOptionsFilteringType() == 3) {
                            _channels = channelDao.findByIdentities(favoriteNamesGroups);
                        }
                        else if (AppSettings.getChannelOptionsFilteringType() == 1) {
                            _channels = channelDao.findBySourceNames(favoriteSources);
                        }
                        else {
                            _channels = channelDao.findByNames(favoriteNamesSources);
                        }
                    }
                    else {
                        if (AppSettings.getChannelOptionsFilteringType() == 0) {
                            _channels = channelDao.findByPlaylistAndNames(currentPlaylist.getId(), favoriteNames);
                        }
                        else if (AppSettings.getChannelOptionsFilteringType() == 3) {
                            _channels = channelDao.findByPlaylistAndNameGroups(currentPlaylist.getId(), favoriteNamesGroups);
                        }
                        else if (AppSettings.getChannelOptionsFilteringType() == 1) {
                            _channels = channelDao.findByPlaylistAndSources(currentPlaylist.getId(), favoriteSources);
                        }
                        else {
                            _channels = channelDao.findByPlaylistAndNameSources(currentPlaylist.getId(), favoriteNamesSources);
                        }
                    }

                    if (ppOn && hiddenChannels) {
                        for (com.fenvivan.ottplah.adapter.Channel selectedChannel : _channels) {
                            if(!AppSettings.isBlocked(selectedChannel)) {
                                channels.add(selectedChannel);
                            }
                        }
                    } else {
                        channels = _channels;
                    }
                }
                else {
                    if (ppOn && hiddenChannels) {
                        List<com.fenvivan.ottplah.adapter.Channel> _channels = channelDao.findByPlaylistAndGroup(currentPlaylist.getId(), _groupName);
                        for(com.fenvivan.ottplah.adapter.Channel channel : _channels) {
                            if(!AppSettings.isBlocked(channel)) {
                                channels.add(channel);
                            }
                        }
                    } else {
                        channels = channelDao.findByPlaylistAndGroup(currentPlaylist.getId(), _groupName);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        Comparator<com.fenvivan.ottplah.adapter.Channel> channelComparator;
        // The sorting setting is stored per group. Values 0 to 4 pick a comparator, and any other
        // value keeps database order.
        switch (ChannelState.getChannelListSorting(_groupName)) {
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
                return channels;
        }

        // Sorts in place, and the list may be the one the DAO returned.
        Collections.sort(channels, channelComparator);
        return channels;
    }

    /**
     * Builds a fresh Channel that holds only EPG data for the given channel: the current title,
     * description, shifted start and end, duration, an icon and the matched EPG channel id. EPG
     * channels are matched first by the lowercased identity and then by the lowercased name,
     * deduplicated in that order. A null argument or no match gives an empty Channel; an exception
     * gives whatever was set so far.
     */
    public static com.fenvivan.ottplah.adapter.Channel getCurrentProgram(Context context, com.fenvivan.ottplah.adapter.Channel channel) {
        if(context == null || channel == null)
            return com.fenvivan.ottplah.adapter.Channel.builder().build();

        com.fenvivan.ottplah.adapter.Channel resultChannel = com.fenvivan.ottplah.adapter.Channel.builder().build();

        try {
            EpgDatabase epgDatabase = EpgDatabase.getInstance(context);
            ChannelIdentifierDao epgIdentifierDao = epgDatabase.getChannelIdentifierDao();
            ChannelNameDao epgChannelNameDao = epgDatabase.getChannelNameDao();
            EpgProgramDao epgProgramDao = epgDatabase.programDao();
            EpgSourceDao epgSourceDao = epgDatabase.getSourceDao();

            boolean programAlreadyAdded = false;
            String channelName = channel.getName().toLowerCase();
            String channelId = channel.getIdentity().toLowerCase();
            List<Long> channelIds = new ArrayList<>();
            List<String> iconUrls = new ArrayList<>();

            // Ids of the stored EPG sources, passed to each channel lookup.
            long[] existingChannels = epgSourceDao.getIds();

            Set<Long> trackingChannels = new HashSet<>();
            // Programme times are stored shifted; this offset is subtracted before they are
            // returned.
            long offsetInSeconds = AppSettings.getEpgTimeShiftSeconds();

            Long[] arrayOfChannels1 = epgIdentifierDao.findChannelIds(channelId);
            if(arrayOfChannels1 != null && arrayOfChannels1.length > 0) {
                trackingChannels.addAll(Arrays.asList(arrayOfChannels1));
            }

            if(!trackingChannels.isEmpty()) {
                List<EpgChannel> epgChannels = epgIdentifierDao.getChannels((trackingChannels.toArray(new Long[0])), existingChannels);
                if(epgChannels != null && !epgChannels.isEmpty()) {
                    for(EpgChannel epgChannel : epgChannels) {
                        if(!channelIds.contains(epgChannel.getId())) {
                            channelIds.add(epgChannel.getId());
                        }
                        if(!iconUrls.contains(epgChannel.getUrl())) {
                            iconUrls.add(epgChannel.getUrl());
                        }
                    }
                }
            }

            // Reused for the name lookup. Ids already found by identity are not added to
            // channelIds a second time.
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
                        if(!iconUrls.contains(epgChannel.getUrl())) {
                            iconUrls.add(epgChannel.getUrl());
                        }
                    }
                }
            }

            List<EpgProgram> epgPrograms = new ArrayList<>();
            List<EpgProgram> epgProgramsExpired = new ArrayList<>();
            if(!channelIds.isEmpty()) {
                // Both queries use the same offset-adjusted now: one returns programmes airing
                // now, the other those already ended.
                epgPrograms = epgProgramDao.getCurrentPrograms(channelIds, AppUtils.getNowWithOffset());
                epgProgramsExpired = epgProgramDao.getEndedPrograms(channelIds, AppUtils.getNowWithOffset());
            }

            if(epgPrograms != null && !epgPrograms.isEmpty()) {
                // The fields are overwritten for each current programme. If an ended programme
                // shares its channel, that channel is taken and the method returns; otherwise the
                // last programme's channel wins. Example: current programmes on channels 7 then 9,
                // with ended ones only on 9, return channel 9's programme. With ended ones on 7,
                // channel 7's programme is returned at once.
                for (EpgProgram epgProgram : epgPrograms) {
                    if(epgProgramsExpired != null && !epgProgramsExpired.isEmpty()) {
                        for (EpgProgram epgProgramExpiredItem : epgProgramsExpired) {
                            if(epgProgram.channelId == epgProgramExpiredItem.channelId) {
                                resultChannel.setEpgChannelId(epgProgramExpiredItem.channelId);
                                programAlreadyAdded = true;
                                break;
                            }
                        }
                    }

                    resultChannel.setBroadcastName(AppUtils.trimToEmpty(epgProgram.getTitle()));
                    resultChannel.setBroadcastDescription(AppUtils.trimToEmpty(epgProgram.getDescription()));
                    resultChannel.setBroadcastStart(epgProgram.getStart() - offsetInSeconds);
                    resultChannel.setBroadcastEnd(epgProgram.getEnd() - offsetInSeconds);
                    resultChannel.setBroadcastDurationInSeconds((int)(resultChannel.getBroadcastEnd() - resultChannel.getBroadcastStart()));

                    // The first non-blank icon URL is used, so icons from identity matches take
                    // precedence.
                    for(String iconUrl : iconUrls) {
                        if(!AppUtils.trimToEmpty(iconUrl).isEmpty()) {
                            resultChannel.setImage(iconUrl);
                            break;
                        }
                    }

                    if(programAlreadyAdded)
                        return resultChannel;

                    resultChannel.setEpgChannelId(epgProgram.channelId);
                }
            }
            else if (epgProgramsExpired != null && !epgProgramsExpired.isEmpty()) {
                // With nothing airing, only the first ended programme's channel id and the icon
                // are taken. No title is set, and the start is copied only when it is 0.
                for(EpgProgram epgProgram : epgProgramsExpired) {
                    resultChannel.setEpgChannelId(epgProgram.channelId);
                    if(epgProgram.getStart() == 0) {
                        resultChannel.setBroadcastStart(0);
                    }
                    for(String iconUrl : iconUrls) {
                        if(!AppUtils.trimToEmpty(iconUrl).isEmpty()) {
                            resultChannel.setImage(iconUrl);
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

    /**
     * Lists one EPG channel's programmes that fall between timeStart and timeEnd, shifted by the
     * time offset, with duplicates dropped. The result is sorted by sortBy: 0 descending, 1
     * ascending, other values DAO order. With byDays, programmes that ended more than days days
     * ago are skipped and the end bound widens; days below 1 then gives an empty list.
     */
    public static List<EpgProgram> getEpgPrograms(Context context, long channelId, long timeStart, long timeEnd, boolean byDays, int days, int sortBy) {
        List<EpgProgram> resultPrograms = new ArrayList<>();
        if(byDays && days < 1)
            return resultPrograms;
        try {
            List<EpgProgram> epgPrograms = EpgDatabase.getInstance(context).programDao().getProgramsForChannel(channelId);
            List<EpgTimeRange> timeRanges = new ArrayList<>();
            long offset = AppSettings.getEpgTimeShiftSeconds();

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
                        // The cut-off uses int arithmetic, so days must stay below 24856 to avoid
                        // overflow.
                        if(endTime < (AppUtils.getCurrentEpochSeconds() - (days * 24 * 60 * 60)))
                            continue;
                        // The end bound widens by this programme's own length, so a programme that
                        // starts in the window but runs past timeEnd is kept.
                        extraEndTime = timeDifference;
                    }
                    // A programme may start up to its own length before timeStart. Example: with
                    // timeStart 1000 and timeEnd 5000, a programme from 900 to 1500 (length 600)
                    // passes, since 900 >= 400 and 1500 <= 5000. Zero or negative lengths are
                    // dropped.
                    if(timeDifference > 0 && startTime >= timeStart - timeDifference && endTime <= timeEnd + extraEndTime) {
                        EpgTimeRange timeRangeItem = new EpgTimeRange(startTime, endTime);
                        // The first programme in DAO order wins; later ones sharing its start or
                        // its end are dropped.
                        if(!containsTimeRange(timeRanges, startTime, endTime)) {
                            EpgProgram program = new EpgProgram(epgProgram.channelId, startTime, endTime, title, description);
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
        // A match on either the start or the end counts, so two entries that share only one bound
        // are still treated as duplicates.
        for (EpgTimeRange object : list) {
            if(object.getStart() == timeStart || object.getEnd() == timeEnd)
                return true;
        }

        return false;
    }

    /**
     * A group is hidden only when parental control is on, group hiding is on, and its stored value
     * for this playlist source is 1.
     */
    private static boolean isGroupVisible(Context context, String groupName, String playlistSource) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        return !AppUtils.isParentalControlActive(context) || !preferences.isHideBlockedGroups() || preferences.getSourceValue(playlistSource, groupName) != 1;
    }

    private static ParsedPlaylist readPlaylist(Context context, String playlistSource) {
        if(playlistSource == null || playlistSource.trim().isEmpty())
            return null;
        InputStream iStream = null;
        HttpURLConnection httpConn = null;
        org.apache.commons.net.ftp.FTPClient ftpClient = null;

        try {
            M3uParser parser = new M3uParser();
            // contains, not startsWith, picks the transport, so the scheme is matched anywhere in
            // the string.
            if(playlistSource.contains("http://") || playlistSource.contains("https://")) {
                httpConn = AppUtils.openConnectionFollowRedirects(context, playlistSource, 1);
                // Only status 200 is accepted; any other status disconnects and returns null.
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    iStream = httpConn.getInputStream();
                }
                else {
                    httpConn.disconnect();
                    return null;
                }
            }
            else if(playlistSource.contains("ftp://")) {
                ftpClient = AppUtils.createFtpClient(playlistSource);
                URL remoteFile = new URL(playlistSource);
                // Only the path part of the URL is requested here; the client was created from the
                // full source string.
                iStream = ftpClient.retrieveFileStream(remoteFile.getPath());
            }
            else {
                iStream = new FileInputStream(AppUtils.getFilesDirFile(playlistSource, context.getApplicationContext()));
            }

            ParsedPlaylist parsedPlaylist = null;
            try {
                parsedPlaylist = parser.parsePlaylist(context, iStream, playlistSource);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> AppUtils.showToast(context,
                        context.getString(R.string.playlist_file_out_of_memory),
                        Toast.LENGTH_LONG));
            }

            // On the normal path, resources are released after parsing whether or not parsing
            // succeeded.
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
                    ftpClient.disconnect();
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
            // On an IOException, the FTP client and the HTTP connection are released before
            // returning null.
            try {
                if (ftpClient != null)
                    ftpClient.disconnect();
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

    /**
     * Starts a new trimming pass only when none is running or waiting on its delayed completion.
     * Earlier subscriptions are disposed first.
     */
    public static void restartTrimming(Context context) {
        if(!loading) {
            // The composite is only ever cleared in this class, never disposed, so this check
            // always passes and the composite stays reusable.
            if(!disposables.isDisposed())
                disposables.clear();
            trimEpgInBackground(context);
        }
    }

    /**
     * Clearing loading makes the deletion loop exit at its next check. Clearing the composite
     * disposes the pass, so its completion is not delivered. The loop itself is not interrupted,
     * so a batch already running finishes.
     */
    public static void stopTrimming() {
        loading = false;
        if(!disposables.isDisposed())
            disposables.clear();
    }
}
