/*
 * Turns M3U playlist text into a ParsedPlaylist of channels, group names and an EPG URL.
 * parsePlaylist reads the whole stream into one string, splits it on "#EXTINF:", and treats a
 * chunk containing "#EXTM3U" as the header and every other chunk as one channel. Values found in
 * the header (archive days, catchup source, catchup type, EPG URL) are kept in local variables and
 * used as fallbacks for channel chunks that come after it. Each private parse method looks for
 * quoted attributes, trying alternative keys in a fixed order, and returns an empty string or zero
 * when none gives text. After the loop, playlist defaults may override per-channel values, and the
 * parsed maximum of archive days is written to the database and preferences.
 */
package com.fenvivan.ottplah.epgsetup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.database.PlaylistDatabase;
import com.fenvivan.ottplah.database.dao.PlaylistDao;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class M3uParser {

    /**
     * Tries timeshift, then catchup-days, then tvg-rec, moving to the next key only when the
     * previous one is absent, has no closing quote, or is empty; a non-empty but non-numeric value
     * stops the search and yields 0. Example: `catchup-days="7"` with no timeshift gives
     * startIndex just past the opening quote and endIndex at the closing quote, so 7 is returned.
     */
    private int parseTimeshift(@NonNull String channelData) {
        int timeshift = 0;
        int startIndex = -1;
        int endIndex = -1;

        if (channelData.contains("timeshift=\"")) {
            startIndex = channelData.indexOf("timeshift=\"") + 11;
            endIndex = channelData.indexOf("\"", startIndex);
        }

        if (startIndex < 0 || endIndex < 1 || startIndex == endIndex) {
            if (channelData.contains("catchup-days=\"")) {
                startIndex = channelData.indexOf("catchup-days=\"") + 14;
                endIndex = channelData.indexOf("\"", startIndex);
            }
        }

        if (startIndex < 0 || endIndex < 1 || startIndex == endIndex) {
            if (channelData.contains("tvg-rec=\"")) {
                startIndex = channelData.indexOf("tvg-rec=\"") + 9;
                endIndex = channelData.indexOf("\"", startIndex);
            }
        }

        if (startIndex >= 0 && endIndex >= 1 && startIndex != endIndex) {
            String timeshiftString = channelData.substring(startIndex, endIndex).trim();
            try {
                timeshift = Integer.parseInt(timeshiftString);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }

        return timeshift;
    }

    /**
     * Returns the trimmed catchup-source value, or "" when the key is missing, unclosed or empty.
     */
    private String parseCatchupSource(@NonNull String channelData) {
        String catchupSource = "";
        int startIndex = -1;
        int endIndex = -1;

        if (channelData.contains("catchup-source=\"")) {
            startIndex = channelData.indexOf("catchup-source=\"") + 16;
            endIndex = channelData.indexOf("\"", startIndex);
        }

        if (startIndex >= 0 && endIndex >= 1 && startIndex != endIndex) {
            catchupSource = channelData.substring(startIndex, endIndex).trim();
        }

        return catchupSource;
    }

    /**
     * #EXTGRP: runs up to the next line separator, so it only counts when another line follows it;
     * otherwise group-title and then tvg-group are tried, and the found value is trimmed and
     * passed through AppUtils.capitalize.
     */
    private String parseGroup(@NonNull String channelData) {
        String group = "";
        int startIndex = -1;
        int endIndex = -1;

        if (channelData.contains("#EXTGRP:")) {
            startIndex = channelData.indexOf("#EXTGRP:") + 8;
            String lineSeparator = System.lineSeparator();
            endIndex = channelData.indexOf(lineSeparator, startIndex);
        }

        if (startIndex < 0 || endIndex < 1 || startIndex == endIndex) {
            if (channelData.contains("group-title=\"")) {
                startIndex = channelData.indexOf("group-title=\"") + 13;
                endIndex = channelData.indexOf("\"", startIndex);
            }
        }

        if (startIndex < 0 || endIndex < 1 || startIndex == endIndex) {
            if (channelData.contains("tvg-group=\"")) {
                startIndex = channelData.indexOf("tvg-group=\"") + 11;
                endIndex = channelData.indexOf("\"", startIndex);
            }
        }

        if (startIndex >= 0 && endIndex >= 1 && startIndex != endIndex) {
            group = channelData.substring(startIndex, endIndex).trim();
            group = AppUtils.capitalize(group);
        }

        return group;
    }

    /**
     * Falls back from tvg-id to tvg-ID to tvg-name; the result is trimmed and lowercased, so an id
     * read from tvg-name is lowercased too.
     */
    private String parseTvgId(@NonNull String channelData) {
        String tvgId = "";
        int startIndex = -1;
        int endIndex = -1;

        if (channelData.contains("tvg-id=\"")) {
            startIndex = channelData.indexOf("tvg-id=\"") + 8;
            endIndex = channelData.indexOf("\"", startIndex);
        }

        if (startIndex < 0 || endIndex < 1 || startIndex == endIndex) {
            if (channelData.contains("tvg-ID=\"")) {
                startIndex = channelData.indexOf("tvg-ID=\"") + 8;
                endIndex = channelData.indexOf("\"", startIndex);
            }
        }

        if (startIndex < 0 || endIndex < 1 || startIndex == endIndex) {
            if (channelData.contains("tvg-name=\"")) {
                startIndex = channelData.indexOf("tvg-name=\"") + 10;
                endIndex = channelData.indexOf("\"", startIndex);
            }
        }

        if (startIndex >= 0 && endIndex >= 1 && startIndex != endIndex) {
            tvgId = channelData.substring(startIndex, endIndex).trim().toLowerCase();
        }

        return tvgId;
    }

    private String parseLogo(@NonNull String channelData) {
        String logo = "";
        int startIndex = -1;
        int endIndex = -1;

        if (channelData.contains("tvg-logo=\"")) {
            startIndex = channelData.indexOf("tvg-logo=\"") + 10;
            endIndex = channelData.indexOf("\"", startIndex);
        }

        if (startIndex >= 0 && endIndex >= 1 && startIndex != endIndex) {
            logo = channelData.substring(startIndex, endIndex).trim();
        }

        return logo;
    }

    /**
     * The name is whatever follows the last `",` on the first line, else the last `" ,`, else the
     * first comma. Example: `-1 tvg-id="a" group-title="News",Channel One` gives "Channel One". A
     * chunk with no line separator makes indexOf return -1, and substring then throws
     * StringIndexOutOfBoundsException, which parsePlaylist catches.
     */
    private String parseName(@NonNull String channelData) {
        String name = "";
        int startIndex = -1;
        int endIndex = -1;

        String channelDataFirstLine = channelData.substring(0, channelData.indexOf(System.lineSeparator()));

        int quoteLineSeparator = channelDataFirstLine.lastIndexOf("\",");
        int quoteSpaceLineSeparator = channelDataFirstLine.lastIndexOf("\" ,");
        int simpleLineSeparator = channelDataFirstLine.indexOf(",");

        if (quoteLineSeparator != -1) {
            startIndex = quoteLineSeparator + 2;
            endIndex = channelDataFirstLine.length();
        } else if (quoteSpaceLineSeparator != -1) {
            startIndex = quoteSpaceLineSeparator + 3;
            endIndex = channelDataFirstLine.length();
        } else if (simpleLineSeparator != -1) {
            startIndex = simpleLineSeparator + 1;
            endIndex = channelDataFirstLine.length();
        }

        if (startIndex >= 0 && endIndex >= 1 && startIndex != endIndex) {
            name = channelDataFirstLine.substring(startIndex, endIndex).trim();
        }

        return name;
    }

    /**
     * Tries url-tvg, then tvg-url, then x-tvg-url, using the same empty-or-missing fallback rule
     * as the other attribute parsers.
     */
    private String parseEpgUrl(@NonNull String channelData) {
        String epgUrl = "";
        int startIndex = -1;
        int endIndex = -1;

        if (channelData.contains("url-tvg=\"")) {
            startIndex = channelData.indexOf("url-tvg=\"") + 9;
            endIndex = channelData.indexOf("\"", startIndex);
        }

        if (startIndex < 0 || endIndex < 1 || startIndex == endIndex) {
            if (channelData.contains("tvg-url=\"")) {
                startIndex = channelData.indexOf("tvg-url=\"") + 9;
                endIndex = channelData.indexOf("\"", startIndex);
            }
        }

        if (startIndex < 0 || endIndex < 1 || startIndex == endIndex) {
            if (channelData.contains("x-tvg-url=\"")) {
                startIndex = channelData.indexOf("x-tvg-url=\"") + 11;
                endIndex = channelData.indexOf("\"", startIndex);
            }
        }

        if (startIndex >= 0 && endIndex >= 1 && startIndex != endIndex) {
            epgUrl = channelData.substring(startIndex, endIndex).trim();
        }

        return epgUrl;
    }

    /**
     * The stream URL is the text after the last line separator; trim() removes trailing blank
     * lines first, so a trailing empty line does not produce an empty URL. Returns "" when the
     * chunk has a single line.
     */
    private String parseStreamUrl(@NonNull String channelData) {
        String streamUrl = "";
        int lastLineSeparator = channelData.trim().lastIndexOf(System.lineSeparator());

        if (lastLineSeparator != -1) {
            streamUrl = channelData.substring(lastLineSeparator + System.lineSeparator().length());

            //Yandex.Disk links are fetched through getfile.dokpub
            if (streamUrl.startsWith("http://yadi.sk/") || streamUrl.startsWith("https://yadi.sk/")) {
                streamUrl = "https://getfile.dokpub.com/yandex/get/".concat(streamUrl);
            }

            //cut user-agent if it is defined after the stream link
            if (streamUrl.contains("|")) {
                streamUrl = streamUrl.substring(0, streamUrl.indexOf("|"));
            }
        }

        return streamUrl.trim();
    }

    /**
     * These catchup checks lowercase the whole chunk first, so `catchup="APPEND"` also matches;
     * each one accepts either the catchup or the catchup-type key.
     */
    private boolean isAppendCatchup(@NonNull String channelData) {
        return channelData.toLowerCase().contains("catchup=\"append\"")
                || channelData.toLowerCase().contains("catchup-type=\"append\"");
    }

    private boolean isDefaultCatchup(@NonNull String channelData) {
        return channelData.toLowerCase().contains("catchup=\"default\"")
                || channelData.toLowerCase().contains("catchup-type=\"default\"");
    }

    private boolean isFlussonicCatchup(@NonNull String channelData) {
        return channelData.toLowerCase().contains("catchup=\"flussonic\"")
                || channelData.toLowerCase().contains("catchup=\"flussonic-ts\"")
                || channelData.toLowerCase().contains("catchup=\"flussonic-hls\"")
                || channelData.toLowerCase().contains("catchup-type=\"flussonic\"")
                || channelData.toLowerCase().contains("catchup-type=\"flussonic-ts\"")
                || channelData.toLowerCase().contains("catchup-type=\"flussonic-hls\"");
    }

    private boolean isXtreamCatchup(@NonNull String channelData) {
        return channelData.toLowerCase().contains("catchup=\"xc\"")
                || channelData.toLowerCase().contains("catchup-type=\"xc\"")
                || channelData.toLowerCase().contains("catchup=\"shift\"")
                || channelData.toLowerCase().contains("catchup-type=\"shift\"");
    }

    private String parseUserAgent(@NonNull String channelData) {
        String userAgent = "";
        int userAgentStartIndex;
        int userAgentEndIndex;

        int lastLineSeparator = channelData.trim().lastIndexOf(System.lineSeparator());

        if (lastLineSeparator != -1) {
            String streamUrl = channelData.substring(lastLineSeparator + System.lineSeparator().length());

            if  (streamUrl.contains("|user-agent=")) { //user-agent is set after the stream link
                userAgentStartIndex = streamUrl.indexOf("|user-agent=") + 12;
                userAgentEndIndex = streamUrl.indexOf("|", userAgentStartIndex);
                if (userAgentEndIndex < 0) {
                    userAgentEndIndex = streamUrl.length();
                }
                userAgent = streamUrl.substring(userAgentStartIndex, userAgentEndIndex);

            } else if (channelData.contains("#EXTVLCOPT:http-user-agent=")) { //user-agent is set before the stream link
                userAgentStartIndex = channelData.indexOf("#EXTVLCOPT:http-user-agent=") + 27;
                String lineSeparator = System.lineSeparator();

                userAgentEndIndex = channelData.indexOf(lineSeparator, userAgentStartIndex);
                if (userAgentEndIndex < 0) {
                    userAgentEndIndex = channelData.length();
                }
                userAgent = channelData.substring(userAgentStartIndex, userAgentEndIndex);
            }
        }
        return userAgent.trim();
    }

    /**
     * Puts System.lineSeparator() before every line, so the result starts with a separator and
     * every line boundary uses that separator whatever the file used. Every parser that searches
     * for lineSeparator() depends on this.
     */
    private String readStream(InputStream inputStream) throws IOException {
        BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 64 * 1024);
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = buffer.readLine()) != null)  {
            stringBuilder.append(System.lineSeparator());
            stringBuilder.append(line);
        }
        buffer.close();
        inputStream.close();
        return stringBuilder.toString();
    }

    /**
     * Posts its out-of-memory toast through a main-looper Handler, so it can run off the main
     * thread. It also updates the playlist row named playlistName in the database.
     */
    ParsedPlaylist parsePlaylist(@NonNull final Context context,
                                        InputStream inputStream,
                                        @NonNull String playlistName) {
        ParsedPlaylist parsedPlaylist = new ParsedPlaylist();

        List<M3UItem> channels = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        // These two fixed entries always come first in the group list, ahead of any parsed group
        // names.
        groups.add("televizo-all");
        groups.add("televizo-fav");

        // maxArchiveDays tracks the largest archive days parsed from tags. The two defaults come
        // from the default playlist, and a value of 0 means that setting is not overridden.
        int maxArchiveDays = 0;
        int defaultCatchupType = ChannelState.getDefaultPlaylist().getCatchupType();
        int defaultArchiveDays = ChannelState.getDefaultPlaylist().getCatchupDaysManualMax();

        // On IOException or OutOfMemoryError the body stays "". Splitting it gives one empty
        // chunk; parseName throws on it and the exception is caught, so empty lists are returned.
        String body = "";
        try {
            body = readStream(inputStream);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(() ->
                    AppUtils.showToast(context, context.getString(R.string.playlist_file_out_of_memory), Toast.LENGTH_LONG));
        }

        // The text before the first "#EXTINF:" becomes the first element, which is normally where
        // the #EXTM3U header line is.
        String[] channelsData = body.split("#EXTINF:");
        String epgUrl = "";
        // catchup type codes: 1 = xc/shift, 2 = flussonic, 4 = default, 3 = append
        int typeRow = 0;

        // These become 1 once any channel ends up with archive days or a catchup type. The default
        // override below uses them to choose between filling every channel and replacing only
        // tagged ones.
        int tagFoundArchive = 0;
        int tagFoundCatchup = 0;

        // Header-level archive days and catchup source, used by channels that lack their own.
        int timeshiftFirstLine = 0;
        String catchupSrcFirstLine = "";

        for (String channelData : channelsData) {

            // A StringIndexOutOfBoundsException from any parser drops only this chunk, and the
            // loop goes on to the next one.
            try {

                // Any chunk containing "#EXTM3U" anywhere is handled as a header, not as a
                // channel.
                if (!channelData.contains("#EXTM3U")) {

                    M3UItem channel = new M3UItem();

                    channel.setGroupName(parseGroup(channelData));
                    channel.setIdentity(parseTvgId(channelData));
                    channel.setName(parseName(channelData));
                    channel.setSource(parseStreamUrl(channelData));
                    channel.setImage(parseLogo(channelData));
                    channel.setUserAgent(parseUserAgent(channelData));

                    // A channel's own value of 1 or more wins, otherwise the header value is used.
                    // Example: header catchup-days="7" gives 7 to untagged channels, while a
                    // channel with timeshift="3" gets 3.
                    int timeshiftSingleLine = parseTimeshift(channelData);
                    if (timeshiftSingleLine < 1) {

                        channel.setCatchupDays(timeshiftFirstLine);

                        if (timeshiftFirstLine > maxArchiveDays) {
                            maxArchiveDays = timeshiftFirstLine;
                        }
                    } else {

                        channel.setCatchupDays(timeshiftSingleLine);

                        if (timeshiftSingleLine > maxArchiveDays) {
                            maxArchiveDays = timeshiftSingleLine;
                        }
                    }

                    // Same rule for the catchup source: the channel's own non-empty value, else
                    // the header's.
                    String catchupSrcSingleLine = parseCatchupSource(channelData);
                    if (catchupSrcSingleLine.isEmpty()) {
                        channel.setCatchupSource(catchupSrcFirstLine);
                    } else {
                        channel.setCatchupSource(catchupSrcSingleLine);
                    }

                    // the channel's own tag or the header's type, checked per type in priority order
                    if (isXtreamCatchup(channelData) || typeRow == 1) {
                        channel.setCatchupType(1);
                    } else if (isFlussonicCatchup(channelData) || typeRow == 2) {
                        channel.setCatchupType(2);
                    } else if (isDefaultCatchup(channelData) || typeRow == 4) {
                        channel.setCatchupType(4);
                    } else if (isAppendCatchup(channelData) || typeRow == 3) {
                        channel.setCatchupType(3);
                    }

                    // fallback EPG source for streams with this path layout
                    if (epgUrl.isEmpty() && parseStreamUrl(channelData).matches("(.*)/iptv/.+/\\d+/index.m3u(.*)")) {
                        epgUrl = "http://epg.it999.ru/epg.xml.gz";
                    }

                    // Channels without a name or stream URL are not added, but their group name is
                    // still recorded below.
                    if (!channel.getName().isEmpty() && !channel.getSource().isEmpty()) {
                        channels.add(channel);
                    }

                    // Groups keep first-seen order with no duplicates; the contains check scans
                    // the list.
                    if (!channel.getGroupName().isEmpty() && !groups.contains(channel.getGroupName())) {
                        groups.add(channel.getGroupName());
                    }

                    if (tagFoundArchive == 0 && channel.getCatchupDays() > 0) {
                        tagFoundArchive = 1;
                    }

                    if (tagFoundCatchup == 0 && channel.getCatchupType() > 0) {
                        tagFoundCatchup = 1;
                    }

                } else { //parse first line

                    // Only the first non-zero header archive days and the first non-empty header
                    // source are kept.
                    if (timeshiftFirstLine < 1) {
                        timeshiftFirstLine = parseTimeshift(channelData);
                    }

                    if (catchupSrcFirstLine.isEmpty()) {
                        catchupSrcFirstLine = parseCatchupSource(channelData);
                    }

                    // With a single header typeRow starts at 0, so the first match in the order
                    // xc, flussonic, default, append is taken.
                    if (typeRow != 1 && isXtreamCatchup(channelData)) {
                        typeRow = 1;
                    } else if (typeRow != 2 && isFlussonicCatchup(channelData)) {
                        typeRow = 2;
                    } else if (typeRow != 4 && isDefaultCatchup(channelData)) {
                        typeRow = 4;
                    } else if (typeRow != 3 && isAppendCatchup(channelData)) {
                        typeRow = 3;
                    }

                    // The header's EPG URL counts only if none is set yet. Since the header chunk
                    // normally comes first, it takes priority over the path-based fallback set in
                    // channel chunks.
                    if (epgUrl.isEmpty()) {
                        epgUrl = parseEpgUrl(channelData);
                    }
                }

            } catch (StringIndexOutOfBoundsException siob) {
                siob.printStackTrace();
            }
        }

        parsedPlaylist.setChannels(channels);
        parsedPlaylist.setGroups(groups);
        parsedPlaylist.setEpgUrl(epgUrl);

        // If no channel has archive days, every channel gets defaultArchiveDays; otherwise only
        // channels with days above 0 are replaced. Example: default 5 turns [3, 0] into [5, 0] and
        // [0, 0] into [5, 5]. Catchup type follows the same rule. maxArchiveDays was computed
        // before this step, so it does not reflect the defaults.
        if (defaultArchiveDays != 0 || defaultCatchupType != 0) {
            for (M3UItem channel : parsedPlaylist.getChannels()) {
                if (defaultArchiveDays != 0) {
                    if (tagFoundArchive == 0 || channel.getCatchupDays() > 0) {
                        channel.setCatchupDays(defaultArchiveDays);
                    }
                }
                if (defaultCatchupType != 0) {
                    if (tagFoundCatchup == 0 || channel.getCatchupType() > 0) {
                        channel.setCatchupType(defaultCatchupType);
                    }
                }
            }
        }

        // Stores the parsed maximum on this playlist's row, then saves whatever getMaxCatchupDays
        // returns after that update into preferences.
        PlaylistDao playlistDao = PlaylistDatabase.getInstance(context).getPlaylistDao();
        playlistDao.updateCatchupDaysPlaylistMax(playlistName, maxArchiveDays);
        AppPreferences.getInstance(context).setMaximumArchiveDays(playlistDao.getMaxCatchupDays());

        return parsedPlaylist;
    }
}
