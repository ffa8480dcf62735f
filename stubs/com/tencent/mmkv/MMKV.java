/*
 * Stand-in for com.tencent.mmkv.MMKV (com.tencent:mmkv 1.2.10). The real store is native code
 * (libmmkv.so on memory-mapped files), which cannot load on the JVM that builds and tests this app.
 * This class keeps only the members the app calls, with the library's names and defaults, and
 * stores for real: each MMKV id is a SharedPreferences file of the context given to initialize.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class MMKV {
    private static final String DEFAULT_MMAP_ID = "mmkv.default";

    private static Context appContext;

    private final String mmapID;

    private MMKV(String mmapID) {
        this.mmapID = mmapID;
    }

    /**
     * Must run before any store is used. Returns the root directory, as the library does.
     */
    public static String initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return appContext.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID(DEFAULT_MMAP_ID);
    }

    public static MMKV mmkvWithID(String mmapID) {
        if (appContext == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        return new MMKV(mmapID);
    }

    // Looked up on every call, so an instance made before a later initialize follows the new context.
    private SharedPreferences store() {
        return appContext.getSharedPreferences(mmapID, Context.MODE_PRIVATE);
    }

    public boolean encode(String key, boolean value) {
        store().edit().putBoolean(key, value).apply();
        return true;
    }

    public boolean encode(String key, int value) {
        store().edit().putInt(key, value).apply();
        return true;
    }

    public boolean encode(String key, String value) {
        store().edit().putString(key, value).apply();
        return true;
    }

    public boolean encode(String key, Set<String> value) {
        store().edit().putStringSet(key, value == null ? null : new HashSet<>(value)).apply();
        return true;
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        return store().getBoolean(key, defaultValue);
    }

    public int decodeInt(String key, int defaultValue) {
        return store().getInt(key, defaultValue);
    }

    public String decodeString(String key) {
        return store().getString(key, null);
    }

    public String decodeString(String key, String defaultValue) {
        return store().getString(key, defaultValue);
    }

    /**
     * Returns a copy, so the caller may change the set and write it back.
     */
    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        Set<String> value = store().getStringSet(key, null);
        return value == null ? defaultValue : new HashSet<>(value);
    }

    public boolean containsKey(String key) {
        return store().contains(key);
    }

    public void removeValueForKey(String key) {
        store().edit().remove(key).apply();
    }

    public String[] allKeys() {
        return store().getAll().keySet().toArray(new String[0]);
    }

    public long count() {
        return store().getAll().size();
    }

    public void clearAll() {
        store().edit().clear().apply();
    }
}
