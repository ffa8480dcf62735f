/*
 * Keeps two persistent boolean flags about EPG updating, one marking an update in progress and one
 * marking an update not yet done. Both live in an MMKV store obtained once at class load and read
 * false until they are set.
 */
package com.fenvivan.ottplah.utils;

import com.tencent.mmkv.MMKV;

public class EpgUpdateFlags {

    private static final MMKV mmkv = MMKV.defaultMMKV();

    public static boolean isEpgUpdating() {
        return mmkv.decodeBool("UpdatingEpg", false);
    }

    public static boolean hasNotUpdatedEpg() {
        return mmkv.decodeBool("HasNotUpdatedEpg", false);
    }

    public static void setEpgUpdating(boolean updating) {
        mmkv.encode("UpdatingEpg", updating);
    }

    public static void setHasNotUpdatedEpg(boolean value) {
        mmkv.encode("HasNotUpdatedEpg", value);
    }
}
