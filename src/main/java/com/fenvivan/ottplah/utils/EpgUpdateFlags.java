/*
 * Keeps two persistent boolean flags about EPG updating, one marking an update in progress and one
 * marking an update not yet done. Both live in an MMKV store obtained once at class load and read
 * false until they are set.
 */
package com.fenvivan.ottplah.utils;

import com.tencent.mmkv.MMKV;

public class EpgUpdateFlags {

    private static final MMKV mmkv = MMKV.j();

    public static boolean isEpgUpdating() {
        return mmkv.d("UpdatingEpg", false);
    }

    public static boolean hasNotUpdatedEpg() {
        return mmkv.d("HasNotUpdatedEpg", false);
    }

    public static void setEpgUpdating(boolean updating) {
        mmkv.n("UpdatingEpg", updating);
    }

    public static void setHasNotUpdatedEpg(boolean value) {
        mmkv.n("HasNotUpdatedEpg", value);
    }
}
