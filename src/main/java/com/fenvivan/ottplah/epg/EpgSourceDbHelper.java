/*
 * Lazily creates one shared SQLiteOpenHelper for the epg_source.db file and defines its single
 * table of EPG sources. The table is created the first time the database is opened, and version 1
 * has no upgrade steps.
 */
package com.fenvivan.ottplah.epg;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EpgSourceDbHelper extends SQLiteOpenHelper {

    public static final String EPG_SOURCE_TABLE = "epg_source";
    public static final String EPG_COLUMN_ID = "_id";
    public static final String EPG_COLUMN_NAME = "epg_name";
    public static final String EPG_COLUMN_SOURCE = "epg_source";
    public static final String EPG_COLUMN_UPDATE_FREQUENCY = "epg_update_days";
    public static final String EPG_COLUMN_LAST_UPDATED = "epg_update_date";
    public static final String EPG_COLUMN_STATUS = "epg_status";
    private static final int DATABASE_VERSION = 1;
    public static final String EPG_SOURCE_DB_NAME = "epg_source.db";

    private static EpgSourceDbHelper instance;

    /**
     * Builds the helper on the first call only; later calls ignore their context argument and
     * return the existing instance.
     */
    public static EpgSourceDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new EpgSourceDbHelper(context);
        }
        return instance;
    }

    private EpgSourceDbHelper(Context context) {
        super(context, EPG_SOURCE_DB_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The last-updated column defaults to 0 when an insert omits it, and every other column
        // must be given. SQLite's AUTOINCREMENT never reuses the ids of deleted rows.
        db.execSQL("CREATE TABLE " + EPG_SOURCE_TABLE + " (" +
                EPG_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                EPG_COLUMN_NAME + " TEXT NOT NULL, " +
                EPG_COLUMN_SOURCE + " TEXT NOT NULL, " +
                EPG_COLUMN_UPDATE_FREQUENCY + " INTEGER NOT NULL, " +
                EPG_COLUMN_LAST_UPDATED + " INTEGER NOT NULL DEFAULT 0, " +
                EPG_COLUMN_STATUS + " INTEGER NOT NULL" +
                ");");
    }

    /**
     * Left empty, so raising the version would keep the existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
