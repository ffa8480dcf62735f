/*
 * Opens playlist.db through a single shared helper, which creates the playlists table with the
 * version 4 schema. Databases from versions 1 to 3 are brought up to date by adding the missing
 * columns one version step at a time.
 */
package com.fenvivan.ottplah.playlists;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlaylistDatabaseHelper extends SQLiteOpenHelper {

    /**
     * getInstance creates the helper on its first call and returns the same one afterwards, so
     * only the context from that first call is used.
     */
    private static PlaylistDatabaseHelper instance;

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, so a
     * matching case must be added to updateMyDatabase or the default branch throws.
     */
    private static final int DB_VERSION = 4;
    private static final String DB_NAME = "playlist.db";

    public static PlaylistDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PlaylistDatabaseHelper(context);
        }
        return instance;
    }

    private PlaylistDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New installs get the full version 4 schema here and never run onUpgrade, so this
        // statement must contain every column that the migrations add.
        db.execSQL("CREATE TABLE playlists ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "playlist_name TEXT NOT NULL, "
                + "playlist_src TEXT NOT NULL, "
                + "playlist_key TEXT, "
                + "playlist_user_agent TEXT, "
                + "playlist_archive_type INTEGER NOT NULL DEFAULT 0, "
                + "playlist_archive_days INTEGER NOT NULL DEFAULT 0, "
                + "playlist_archive_days_max INTEGER NOT NULL DEFAULT 0, "
                + "isDefault INTEGER NOT NULL DEFAULT 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        updateMyDatabase(db, oldVersion);
    }

    /**
     * For example, with oldVersion 2 the archive type and archive days columns are added, then
     * case 3 adds archive days max before the break, which gives the version 4 schema.
     */
    private void updateMyDatabase(SQLiteDatabase db, int oldVersion) {
        // Each case falls through so that all later migrations are applied as well
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE playlists ADD COLUMN playlist_user_agent TEXT");
            case 2:
                db.execSQL("ALTER TABLE playlists ADD COLUMN playlist_archive_type " +
                        "INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE playlists ADD COLUMN playlist_archive_days " +
                        "INTEGER NOT NULL DEFAULT 0");
            case 3:
                db.execSQL("ALTER TABLE playlists ADD COLUMN playlist_archive_days_max " +
                        "INTEGER NOT NULL DEFAULT 0");
                break;
            // Any oldVersion other than 1, 2 or 3 throws here, and the exception makes the
            // database open fail.
            default:
                throw new IllegalStateException("onUpgrade() with unknown oldVersion: " + oldVersion);
        }
    }
}
