package com.fenvivan.ottplah;

import android.content.Context;

/**
 * Localized names of the built-in groups. They are resolved on each call, so they follow the
 * context's current locale.
 */
public class GroupTitles {

    /**
     * Get translatable group title for "Favorites".
     *
     * @param context view context.
     * @return "Favorites" translatable string.
     */
    public static String getFavoritesTitle(Context context) {
        return context.getString(R.string.group_favorites);
    }

    /**
     * Get translatable group title for "All Channels".
     *
     * @param context view context.
     * @return "All Channels" translatable string.
     */
    public static String getAllChannelsTitle(Context context) {
        return context.getString(R.string.group_all_channels);
    }

}
