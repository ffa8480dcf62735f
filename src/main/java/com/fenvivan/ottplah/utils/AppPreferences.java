package com.fenvivan.ottplah.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.adapter.Channel;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;

import java.util.Arrays;

/**
 * Per-install preferences that the screens reach through one shared instance: parental control
 * session state, the per-group block values, display and player options, EPG bookkeeping and the
 * User-Agent of outgoing requests. Values live in their own MMKV instances, apart from the keys of
 * AppSettings and ChannelState.
 */
public class AppPreferences {
    private static final Gson converter = new Gson();

    /**
     * Columns follow BUFFER_KEYS, rows the buffer size setting. Size 0 holds ExoPlayer's own
     * defaults, which the player keeps for that size anyway.
     */
    private static final String[] BUFFER_KEYS = {"MinBufferMs", "MaxBufferMs", "BufferForPlaybackMs", "BufferForPlaybackAfterRebufferMs"};
    private static final int[][] BUFFER_VALUES = {
            {50000, 50000, 2500, 5000},
            {60000, 90000, 2500, 5000},
            {90000, 150000, 5000, 10000},
            {120000, 240000, 10000, 15000}
    };

    private static AppPreferences instance;

    private final Context context;
    private final MMKV preferences = MMKV.mmkvWithID("AppPreferences");
    /**
     * Block values of groups, keyed by playlist source and group name: 1 blocked, 2 unblocked.
     */
    private final MMKV sourceValues = MMKV.mmkvWithID("SourceValues");

    private AppPreferences(Context context) {
        this.context = context;
    }

    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * While saved, a correct password is not asked for again until the app restarts.
     */
    public boolean isParentalControlPasswordSessionSaved() {
        return preferences.decodeBool("ParentalControlPasswordSessionSaved", false);
    }

    public void setParentalControlPasswordSessionSaved(boolean saved) {
        preferences.encode("ParentalControlPasswordSessionSaved", saved);
    }

    /**
     * Set by the password dialog in unblock mode; the screen that opened the dialog reads it once
     * and clears it.
     */
    public boolean isParentalControlOneTimePermissionEnabled() {
        return preferences.decodeBool("ParentalControlOneTimePermission", false);
    }

    public void setParentalControlOneTimePermissionEnabled(boolean enabled) {
        preferences.encode("ParentalControlOneTimePermission", enabled);
    }

    /**
     * The player's temporary unlock of the current channel; switching channels locks it again.
     */
    public boolean isParentalUnlocked() {
        return preferences.decodeBool("ParentalUnlocked", false);
    }

    public void setParentalUnlocked(boolean unlocked) {
        preferences.encode("ParentalUnlocked", unlocked);
    }

    private static String sourceKey(String playlistSource, String groupName) {
        return converter.toJson(Arrays.asList(playlistSource, groupName));
    }

    public int getSourceValue(String playlistSource, String groupName) {
        return sourceValues.decodeInt(sourceKey(playlistSource, groupName), 0);
    }

    public void setSourceValue(String playlistSource, String groupName, int value) {
        sourceValues.encode(sourceKey(playlistSource, groupName), value);
    }

    /**
     * Once one of its channels is unblocked, no group the channel is in counts as blocked, so the
     * values of all of them are removed.
     */
    public void clearSourceValues(String playlistSource, Channel channel) {
        sourceValues.removeValueForKey(sourceKey(playlistSource, channel.getGroupName()));
        for (String groupName : channel.getGroupNamesFoundForChannel()) {
            sourceValues.removeValueForKey(sourceKey(playlistSource, groupName));
        }
    }

    public boolean isHideBlockedGroups() {
        return preferences.decodeBool("HideBlockedGroups", false);
    }

    public void setHideBlockedGroups(boolean hide) {
        preferences.encode("HideBlockedGroups", hide);
    }

    public boolean isHideBlockedChannels() {
        return preferences.decodeBool("HideBlockedChannels", false);
    }

    public void setHideBlockedChannels(boolean hide) {
        preferences.encode("HideBlockedChannels", hide);
    }

    public boolean isHideAllChannelsCount() {
        return preferences.decodeBool("HideAllChannelsCount", false);
    }

