/*
 * Downloads XMLTV program guides for every stored EPG source on a background thread, imports them
 * into the EPG database and reports progress through local broadcasts. update sets the shared
 * updating flag and runs updateAllEpgs, which asks shouldUpdate about each source and then passes
 * it through validateAndDownload, downloadEpg, fetchBytes, importEpg and parseAndStore.
 * parseAndStore streams the XML, stores channels and their names at the first programme, and
 * writes programmes in batches. Clearing the EpgUpdateFlags updating flag elsewhere stops later
 * sources and aborts parsing at the next batch. The lastUpdate field limits checks to one run
 * every 15 minutes.
 */
package com.fenvivan.ottplah;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Xml;
import android.widget.Toast;

import com.fenvivan.ottplah.database.EpgDatabase;
import com.fenvivan.ottplah.database.PlaylistDatabase;
import com.fenvivan.ottplah.database.dao.ChannelDao;
import com.fenvivan.ottplah.database.dao.ChannelIdentifierDao;
import com.fenvivan.ottplah.database.dao.ChannelNameDao;
import com.fenvivan.ottplah.database.dao.EpgProgramDao;
import com.fenvivan.ottplah.database.dao.EpgSourceDao;
import com.fenvivan.ottplah.epg.EpgCacheKey;
import com.fenvivan.ottplah.epg.EpgChannel;
import com.fenvivan.ottplah.epg.EpgProgram;
import com.fenvivan.ottplah.epg.EpgSource;
import com.fenvivan.ottplah.epgsetup.PlaylistLoader;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.EpgUpdateFlags;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EpgUpdater {

    /**
     * Number of matched programmes collected before parseAndStore deletes the affected channels'
     * old programmes and inserts the batch.
     */
    private final static int RECORDS_COUNT = 5000;

    /**
     * Holds the subscription of each update run so that pause and resume can dispose it.
     */
    private CompositeDisposable disposables;
    /**
     * Epoch seconds of the last completed run, with 0 meaning none; shouldUpdate skips every
     * source while less than 900 seconds have passed since it.
     */
    private long lastUpdate;

    /**
     * Lazily created single instance; clearInstance drops it, so the next getInstance builds a
     * fresh one with lastUpdate back at 0.
     */
    private static EpgUpdater instance;

    private static EpgUpdater create() {
        EpgUpdater epgUpdater = new EpgUpdater();
        epgUpdater.disposables = new CompositeDisposable();
        epgUpdater.lastUpdate = 0;
        return epgUpdater;
    }

    public static EpgUpdater getInstance() {
        if (instance == null) {
            instance = EpgUpdater.create();
        }
        return instance;
    }

    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    public void resetLastUpdate() {
        lastUpdate = 0L;
    }

    public void update(final Context context) {
        if (EpgUpdateFlags.isEpgUpdating()) {
            return;
        }

        // An empty name is broadcast at the start and at the end of a run.
        sendUpdateBroadcast(context, "");

        // The flag is set before the work is scheduled, so a second update call returns at the
        // check above until onComplete or onError clears it.
        EpgUpdateFlags.setEpgUpdating(true);
        // The work runs on the scheduler given to subscribeOn and results arrive on the one given to
        // observeOn; both handlers clear the updating flag and stop the service.
        io.reactivex.rxjava3.core.Completable.create(emitter -> updateAllEpgs(context, emitter))
        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.newThread())
        .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new io.reactivex.rxjava3.core.CompletableObserver() {

            @Override
            public void onSubscribe(io.reactivex.rxjava3.disposables.Disposable disposable) {
                disposables.add(disposable);
            }

            @Override
            public void onComplete() {
                // lastUpdate only moves forward once the previous value is at least 900 seconds
                // old; from 0 it always advances to now.
                if (lastUpdate + 900L <= AppUtils.getCurrentEpochSeconds()) {
                    lastUpdate = AppUtils.getCurrentEpochSeconds();
                }
                EpgUpdateFlags.setEpgUpdating(false);
                // Clearing this flag lets the next run start the foreground service again.
                EpgUpdateFlags.setHasNotUpdatedEpg(false);
                sendUpdateBroadcast(context, "");
                AppUtils.stopForegroundService(context, ForegroundService.ServiceActions.stopEpgUpdateAction);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // Errors end the run the same way as completion, so the flags are reset and the
                // service is stopped in both cases.
                if (lastUpdate + 900L <= AppUtils.getCurrentEpochSeconds()) {
                    lastUpdate = AppUtils.getCurrentEpochSeconds();
                }
                EpgUpdateFlags.setEpgUpdating(false);
                EpgUpdateFlags.setHasNotUpdatedEpg(false);
                sendUpdateBroadcast(context, "");
                AppUtils.stopForegroundService(context, ForegroundService.ServiceActions.stopEpgUpdateAction);
            }
        });
    }

    private void updateAllEpgs(Context context, io.reactivex.rxjava3.core.CompletableEmitter emitter) {
        // A run whose subscription was disposed before it started does no work and never signals
        // completion.
        if (emitter.isDisposed()) {
            return;
        }

        EpgDatabase db = EpgDatabase.getInstance(context);

        // With no programmes stored, lastUpdate is reset so that the 15-minute guard in
        // shouldUpdate does not block a refill, and the source DAO's clearCache is called.
        if (db.programDao().isEmpty()) {
            getInstance().resetLastUpdate();
            db.getSourceDao().clearCache();
        }

        List<EpgSource> sources = db.getSourceDao().getAll();
        if (sources != null && !sources.isEmpty()) {
            for (EpgSource source : sources) {
                // The updating flag is checked for each source, so clearing it elsewhere skips the
                // remaining sources while the loop still reaches onComplete.
                if (shouldUpdate(context, source) && EpgUpdateFlags.isEpgUpdating()) {
                    // The foreground service is started only for the first source that needs an
                    // update in a run; the flag records that it is running.
                    if (!EpgUpdateFlags.hasNotUpdatedEpg()) {
                        AppUtils.startForegroundService(context, ForegroundService.ServiceActions.startEpgUpdateAction);
                        EpgUpdateFlags.setHasNotUpdatedEpg(true);
                    }

                    validateAndDownload(context, source);
                }
            }
        }

        emitter.onComplete();
    }

    /**
     * Decides whether a source needs downloading and stamps source.lastUpdated in memory;
     * parseAndStore persists that stamp only when an import gets through parsing.
     */
    private boolean shouldUpdate(Context context, EpgSource source) {
        sendUpdateBroadcast(context, context.getString(R.string.please_wait));

        long lastUpdated = source.lastUpdated;
        // Skip checks for 15 minutes after the last run
        if (lastUpdate != 0 && lastUpdate + 900L >= AppUtils.getCurrentEpochSeconds()) {
            return false;
        }

        // Refresh interval in seconds, two days unless the frequency says otherwise
        int interval = 172800;
        // Frequencies 1 to 9 pick a fixed interval in seconds (1 is 21600, six hours; 9 is 604800,
        // seven days); 4 keeps the two-day default.
        switch (source.updateFrequency) {
            case 1:
                interval = 21600;
                break;
            case 2:
                interval = 43200;
                break;
            case 3:
                interval = 86400;
                break;
            case 4:
                break;
            case 5:
                interval = 259200;
                break;
            case 6:
                interval = 345600;
                break;
            case 7:
                interval = 432000;
                break;
            case 8:
                interval = 518400;
                break;
            case 9:
                interval = 604800;
                break;
            // Any other frequency follows the server's last-modified time for HTTP(S) URLs; other
            // URLs, or a time of 0 from a failed or empty lookup, fall through to the two-day
            // interval.
            default:
                if (source.url.contains("http://") || source.url.contains("https://")) {
                    long lastModifiedOnline;
                    try {
                        lastModifiedOnline = AppUtils.getRemoteLastModified(context, source.url);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        lastModifiedOnline = 0;
                    }

                    if (lastModifiedOnline == 0) {
                        break;
                    }

                    // A remote file at most 1800 seconds newer than the stored time counts as
                    // unchanged; for example, a stored 1000 and a remote 2500 give 1500, so the
                    // source is skipped but the remote time is kept.
                    if (lastUpdated > 0 && (lastModifiedOnline - lastUpdated) <= 1800) {
                        source.setLastUpdated(lastModifiedOnline);
                        return false;
                    }

                    source.setLastUpdated(lastModifiedOnline);
                    return true;
                }
                break;
        }

        // For fixed intervals the stamp becomes now even when the result is false; for example, a
        // stored 1000, an interval of 21600 and now at 20000 give 22600, which is not below 20000,
        // so the source is skipped.
        source.setLastUpdated(AppUtils.getCurrentEpochSeconds());
        return lastUpdated == 0 || lastUpdated + interval < AppUtils.getCurrentEpochSeconds();
    }

    /**
     * Clearing is skipped while an update runs, so a running import is not cancelled by pause;
     * clear disposes the tracked subscriptions but keeps the composite usable.
     */
    public void pause() {
        if (EpgUpdateFlags.isEpgUpdating())
            return;

        if (disposables != null && !disposables.isDisposed())
            disposables.clear();
    }

    /**
     * Unlike clear in pause, dispose leaves the composite disposed, and RxJava disposes any
     * Disposable added to a disposed composite at once.
     */
    public void resume() {
        if (disposables != null && !disposables.isDisposed())
            disposables.dispose();
    }

    @SuppressLint("UsableSpace")
    private void validateAndDownload(Context context, EpgSource source) {
        // The usable space of the app files directory must be at least 200000000 bytes before a
        // download starts; otherwise a toast is shown while updating and the source is skipped.
        if (AppUtils.getFilesDirFile("", context).getUsableSpace() < 200000000L) {
            if (EpgUpdateFlags.isEpgUpdating())
                AppUtils.showToastOnMainThread(context, context.getString(R.string.app_no_space_left), Toast.LENGTH_LONG);

            return;
        }

        // Only http, https and ftp URLs are downloaded; any other URL gets an error toast.
        if (!source.url.contains("http://") && !source.url.contains("https://") && !source.url.contains("ftp://")) {
            if (EpgUpdateFlags.isEpgUpdating())
                AppUtils.showToastOnMainThread(context, context.getString(R.string.app_url_has_errors, source.url), Toast.LENGTH_LONG);

            return;
        }

        downloadEpg(context, source);
    }

    /**
     * Reports download failures as toasts, and only while the update is still running, so no toast
     * appears once the flag has been cleared.
     */
    private void downloadEpg(Context context, EpgSource source) {
        sendUpdateBroadcast(context, context.getString(R.string.epg_message_is_downloading, source.name));

        String message;
        try {
            byte[] data = fetchBytes(context, source);
            // A null or empty body, for example from a non-200 HTTP response, becomes an
            // IOException and so gets the URL error message.
            if (data == null || data.length <= 0) {
                throw new IOException();
            }

            importEpg(context, data, source);
        } catch (IOException ex) {
            ex.printStackTrace();

            // The connectivity check comes first, so an offline device shows the no-internet
            // message even for the JTV error.
            if (!AppUtils.isNetworkConnected(context)) {
                message = context.getString(R.string.no_internet_connection);
            } else if (AppUtils.trimToEmpty(ex.getMessage()).equals("JTV format is not supported!")) {
                message = context.getString(R.string.app_jtv_is_not_supported, source.url);
            } else {
                message = context.getString(R.string.app_url_has_errors, source.url);
            }

            if (EpgUpdateFlags.isEpgUpdating())
                AppUtils.showToastOnMainThread(context, message, Toast.LENGTH_LONG);
        }
    }

    private byte[] fetchBytes(Context context, EpgSource source) throws IOException {
        byte[] data;
        InputStream inStream = null;
        HttpURLConnection httpCon = null;
        org.apache.commons.net.ftp.FTPClient ftp = null;

        // A URL whose file name contains jtv.zip removes the source from the database and throws
        // the message that downloadEpg matches for the JTV toast.
        if (org.apache.commons.io.FilenameUtils.getName(source.url).contains("jtv.zip")) {
            EpgDatabase.getInstance(context).getSourceDao().deleteById(source.id);
            throw new IOException("JTV format is not supported!");
        }

        if (source.url.contains("http://") || source.url.contains("https://")) {
            // The third argument is passed through to AppUtils.openConnectionFollowRedirects as
            // given.
            httpCon = AppUtils.openConnectionFollowRedirects(context, source.url, 2);
            // Any status other than 200 leaves the stream null, so the method returns null.
            if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inStream = httpCon.getInputStream();
            }
        } else if (source.url.contains("ftp://")) {
            ftp = AppUtils.createFtpClient(source.url);
            URL myUrl = new URL(source.url);
            // The FTP file is fetched by the path part of the URL, with the client already built
            // from the same URL.
            inStream = ftp.retrieveFileStream(myUrl.getPath());
        }

        // A failed read still closes the stream and the connection.
        try {
            if (inStream != null) {
                data = IOUtils.toByteArray(inStream);
            } else {
                data = null;
            }
        } finally {
            if (inStream != null) {
                inStream.close();
            }

            if (httpCon != null) {
                httpCon.disconnect();
            }

            if (ftp != null) {
                ftp.disconnect();
            }
        }

        return data;
    }

    /**
     * trimEpgIfFull runs before every import; any exception, including a false result from
     * parseAndStore, ends in a toast naming the source.
     */
    private void importEpg(Context context, byte[] data, EpgSource source) {
        sendUpdateBroadcast(context, context.getString(R.string.epg_message_is_preparing, source.name));

        String message;
        String showError;
        try {
            PlaylistLoader.trimEpgIfFull(context);

            boolean isSuccessful = parseAndStore(context, data, source);
            if (!isSuccessful) {
                throw new IOException();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showError = AppUtils.trimToEmpty(ex.getMessage());

            // Only the code 12001, thrown when the source is not in the database, gets the coded
            // error message; every other failure reports the guide file as unavailable.
            if (showError.equals("12001")) {
                message = context.getString(R.string.error_something_went_wrong_code, "12001".concat(", ").concat(source.name));
            } else {
                message = context.getString(R.string.epg_file_not_available, source.name);
            }

            if (EpgUpdateFlags.isEpgUpdating())
                AppUtils.showToastOnMainThread(context, message, Toast.LENGTH_LONG);
        }
    }

    /**
     * Returns false when no parser can be created or a non-XML exception occurs; batches already
     * inserted before the failure stay in the database.
     */
    private boolean parseAndStore(Context context, byte[] data, EpgSource source) throws IOException {
        InputStream counterInputStream;
        InputStream parserInputStream;
        boolean channelsStored = false;

        // Gzip is detected by its magic bytes and xz only by the URL extension; anything else is
        // read as plain XML. Two streams are opened over the same bytes because a decompressing
        // stream can be read only once, one for counting lines and one for parsing.
        if (isGzip(data)) {
            parserInputStream = new GZIPInputStream(new ByteArrayInputStream(data));
            counterInputStream = new GZIPInputStream(new ByteArrayInputStream(data));
        } else if (org.apache.commons.io.FilenameUtils.getExtension(source.url).equalsIgnoreCase("xz")) {
            parserInputStream = new org.tukaani.xz.XZInputStream(new ByteArrayInputStream(data));
            counterInputStream = new org.tukaani.xz.XZInputStream(new ByteArrayInputStream(data));
        } else {
            parserInputStream = new BufferedInputStream(new ByteArrayInputStream(data), 64 * 1024);
            counterInputStream = new BufferedInputStream(new ByteArrayInputStream(data), 64 * 1024);
        }

        int linesCount = 0;

        try {
            // A failed count leaves linesCount at 0, which makes the progress messages omit the
            // percentage.
            linesCount = countLines(counterInputStream);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        counterInputStream.close();

        EpgDatabase db = EpgDatabase.getInstance(context);
        EpgSourceDao sourceDao = db.getSourceDao();
        ChannelIdentifierDao channelIdentifierDao = db.getChannelIdentifierDao();
        ChannelNameDao channelNameDao = db.getChannelNameDao();
        EpgProgramDao programDao = db.programDao();

        // The source must already be stored under its URL; 0 means it was not found, and this
        // aborts with code 12001.
        long epgSourceId = sourceDao.getIdByUrl(source.url);
        if (epgSourceId == 0L) {
            parserInputStream.close();
            throw new IOException("12001");
        }

        // In right-to-left layouts the percent sign is placed before the number.
        String message = AppUtils.isRtlLayout(context) ? "%0" : "0%";
        sendUpdateBroadcast(context, context.getString(R.string.epg_message_is_updating, source.name, message));

        // tags collects the display names of the channel being parsed and is replaced after each
        // channel.
        List<String> tags = new ArrayList<>();
        // Pairs of database channel id and display name, written once by channelNameDao.insertAll
        // at the first programme.
        List<EpgCacheKey> epgChannelsKeys = new ArrayList<>();
        List<EpgProgram> epgProgramList = new ArrayList<>();
        // Channels not yet stored for this source, inserted in one call at the first programme.
        List<EpgChannel> epgChannels = new ArrayList<>();
        // Maps the lowercased XMLTV channel id to its database id; it is seeded from the channels
        // already stored for this source.
        Map<String, Long> epgChannelsIds = new HashMap<>();
        // Channel ids whose old programmes an earlier batch has already deleted.
        Set<Long> existingIdentities = new HashSet<>();
        // Channel ids that also appear in the playlists
        Set<Long> matchedChannelIds = new HashSet<>();
        // Every matched channel id seen so far in this import; it is never cleared between
        // batches.
        Set<Long> identities = new HashSet<>();
        // XMLTV times look like yyyyMMddHHmmss followed by a zone offset such as +0100.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);

        String iconUrl = "";
        String title = "";
        String desc = "";
        String channelId = "";
        long start = 0L;
        long stop = 0L;
        int recordsCount = 0;
        // Programmes that end before this archive start time are counted but not stored.
        long archiveStartTime = AppPreferences.getInstance(context).getArchiveStartTime();

        Set<String> guideChannelIds = new HashSet<>();
        Set<String> guideDisplayNames = new HashSet<>();

        XmlPullParser parser;
        try {
            parser = createXmlParser(parserInputStream);
            if (parser == null) {
                parserInputStream.close();
                return false;
            }

            int eventType = parser.getEventType();
            // Preloading the stored channels lets a re-import reuse their ids instead of inserting
            // them again.
            List<EpgChannel> epgChannelList = channelIdentifierDao.findBySourceId(epgSourceId);
            if (epgChannelList != null && !epgChannelList.isEmpty()) {
                for (EpgChannel channel : epgChannelList) {
                    epgChannelsIds.put(channel.getName(), channel.getId());
                }
            }

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();

                        if (tagName.equalsIgnoreCase("channel")) {
                            // Channel ids are lowercased here and in programme attributes, so the
                            // two match regardless of case.
                            channelId = AppUtils.trimToEmpty(parser.getAttributeValue(null, "id")).toLowerCase();
                            guideChannelIds.add(channelId);
                        } else if (tagName.equalsIgnoreCase("display-name")) {
                            tags.add(AppUtils.trimToEmpty(parser.nextText()).toLowerCase());
                            // All display names gathered so far for the channel are added each
                            // time; the set removes repeats.
                            guideDisplayNames.addAll(tags);
                        } else if (tagName.equalsIgnoreCase("icon")) {
                            // The src value is kept until the channel ends and is then stored with
                            // a new channel.
                            iconUrl = parser.getAttributeValue(null, "src");
                            if (iconUrl != null) {
                                iconUrl = iconUrl.trim();
                            }
                        } else if (tagName.equalsIgnoreCase("programme")) {
                            // Start and stop are kept as epoch seconds until the programme end tag
                            // uses them.
                            start = AppUtils.parseEpochSeconds(sdf, parser.getAttributeValue(null, "start"));
                            stop = AppUtils.parseEpochSeconds(sdf, parser.getAttributeValue(null, "stop"));
                            channelId = AppUtils.trimToEmpty(parser.getAttributeValue(null, "channel")).toLowerCase();
                        } else if (tagName.equalsIgnoreCase("title")) {
                            title = parser.nextText();
                            if (title != null) {
                                title = title.trim();
                            }
                        } else if (tagName.equalsIgnoreCase("desc")) {
                            desc = parser.nextText();
                            if (desc != null) {
                                desc = desc.trim();
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        String tag = parser.getName();
                        if (tag != null) {
                            // A channel end tag is used only when the channel has an id and at
                            // least one display name. A known channel only adds its names as keys,
                            // while an unknown one is queued for insertion.
                            if (tag.equals("channel") && !channelId.isEmpty() && !tags.isEmpty()) {
                                Long epgChannelId = epgChannelsIds.get(channelId);
                                if (epgChannelId != null && epgChannelId > 0) {
                                    for (String tagName1 : tags) {
                                        if (!tagName1.isEmpty()) {
                                            epgChannelsKeys.add(new EpgCacheKey(epgChannelId, tagName1));
                                        }
                                    }
                                    epgChannelsIds.put(channelId, epgChannelId);
                                } else {
                                    epgChannels.add(new EpgChannel(channelId, epgSourceId, iconUrl, tags));
                                }
                                tags = new ArrayList<>();
                                channelId = "";
                                iconUrl = null;
                            } else if (tag.equals("programme")) {
                                // All channels precede the programmes: store them once at the first programme
                                if (!channelsStored) {
                                    // insertAll returns ids in the order of epgChannels, so index
                                    // i maps each new row back to its channel and names; an id of
                                    // 0 or less leaves that channel unmapped.
                                    List<Long> identityIds = channelIdentifierDao.insertAll(epgChannels);
                                    for (int i = 0; i < identityIds.size(); i++) {
                                        Long channelIdentity = identityIds.get(i);
                                        if (channelIdentity != null && channelIdentity > 0) {
                                            for (String gName : epgChannels.get(i).getTags()) {
                                                if (!gName.isEmpty()) {
                                                    epgChannelsKeys.add(new EpgCacheKey(channelIdentity, gName));
                                                }
                                            }
                                            epgChannelsIds.put(epgChannels.get(i).getName(), channelIdentity);
                                        }
                                    }
                                    // The name keys of both preloaded and new channels are written
                                    // in one call.
                                    channelNameDao.insertAll(epgChannelsKeys);
                                    channelsStored = true;

                                    // Only programmes whose channel id is in matchedChannelIds are
                                    // kept, so channels matching nothing in the playlists are
                                    // dropped from the import.
                                    matchedChannelIds.addAll(findIdsMatchingPlaylistNames(context, guideDisplayNames));
                                    matchedChannelIds.addAll(findIdsMatchingPlaylistIdentities(context, guideChannelIds));
                                }

                                Long epgChannelId = epgChannelsIds.get(channelId);
                                // recordsCount counts every matched programme, including those
                                // later dropped by the archive time.
                                if (epgChannelId != null && epgChannelId > 0 && matchedChannelIds.contains(epgChannelId)) {
                                    recordsCount++;

                                    identities.add(epgChannelId);

                                    if (stop >= archiveStartTime) {
                                        EpgProgram program = new EpgProgram(epgChannelId, start, stop, title, desc);
                                        epgProgramList.add(program);
                                    }
                                }

                                // Each batch deletes old programmes only for channels seen for the
                                // first time, so it does not remove what an earlier batch
                                // inserted. For example, batch one sees {1,2} and deletes both;
                                // batch two sees {1,2,3} and deletes only {3}.
                                if (recordsCount == RECORDS_COUNT) {
                                    Set<Long> identitiesToBeDeleted = AppUtils.differenceOf(identities, existingIdentities);
                                    existingIdentities.addAll(identities);

                                    deleteProgrammesInBatches(context, identitiesToBeDeleted);
                                    programDao.insertAll(epgProgramList);

                                    recordsCount = 0;
                                    epgProgramList = new ArrayList<>();

                                    if (linesCount > 0) {
                                        // Progress is the parser's current line against the
                                        // newline count taken before parsing.
                                        String message1 = AppUtils.isRtlLayout(context) ? "%".concat(String.valueOf(AppUtils.percentage(parser.getLineNumber(), linesCount))) : String.valueOf(AppUtils.percentage(parser.getLineNumber(), linesCount)).concat("%");
                                        sendUpdateBroadcast(context, context.getString(R.string.epg_message_is_updating, source.name, message1));
                                    } else {
                                        String message1 = context.getString(R.string.epg_message_is_updating_no_percent, source.name);
                                        sendUpdateBroadcast(context, message1);
                                    }

                                    // The IOException is caught by the generic handler below, so a
                                    // cancelled import returns false and keeps the batches already
                                    // written.
                                    if (!EpgUpdateFlags.isEpgUpdating()) {
                                        throw new IOException("12002");
                                    }
                                }

                                // Per-programme fields are reset, so a programme without a title
                                // or description is stored with null.
                                start = 0L;
                                stop = 0L;
                                channelId = "";
                                title = null;
                                desc = null;
                            }
                        }
                        break;
                }

                eventType = parser.next();
            }

            // 100% is sent only when the document is parsed to its end.
            String message1 = AppUtils.isRtlLayout(context) ? "%100" : "100%";
            sendUpdateBroadcast(context, context.getString(R.string.epg_message_is_updating, source.name, message1));
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
            parserInputStream.close();
            return false;
        }

        // Writes the remainder that did not fill a batch of RECORDS_COUNT.
        if (recordsCount > 0) {
            Set<Long> identitiesToBeDeleted = AppUtils.differenceOf(identities, existingIdentities);
            deleteProgrammesInBatches(context, identitiesToBeDeleted);
            programDao.insertAll(epgProgramList);
        }

        // Persists the timestamp that shouldUpdate placed on the source object.
        sourceDao.updateLastUpdated(epgSourceId, source.lastUpdated);

        parserInputStream.close();

        return true;
    }

    /**
     * Namespaces are off and nextTag moves to the root element; any failure, including input that
     * is not XML, gives null, which parseAndStore treats as an unsuccessful import.
     */
    private XmlPullParser createXmlParser(InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, "UTF-8");
            parser.nextTag();
            return parser;
        } catch (Exception ex) {
            return null;
        }
    }

    // Checks the two-byte gzip header
    private boolean isGzip(byte[] bytes) {
        // Builds a little-endian 16-bit value from the first two bytes; the gzip header bytes 0x1f
        // and 0x8b give 0x8b1f, which equals GZIP_MAGIC.
        int value = bytes[0] & 0xFF | bytes[1] << 8 & 0xFF00;
        return GZIPInputStream.GZIP_MAGIC == value;
    }

    /**
     * Counts newline bytes in the decompressed stream, so a file without line breaks yields 0 and
     * hides the percentage.
     */
    private int countLines(InputStream is) throws IOException {
        byte[] c = new byte[8192];
        int count = 0;
        int readChars;
        while ((readChars = is.read(c)) != -1) {
            for (int i = 0; i < readChars; ++i) {
                if (c[i] == '\n') {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Sends a local broadcast with the action epg_update_action and the status text under
     * epg_update_name.
     */
    private void sendUpdateBroadcast(Context context, String name) {
        Intent intent = new Intent("epg_update_action");
        intent.putExtra("epg_update_name", name);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Processes the guide's display names in chunks of at most 500. It first asks the playlist
     * database for the names returned by findGroupNamesForChannels, then asks the EPG name table
     * for the ids of those names. For example, 1200 names run as 500, 500 and 200.
     */
    private Set<Long> findIdsMatchingPlaylistNames(Context context, Set<String> channelNames) {
        List<String> channelStringNames = new ArrayList<>(channelNames);
        List<String> channelNamesChunk = new ArrayList<>();
        Set<Long> progammeFiltered = new HashSet<>();

        ChannelDao channelDao = PlaylistDatabase.getInstance(context).getChannelDao();
        ChannelNameDao channelNameDao = EpgDatabase.getInstance(context).getChannelNameDao();

        int count = 0;
        for (int i = 0; i < channelStringNames.size(); i++) {
            // The chunk is flushed before the next name is added, so every query gets exactly 500
            // values except the last.
            if (count == 500) {
                List<String> programmeNames = channelDao.findGroupNamesForChannels(channelNamesChunk);
                List<Long> programmeFilteredChunk = channelNameDao.findIdsByNames(programmeNames);
                if (programmeFilteredChunk != null) {
                    progammeFiltered.addAll(programmeFilteredChunk);
                }

                channelNamesChunk = new ArrayList<>();
                count = 0;
            }
            channelNamesChunk.add(channelStringNames.get(i));
            count++;
        }
        // Flushes the final partial chunk; an empty input makes no query.
        if (count > 0) {
            List<String> programmeNames = channelDao.findGroupNamesForChannels(channelNamesChunk);
            List<Long> programmeFilteredChunk = channelNameDao.findIdsByNames(programmeNames);
            if (programmeFilteredChunk != null) {
                progammeFiltered.addAll(programmeFilteredChunk);
            }
        }

        return progammeFiltered;
    }

    /**
     * Mirrors findIdsMatchingPlaylistNames for XMLTV channel ids. Playlist identities returned by
     * findIdsByNames are mapped to EPG channel ids by findIdsByIdentities, in chunks of 500.
     */
    private Set<Long> findIdsMatchingPlaylistIdentities(Context context, Set<String> guideChannelIds) {
        List<String> programmeStringNames = new ArrayList<>(guideChannelIds);
        List<String> programmeNamesChunk = new ArrayList<>();
        Set<Long> channelFiltered = new HashSet<>();

        ChannelDao channelDao = PlaylistDatabase.getInstance(context).getChannelDao();
        ChannelIdentifierDao channelIdentifierDao = EpgDatabase.getInstance(context).getChannelIdentifierDao();

        int count = 0;
        for (int i = 0; i < programmeStringNames.size(); i++) {
            if (count == 500) {
                List<String> channelNames = channelDao.findIdentitiesByNames(programmeNamesChunk);
                List<Long> channelFilteredChunk = channelIdentifierDao.findIdsByIdentities(channelNames);
                if (channelFilteredChunk != null) {
                    channelFiltered.addAll(channelFilteredChunk);
                }

                programmeNamesChunk = new ArrayList<>();
                count = 0;
            }
            programmeNamesChunk.add(programmeStringNames.get(i));
            count++;
        }
        if (count > 0) {
            List<String> channelNames = channelDao.findIdentitiesByNames(programmeNamesChunk);
            List<Long> channelFilteredChunk = channelIdentifierDao.findIdsByIdentities(channelNames);
            if (channelFilteredChunk != null) {
                channelFiltered.addAll(channelFilteredChunk);
            }
        }

        return channelFiltered;
    }

    /**
     * Calls deleteStartedAfter with the current offset time for the given channel ids, in lists of
     * at most 500. For example, 1234 ids run as 500, 500 and 234.
     */
    private void deleteProgrammesInBatches(Context context, Set<Long> identities) {
        EpgDatabase db = EpgDatabase.getInstance(context);
        EpgProgramDao programDao = db.programDao();

        // Fewer than 500 ids, including none, go in a single call.
        if (identities.size() < 500) {
            List<Long> identitiesToBeDeleted = new ArrayList<>(identities);
            programDao.deleteStartedAfter(AppUtils.getNowWithOffset(), identitiesToBeDeleted);
        } else {
            List<Long> identitiesToBeDeletedChunk = new ArrayList<>();
            List<Long> identitiesToBeDeleted = new ArrayList<>(identities);
            int count = 0;
            for (int i = 0; i < identitiesToBeDeleted.size(); i++) {
                if (count == 500) {
                    // The time is read again for each chunk, so later chunks use a slightly later
                    // cutoff.
                    programDao.deleteStartedAfter(AppUtils.getNowWithOffset(), identitiesToBeDeletedChunk);
                    identitiesToBeDeletedChunk = new ArrayList<>();
                    count = 0;
                }
                identitiesToBeDeletedChunk.add(identitiesToBeDeleted.get(i));
                count++;
            }
            if (count > 0) {
                programDao.deleteStartedAfter(AppUtils.getNowWithOffset(), identitiesToBeDeletedChunk);
            }
        }
    }
}