    public void setHideAllChannelsCount(boolean hide) {
        preferences.encode("HideAllChannelsCount", hide);
    }

    public boolean isForceLandscapeInFullscreen() {
        return preferences.decodeBool("ForceLandscapeInFullscreen", false);
    }

    public void setForceLandscapeInFullscreen(boolean force) {
        preferences.encode("ForceLandscapeInFullscreen", force);
    }

    /**
     * The player's own brightness level, 0 to 20; -1 means none was chosen and the system level
     * applies.
     */
    public int getBrightness() {
        return preferences.decodeInt("Brightness", -1);
    }

    public void setBrightness(int brightness) {
        preferences.encode("Brightness", brightness);
    }

    /**
     * 0 keeps the player's default buffers; 1 to 3 are larger ones.
     */
    public int getBufferSize() {
        return preferences.decodeInt("BufferSize", 0);
    }

    public void setBufferSize(int size) {
        preferences.encode("BufferSize", size);
    }

    /**
     * The duration in milliseconds that the current buffer size gives the named load control
     * value, one of BUFFER_KEYS.
     */
    public int getBufferValue(String key) {
        return BUFFER_VALUES[getBufferSize()][Arrays.asList(BUFFER_KEYS).indexOf(key)];
    }

    /**
     * Density types are the ids of the density options: 6 tiny, 0 small, 1 normal (the default),
     * 2 medium, 3 large, 4 extra large and 5 huge.
     */
    public int getDensityTextType() {
        return preferences.decodeInt("DensityTextType", 1);
    }

    public void setDensityTextType(int type) {
        preferences.encode("DensityTextType", type);
    }

    public int getDensityScaleType() {
        return preferences.decodeInt("DensityScaleType", 1);
    }

    public void setDensityScaleType(int type) {
        preferences.encode("DensityScaleType", type);
    }

    /**
     * Returns null when no audio track was ever chosen, which leaves the player without a
     * preference.
     */
    public String getPreferredAudioLanguage() {
        return preferences.decodeString("PreferredAudioLanguage", null);
    }

    public void setPreferredAudioLanguage(String language) {
        preferences.encode("PreferredAudioLanguage", language);
    }

    /**
     * With no audio track ever chosen, there is no limit, as in the player's own default.
     */
    public int getMaxAudioChannelCount() {
        return preferences.decodeInt("MaxAudioChannelCount", Integer.MAX_VALUE);
    }

    public void setMaxAudioChannelCount(int count) {
        preferences.encode("MaxAudioChannelCount", count);
    }

    public int getEpgSourcesCount() {
        return preferences.decodeInt("EpgSourcesCount", 0);
    }

    public void setEpgSourcesCount(int count) {
        preferences.encode("EpgSourcesCount", count);
    }

    /**
     * The deepest catch-up archive of all playlists, in days.
     */
    public void setMaximumArchiveDays(int days) {
        preferences.encode("MaximumArchiveDays", days);
    }

    /**
     * Epoch seconds where the deepest archive begins. Programmes that end before it can never be
     * watched, so they are neither imported nor kept. With no archive it is now.
     */
    public long getArchiveStartTime() {
        return AppUtils.getCurrentEpochSeconds() - preferences.decodeInt("MaximumArchiveDays", 0) * 24 * 3600L;
    }

    public boolean isShowPurchaseDialog() {
        String ShowPurchaseDialog = "ShowPurchaseDialog";
        return preferences.decodeBool(ShowPurchaseDialog, false);
    }

    public void setShowPurchaseDialog(boolean show) {
        String ShowPurchaseDialog = "ShowPurchaseDialog";
        preferences.encode(ShowPurchaseDialog, show);
    }

    /**
     * The User-Agent header for type 0 (the player), 1 (playlist downloads) or 2 (EPG downloads).
     * All name the app and its version; the player's also names the ExoPlayer library.
     */
    public String getUserAgent(int type) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }

        String userAgent = context.getString(R.string.app_name) + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
        return type == 0 ? userAgent + " " + ExoPlayerLibraryInfo.VERSION_SLASHY : userAgent;
    }
}
