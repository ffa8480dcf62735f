/*
 * Stores and reads rows of the SQLite table `channels` through Room, turning each row into a
 * Channel, or for a few lookups into TextFields or plain strings. The constructor builds two
 * reusable write helpers over one shared RoomDatabase: an insertion adapter that binds a Channel's
 * fourteen fields in the order of its INSERT column list, and a shared DELETE keyed by playlist
 * id. Each read builds a pooled RoomSQLiteQuery, binds its arguments from index 1, runs it through
 * DBUtil.query and copies rows out by column indexes looked up by name. Many lookups match a
 * caller-built string against columns joined with ||, so callers must join their values in the
 * same column order with no separator. Every read closes its cursor and releases its query in a
 * finally block, and both writes run inside a transaction that commits only when no exception is
 * thrown.
 */
package com.fenvivan.ottplah.database.dao;

import android.database.Cursor;

import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.adapter.TextFields;
import com.fenvivan.ottplah.database.json.GsonListConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no mutable state beyond the three final fields set in the constructor, so all methods of
 * one instance work on the same database; each list-returning lookup builds a new ArrayList per
 * call and returns it empty, not null, when no row matches.
 */
public final class ChannelDaoImpl implements ChannelDao {
    /**
     * The database every method works on: it opens and ends the transactions of the two writes and
     * runs every query; each method first calls assertNotSuspendingTransaction on it, a Room guard
     * against running this blocking work inside a coroutine transaction from the wrong thread.
     */
    private final androidx.room.RoomDatabase database;

    /**
     * Built once and reused by insertChannels; Room takes the SQL from createQuery and calls bind
     * once per Channel, so the bind indexes below must stay in step with the column list in that
     * SQL.
     */
    private final androidx.room.EntityInsertionAdapter<Channel> insertionAdapter;

    /**
     * One compiled DELETE shared between calls; each use must pair acquire with release, as
     * deleteByPlaylistId does in its finally block, so that the next call can reuse the same
     * statement.
     */
    private final androidx.room.SharedSQLiteStatement deleteStatement;

    /**
     * Wires both write helpers to the given database; their SQL comes from the createQuery
     * overrides in the anonymous classes below.
     */
    public ChannelDaoImpl(androidx.room.RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new androidx.room.EntityInsertionAdapter<Channel>(database) {
            // An id of 0 is stored as NULL so SQLite assigns a new row id.
            @Override
            public String createQuery() {
                // OR IGNORE makes a row that would break a UNIQUE, PRIMARY KEY or NOT NULL
                // constraint be dropped without an exception, so the rest of the batch still goes
                // in; the fourteen placeholders line up one to one with bind indexes 1 to 14, in
                // the order of the column list.
                return "INSERT OR IGNORE INTO `channels` (`id`,`playlist_id`,`identity`,`name`,`source`,`image`,`playlist_user_agent`,`catchup_days`,`catchup_type`,`catchup_source`,`playlist_name`,`playlist_source`,`group_name`,`group_names_found_for_channel`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Channel value) {
                // Any nonzero id, say 7, is written as given; only 0 is turned into NULL, and that
                // happens in the SQL through nullif, not here.
                statement.bindLong(1, value.getId());
                statement.bindLong(2, value.getPlaylistId());
                // Each nullable text field is checked first because the platform bindString
                // rejects a null value; a null identity is written as SQL NULL instead, and the
                // same pattern repeats for every text column down to index 13.
                if (value.getIdentity() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getIdentity());
                }
                if (value.getName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getName());
                }
                if (value.getSource() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getSource());
                }
                if (value.getImage() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getImage());
                }
                if (value.getUserAgent() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getUserAgent());
                }
                // Catchup days and type are bound as numbers straight from their getters with no
                // null branch, unlike the text fields around them.
                statement.bindLong(8, value.getCatchupDays());
                statement.bindLong(9, value.getCatchupType());
                if (value.getCatchupSource() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getCatchupSource());
                }
                if (value.getPlaylistName() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getPlaylistName());
                }
                if (value.getPlaylistSource() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getPlaylistSource());
                }
                if (value.getGroupName() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, value.getGroupName());
                }
                // The group-name list is stored in a single text column holding the
                // GsonListConverter.toJson result; when that call returns null the column is
                // written as NULL, and every read turns the text back through
                // GsonListConverter.fromJson.
                final String tmp = GsonListConverter.toJson(value.getGroupNamesFoundForChannel());
                if (tmp == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, tmp);
                }
            }
        };
        // Removes every channel row of one playlist; its single placeholder is bound on each call
        // in deleteByPlaylistId.
        this.deleteStatement = new androidx.room.SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM channels WHERE playlist_id = ?";
            }
        };
    }

    /**
     * Inserts the whole list in one transaction: either all rows the adapter writes are committed
     * together, or an exception in any insert leaves the table as it was before the call. Rows
     * skipped by OR IGNORE are not failures and do not stop the batch; an empty list just commits
     * an empty transaction.
     */
    @Override
    public void insertChannels(List<Channel> channels) {
        database.assertNotSuspendingTransaction();
        // Opening the transaction before the insert keeps the batch atomic and lets SQLite write
        // all rows in a single commit instead of one commit per row under autocommit.
        database.beginTransaction();
        try {
            insertionAdapter.insert(channels);
            // Reached only if insert returned normally; without this mark endTransaction rolls
            // back every row inserted in this call.
            database.setTransactionSuccessful();
        } finally {
            // Runs on both paths so the transaction is always closed; when an exception skipped
            // setTransactionSuccessful, the partial batch is undone here and the exception then
            // propagates to the caller.
            database.endTransaction();
        }
    }

    /**
     * Deletes all channels whose playlist_id equals the argument; a playlist with no channels
     * deletes nothing and is not treated as an error.
     */
    @Override
    public void deleteByPlaylistId(long playlistId) {
        database.assertNotSuspendingTransaction();
        // acquire hands out the shared compiled DELETE; it is bound before the transaction opens
        // and handed back in the finally block, even if the delete throws.
        final androidx.sqlite.db.SupportSQLiteStatement statement = deleteStatement.acquire();
        statement.bindLong(1, playlistId);
        database.beginTransaction();
        try {
            // The count of deleted rows this call returns is discarded, since the method returns
            // void.
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Released only after endTransaction, and on every path, so the shared statement is
            // free for the next call once this transaction is over.
            deleteStatement.release(statement);
        }
    }

    /**
     * Returns one row mapped to a Channel, or null when the table is empty. LIMIT 1 without ORDER
     * BY returns whichever row SQLite's scan yields first, so callers should not rely on which
     * channel comes back.
     */
    @Override
    public Channel findFirstChannel() {
        // Each column is aliased to its own name so the by-name lookups below find it; the query
        // takes no arguments, hence the count 0.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire("SELECT `channels`.`id` AS `id`, `channels`.`playlist_id` AS `playlist_id`, `channels`.`identity` AS `identity`, `channels`.`name` AS `name`, `channels`.`source` AS `source`, `channels`.`image` AS `image`, `channels`.`playlist_user_agent` AS `playlist_user_agent`, `channels`.`catchup_days` AS `catchup_days`, `channels`.`catchup_type` AS `catchup_type`, `channels`.`catchup_source` AS `catchup_source`, `channels`.`playlist_name` AS `playlist_name`, `channels`.`playlist_source` AS `playlist_source`, `channels`.`group_name` AS `group_name`, `channels`.`group_names_found_for_channel` AS `group_names_found_for_channel` FROM channels LIMIT 1", 0);
        database.assertNotSuspendingTransaction();
        // The false argument skips Room's optional cursor copy and null passes no cancellation
        // signal; the returned cursor belongs to this method and is closed in the finally block.
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            // Indexes are resolved once by name before any row is read; if the table lacks one of
            // these columns the lookup throws and no Channel is built.
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPlaylistId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
            final int _cursorIndexOfIdentity = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
            final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfImage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfUserAgent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_user_agent");
            final int _cursorIndexOfCatchupDays = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_days");
            final int _cursorIndexOfCatchupType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_type");
            final int _cursorIndexOfCatchupSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_source");
            final int _cursorIndexOfPlaylistName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_name");
            final int _cursorIndexOfPlaylistSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_source");
            final int _cursorIndexOfGroupName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
            final int _cursorIndexOfGroupNamesFoundForChannel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_names_found_for_channel");
            final Channel _result;
            // moveToFirst returns false on an empty result, which is the only path that leads to a
            // null return.
            if (_cursor.moveToFirst()) {
                _result = new Channel();
                _result.setId(_cursor.getLong(_cursorIndexOfId));
                _result.setPlaylistId(_cursor.getLong(_cursorIndexOfPlaylistId));
                _result.setIdentity(_cursor.getString(_cursorIndexOfIdentity));
                _result.setName(_cursor.getString(_cursorIndexOfName));
                _result.setSource(_cursor.getString(_cursorIndexOfSource));
                _result.setImage(_cursor.getString(_cursorIndexOfImage));
                _result.setUserAgent(_cursor.getString(_cursorIndexOfUserAgent));
                _result.setCatchupDays(_cursor.getInt(_cursorIndexOfCatchupDays));
                _result.setCatchupType(_cursor.getInt(_cursorIndexOfCatchupType));
                _result.setCatchupSource(_cursor.getString(_cursorIndexOfCatchupSource));
                _result.setPlaylistName(_cursor.getString(_cursorIndexOfPlaylistName));
                _result.setPlaylistSource(_cursor.getString(_cursorIndexOfPlaylistSource));
                _result.setGroupName(_cursor.getString(_cursorIndexOfGroupName));
                // The stored JSON text goes back through GsonListConverter.fromJson; what a NULL
                // column turns into is up to that converter.
                _result.setGroupNamesFoundForChannel(GsonListConverter.fromJson(_cursor.getString(_cursorIndexOfGroupNamesFoundForChannel)));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before the pooled query is released, so the query goes back to
            // the pool only after nothing reads through it; both steps run even when mapping a row
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public boolean isEmpty() {
        return ChannelDaoUtils.isEmpty(this);
    }

    /**
     * Returns the channels of one playlist whose `source` column equals one of the given strings.
     * Matching is case-sensitive.
     */
    @Override
    public List<Channel> findByPlaylistAndSources(long playlistId, List<String> sources) {
        // The SQL is built at call time because the IN list needs one placeholder per element: for
        // playlistId 5 and sources ["a","b"] the text ends with "playlist_id = ? AND (source) IN
        // (?,?)" and three values are bound, 5, "a" and "b".
        final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        _stringBuilder.append(" FROM channels WHERE playlist_id = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND (source) IN (");
        // An empty list yields "IN ()", which SQLite accepts and which matches no row, so the
        // result is empty; a null list throws NullPointerException here, and a list longer than
        // SQLite's host-parameter limit makes the query fail when it is prepared.
        final int _inputSize = sources.size();
        androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // One slot for playlistId plus one per source; acquire sizes the pooled query to this
        // count, so the binds below must fill exactly these slots.
        final int _argCount = 1 + _inputSize;
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, playlistId);
        // Placeholder 1 holds the playlist id, so list items bind from index 2 onward in list
        // order.
        _argIndex = 2;
        for (final String _item : sources) {
            // A null item binds SQL NULL, which never equals any source under IN, so it matches
            // nothing while the other items still match.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPlaylistId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
            final int _cursorIndexOfIdentity = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
            final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfImage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfUserAgent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_user_agent");
            final int _cursorIndexOfCatchupDays = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_days");
            final int _cursorIndexOfCatchupType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_type");
            final int _cursorIndexOfCatchupSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_source");
            final int _cursorIndexOfPlaylistName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_name");
            final int _cursorIndexOfPlaylistSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_source");
            final int _cursorIndexOfGroupName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
            final int _cursorIndexOfGroupNamesFoundForChannel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_names_found_for_channel");
            // The list is presized to the cursor's row count; rows arrive in whatever order SQLite
            // yields them, since the SQL has no ORDER BY.
            final List<Channel> _result = new ArrayList<Channel>(_cursor.getCount());
            // The cursor starts before the first row, so each moveToNext maps exactly one row into
            // a fresh Channel with all fourteen columns filled.
            while (_cursor.moveToNext()) {
                final Channel _item_1;
                _item_1 = new Channel();
                _item_1.setId(_cursor.getLong(_cursorIndexOfId));
                _item_1.setPlaylistId(_cursor.getLong(_cursorIndexOfPlaylistId));
                _item_1.setIdentity(_cursor.getString(_cursorIndexOfIdentity));
                _item_1.setName(_cursor.getString(_cursorIndexOfName));
                _item_1.setSource(_cursor.getString(_cursorIndexOfSource));
                _item_1.setImage(_cursor.getString(_cursorIndexOfImage));
                _item_1.setUserAgent(_cursor.getString(_cursorIndexOfUserAgent));
                _item_1.setCatchupDays(_cursor.getInt(_cursorIndexOfCatchupDays));
                _item_1.setCatchupType(_cursor.getInt(_cursorIndexOfCatchupType));
                _item_1.setCatchupSource(_cursor.getString(_cursorIndexOfCatchupSource));
                _item_1.setPlaylistName(_cursor.getString(_cursorIndexOfPlaylistName));
                _item_1.setPlaylistSource(_cursor.getString(_cursorIndexOfPlaylistSource));
                _item_1.setGroupName(_cursor.getString(_cursorIndexOfGroupName));
                _item_1.setGroupNamesFoundForChannel(GsonListConverter.fromJson(_cursor.getString(_cursorIndexOfGroupNamesFoundForChannel)));
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns every channel of one playlist with all fields filled; a playlist id with no rows
     * gives an empty list.
     */
    @Override
    public List<Channel> findByPlaylistId(long playlistId) {
        // The SQL is fixed, unlike the IN-list lookups, so it needs no builder and exactly one
        // argument, the playlist id.
        final String _sql = "SELECT `channels`.`id` AS `id`, `channels`.`playlist_id` AS `playlist_id`, `channels`.`identity` AS `identity`, `channels`.`name` AS `name`, `channels`.`source` AS `source`, `channels`.`image` AS `image`, `channels`.`playlist_user_agent` AS `playlist_user_agent`, `channels`.`catchup_days` AS `catchup_days`, `channels`.`catchup_type` AS `catchup_type`, `channels`.`catchup_source` AS `catchup_source`, `channels`.`playlist_name` AS `playlist_name`, `channels`.`playlist_source` AS `playlist_source`, `channels`.`group_name` AS `group_name`, `channels`.`group_names_found_for_channel` AS `group_names_found_for_channel` FROM channels WHERE playlist_id = ?";
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, playlistId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPlaylistId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
            final int _cursorIndexOfIdentity = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
            final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfImage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfUserAgent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_user_agent");
            final int _cursorIndexOfCatchupDays = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_days");
            final int _cursorIndexOfCatchupType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_type");
            final int _cursorIndexOfCatchupSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_source");
            final int _cursorIndexOfPlaylistName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_name");
            final int _cursorIndexOfPlaylistSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_source");
            final int _cursorIndexOfGroupName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
            final int _cursorIndexOfGroupNamesFoundForChannel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_names_found_for_channel");
            // As in the other full-row reads, the result is presized to the row count and keeps
            // SQLite's row order.
            final List<Channel> _result = new ArrayList<Channel>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Channel _item;
                _item = new Channel();
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _item.setPlaylistId(_cursor.getLong(_cursorIndexOfPlaylistId));
                _item.setIdentity(_cursor.getString(_cursorIndexOfIdentity));
                _item.setName(_cursor.getString(_cursorIndexOfName));
                _item.setSource(_cursor.getString(_cursorIndexOfSource));
                _item.setImage(_cursor.getString(_cursorIndexOfImage));
                _item.setUserAgent(_cursor.getString(_cursorIndexOfUserAgent));
                _item.setCatchupDays(_cursor.getInt(_cursorIndexOfCatchupDays));
                _item.setCatchupType(_cursor.getInt(_cursorIndexOfCatchupType));
                _item.setCatchupSource(_cursor.getString(_cursorIndexOfCatchupSource));
                _item.setPlaylistName(_cursor.getString(_cursorIndexOfPlaylistName));
                _item.setPlaylistSource(_cursor.getString(_cursorIndexOfPlaylistSource));
                _item.setGroupName(_cursor.getString(_cursorIndexOfGroupName));
                _item.setGroupNamesFoundForChannel(GsonListConverter.fromJson(_cursor.getString(_cursorIndexOfGroupNamesFoundForChannel)));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Finds channels of one playlist by a key made of name followed directly by source: name
     * "News" and source "s1" give "Newss1", so each element of nameSources must be built the same
     * way, with no separator between the two parts.
     */
    @Override
    public List<Channel> findByPlaylistAndNameSources(long playlistId, List<String> nameSources) {
        final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        _stringBuilder.append(" FROM channels WHERE playlist_id = ");
        _stringBuilder.append("?");
        // SQLite's || yields NULL when either side is NULL, so a row whose name or source is NULL
        // has a NULL key and is never returned.
        _stringBuilder.append(" AND (name || source) IN (");
        final int _inputSize = nameSources.size();
        androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Slot 1 is the playlist id and slots 2 onward are the joined keys, so the count is one
        // more than the list size: two keys give three slots.
        final int _argCount = 1 + _inputSize;
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, playlistId);
        _argIndex = 2;
        for (final String _item : nameSources) {
            // A null key binds NULL and, as with every IN lookup here, matches no row.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPlaylistId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
            final int _cursorIndexOfIdentity = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
            final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfImage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfUserAgent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_user_agent");
            final int _cursorIndexOfCatchupDays = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_days");
            final int _cursorIndexOfCatchupType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_type");
            final int _cursorIndexOfCatchupSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_source");
            final int _cursorIndexOfPlaylistName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_name");
            final int _cursorIndexOfPlaylistSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_source");
            final int _cursorIndexOfGroupName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
            final int _cursorIndexOfGroupNamesFoundForChannel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_names_found_for_channel");
            final List<Channel> _result = new ArrayList<Channel>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Channel _item_1;
                _item_1 = new Channel();
                _item_1.setId(_cursor.getLong(_cursorIndexOfId));
                _item_1.setPlaylistId(_cursor.getLong(_cursorIndexOfPlaylistId));
                _item_1.setIdentity(_cursor.getString(_cursorIndexOfIdentity));
                _item_1.setName(_cursor.getString(_cursorIndexOfName));
                _item_1.setSource(_cursor.getString(_cursorIndexOfSource));
                _item_1.setImage(_cursor.getString(_cursorIndexOfImage));
                _item_1.setUserAgent(_cursor.getString(_cursorIndexOfUserAgent));
                _item_1.setCatchupDays(_cursor.getInt(_cursorIndexOfCatchupDays));
                _item_1.setCatchupType(_cursor.getInt(_cursorIndexOfCatchupType));
                _item_1.setCatchupSource(_cursor.getString(_cursorIndexOfCatchupSource));
                _item_1.setPlaylistName(_cursor.getString(_cursorIndexOfPlaylistName));
                _item_1.setPlaylistSource(_cursor.getString(_cursorIndexOfPlaylistSource));
                _item_1.setGroupName(_cursor.getString(_cursorIndexOfGroupName));
                _item_1.setGroupNamesFoundForChannel(GsonListConverter.fromJson(_cursor.getString(_cursorIndexOfGroupNamesFoundForChannel)));
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Finds channels of one playlist whose name equals one of the given strings as stored; the
     * comparison uses the column's own collation, so whether case matters is set by the table
     * definition.
     */
    @Override
    public List<Channel> findByPlaylistAndNames(long playlistId, List<String> names) {
        final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        _stringBuilder.append(" FROM channels WHERE playlist_id = ");
        _stringBuilder.append("?");
        // Unlike the joined-key lookups, this compares the name column alone, so a NULL name can
        // never match but an empty name matches an empty string in the list.
        _stringBuilder.append(" AND (name) IN (");
        final int _inputSize = names.size();
        androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // One slot for the playlist id plus one per name; an empty names list still binds the
        // playlist id and returns an empty list.
        final int _argCount = 1 + _inputSize;
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, playlistId);
        _argIndex = 2;
        for (final String _item : names) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPlaylistId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
            final int _cursorIndexOfIdentity = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
            final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfImage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfUserAgent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_user_agent");
            final int _cursorIndexOfCatchupDays = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_days");
            final int _cursorIndexOfCatchupType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_type");
            final int _cursorIndexOfCatchupSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_source");
            final int _cursorIndexOfPlaylistName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_name");
            final int _cursorIndexOfPlaylistSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_source");
            final int _cursorIndexOfGroupName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
            final int _cursorIndexOfGroupNamesFoundForChannel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_names_found_for_channel");
            final List<Channel> _result = new ArrayList<Channel>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Channel _item_1;
                _item_1 = new Channel();
                _item_1.setId(_cursor.getLong(_cursorIndexOfId));
                _item_1.setPlaylistId(_cursor.getLong(_cursorIndexOfPlaylistId));
                _item_1.setIdentity(_cursor.getString(_cursorIndexOfIdentity));
                _item_1.setName(_cursor.getString(_cursorIndexOfName));
                _item_1.setSource(_cursor.getString(_cursorIndexOfSource));
                _item_1.setImage(_cursor.getString(_cursorIndexOfImage));
                _item_1.setUserAgent(_cursor.getString(_cursorIndexOfUserAgent));
                _item_1.setCatchupDays(_cursor.getInt(_cursorIndexOfCatchupDays));
                _item_1.setCatchupType(_cursor.getInt(_cursorIndexOfCatchupType));
                _item_1.setCatchupSource(_cursor.getString(_cursorIndexOfCatchupSource));
                _item_1.setPlaylistName(_cursor.getString(_cursorIndexOfPlaylistName));
                _item_1.setPlaylistSource(_cursor.getString(_cursorIndexOfPlaylistSource));
                _item_1.setGroupName(_cursor.getString(_cursorIndexOfGroupName));
                _item_1.setGroupNamesFoundForChannel(GsonListConverter.fromJson(_cursor.getString(_cursorIndexOfGroupNamesFoundForChannel)));
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the channels of one playlist that belong to one group name, compared with =.
     */
    @Override
    public List<Channel> findByPlaylistAndGroup(long playlistId, String groupName) {
        final String _sql = "SELECT `channels`.`id` AS `id`, `channels`.`playlist_id` AS `playlist_id`, `channels`.`identity` AS `identity`, `channels`.`name` AS `name`, `channels`.`source` AS `source`, `channels`.`image` AS `image`, `channels`.`playlist_user_agent` AS `playlist_user_agent`, `channels`.`catchup_days` AS `catchup_days`, `channels`.`catchup_type` AS `catchup_type`, `channels`.`catchup_source` AS `catchup_source`, `channels`.`playlist_name` AS `playlist_name`, `channels`.`playlist_source` AS `playlist_source`, `channels`.`group_name` AS `group_name`, `channels`.`group_names_found_for_channel` AS `group_names_found_for_channel` FROM channels WHERE playlist_id = ? AND group_name = ?";
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, playlistId);
        _argIndex = 2;
        // A null groupName binds NULL, and because NULL = NULL is not true in SQL the query then
        // returns an empty list rather than the channels that have no group.
        if (groupName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, groupName);
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPlaylistId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
            final int _cursorIndexOfIdentity = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
            final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfImage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfUserAgent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_user_agent");
            final int _cursorIndexOfCatchupDays = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_days");
            final int _cursorIndexOfCatchupType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_type");
            final int _cursorIndexOfCatchupSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_source");
            final int _cursorIndexOfPlaylistName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_name");
            final int _cursorIndexOfPlaylistSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_source");
            final int _cursorIndexOfGroupName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
            final int _cursorIndexOfGroupNamesFoundForChannel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_names_found_for_channel");
            // Rows are mapped in the same fourteen-column way as the other full-row reads, so a
            // schema change must be carried into each of these copies.
            final List<Channel> _result = new ArrayList<Channel>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Channel _item;
                _item = new Channel();
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _item.setPlaylistId(_cursor.getLong(_cursorIndexOfPlaylistId));
                _item.setIdentity(_cursor.getString(_cursorIndexOfIdentity));
                _item.setName(_cursor.getString(_cursorIndexOfName));
                _item.setSource(_cursor.getString(_cursorIndexOfSource));
                _item.setImage(_cursor.getString(_cursorIndexOfImage));
                _item.setUserAgent(_cursor.getString(_cursorIndexOfUserAgent));
                _item.setCatchupDays(_cursor.getInt(_cursorIndexOfCatchupDays));
                _item.setCatchupType(_cursor.getInt(_cursorIndexOfCatchupType));
                _item.setCatchupSource(_cursor.getString(_cursorIndexOfCatchupSource));
                _item.setPlaylistName(_cursor.getString(_cursorIndexOfPlaylistName));
                _item.setPlaylistSource(_cursor.getString(_cursorIndexOfPlaylistSource));
                _item.setGroupName(_cursor.getString(_cursorIndexOfGroupName));
                _item.setGroupNamesFoundForChannel(GsonListConverter.fromJson(_cursor.getString(_cursorIndexOfGroupNamesFoundForChannel)));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Reads only four text columns for each channel of one playlist into TextFields; ids, images
     * and catchup values are not selected, so no other field of the returned objects is set from
     * the table.
     */
    @Override
    public List<TextFields> findCatchupByPlaylistId(long playlistId) {
        // Columns are found by name below, so their order in the SELECT does not affect the
        // mapping; the single argument is the playlist id.
        final String _sql = "SELECT playlist_source, name, source, group_name FROM channels WHERE playlist_id = ?";
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, playlistId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfPlaylistSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_source");
            final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfGroupName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
            // One TextFields per row, in the order SQLite returns them; a playlist with no
            // channels gives an empty list.
            final List<TextFields> _result = new ArrayList<TextFields>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final TextFields _item;
                _item = new TextFields();
                // Each column goes into the field of the same name.
                _item.setPlaylistSource(_cursor.getString(_cursorIndexOfPlaylistSource));
                _item.setName(_cursor.getString(_cursorIndexOfName));
                _item.setSource(_cursor.getString(_cursorIndexOfSource));
                _item.setGroupName(_cursor.getString(_cursorIndexOfGroupName));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns, across all playlists, the distinct lowercased channel names that equal one of the
     * given strings; the result holds channel names, not group names. The column side is lowered
     * while arguments are bound unchanged, so only lowercase arguments can match: rows "BBC One"
     * and "bbc one" with input ["bbc one"] give the single result "bbc one", while input ["BBC
     * One"] gives nothing.
     */
    @Override
    public List<String> findGroupNamesForChannels(List<String> channelNames) {
        final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
        // name <> '' drops empty names, and since NULL <> '' is not true it drops NULL names as
        // well; stock SQLite lower() folds ASCII letters only, so other case differences stay
        // distinct.
        _stringBuilder.append("SELECT DISTINCT lower(name) FROM channels WHERE name <> '' AND lower(name) IN (");
        final int _inputSize = channelNames.size();
        androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // There is no playlist filter, so the placeholders are the list items alone and binding
        // starts at index 1.
        final int _argCount = 0 + _inputSize;
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (final String _item : channelNames) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            // DISTINCT means the list can be shorter than the input; duplicate arguments never
            // produce duplicate results.
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // The only result column is the lowered name, read by position 0.
                _result.add(_cursor.getString(0));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Matches a key of playlist_source followed directly by name, across all playlists:
     * playlist_source "P" and name "News" give "PNews". A row with NULL in either column has a
     * NULL key and never matches.
     */
    @Override
    public List<Channel> findByGroupNames(List<String> groupNames) {
        final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        // The key is computed per row, so callers must build each argument by the same plain
        // concatenation with nothing between the parts.
        _stringBuilder.append(" FROM channels WHERE (playlist_source || name) IN (");
        final int _inputSize = groupNames.size();
        androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // With no fixed argument, the slot count equals the list size and an empty list binds
        // nothing.
        final int _argCount = 0 + _inputSize;
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (final String _item : groupNames) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPlaylistId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
            final int _cursorIndexOfIdentity = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
            final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfImage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfUserAgent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_user_agent");
            final int _cursorIndexOfCatchupDays = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_days");
            final int _cursorIndexOfCatchupType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_type");
            final int _cursorIndexOfCatchupSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_source");
            final int _cursorIndexOfPlaylistName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_name");
            final int _cursorIndexOfPlaylistSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_source");
            final int _cursorIndexOfGroupName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
            final int _cursorIndexOfGroupNamesFoundForChannel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_names_found_for_channel");
            final List<Channel> _result = new ArrayList<Channel>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Channel _item_1;
                _item_1 = new Channel();
                _item_1.setId(_cursor.getLong(_cursorIndexOfId));
                _item_1.setPlaylistId(_cursor.getLong(_cursorIndexOfPlaylistId));
                _item_1.setIdentity(_cursor.getString(_cursorIndexOfIdentity));
                _item_1.setName(_cursor.getString(_cursorIndexOfName));
                _item_1.setSource(_cursor.getString(_cursorIndexOfSource));
                _item_1.setImage(_cursor.getString(_cursorIndexOfImage));
                _item_1.setUserAgent(_cursor.getString(_cursorIndexOfUserAgent));
                _item_1.setCatchupDays(_cursor.getInt(_cursorIndexOfCatchupDays));
                _item_1.setCatchupType(_cursor.getInt(_cursorIndexOfCatchupType));
                _item_1.setCatchupSource(_cursor.getString(_cursorIndexOfCatchupSource));
                _item_1.setPlaylistName(_cursor.getString(_cursorIndexOfPlaylistName));
                _item_1.setPlaylistSource(_cursor.getString(_cursorIndexOfPlaylistSource));
                _item_1.setGroupName(_cursor.getString(_cursorIndexOfGroupName));
                _item_1.setGroupNamesFoundForChannel(GsonListConverter.fromJson(_cursor.getString(_cursorIndexOfGroupNamesFoundForChannel)));
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Matches a three-part key across all playlists: playlist_source, then name, then source,
     * joined with no separator, so "P", "News" and "s1" give "PNewss1"; callers must join their
     * parts in exactly that order.
     */
    @Override
    public List<Channel> findByNames(List<String> names) {
        final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        // A NULL in any of the three columns makes the whole key NULL, so such rows are never
        // returned.
        _stringBuilder.append(" FROM channels WHERE (playlist_source || name || source) IN (");
        final int _inputSize = names.size();
        androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Binding starts at index 1 because there is no playlist slot; each name string fills the
        // next placeholder in list order.
        final int _argCount = 0 + _inputSize;
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (final String _item : names) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPlaylistId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
            final int _cursorIndexOfIdentity = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
            final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfImage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfUserAgent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_user_agent");
            final int _cursorIndexOfCatchupDays = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_days");
            final int _cursorIndexOfCatchupType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_type");
            final int _cursorIndexOfCatchupSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_source");
            final int _cursorIndexOfPlaylistName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_name");
            final int _cursorIndexOfPlaylistSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_source");
            final int _cursorIndexOfGroupName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
            final int _cursorIndexOfGroupNamesFoundForChannel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_names_found_for_channel");
            final List<Channel> _result = new ArrayList<Channel>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Channel _item_1;
                _item_1 = new Channel();
                _item_1.setId(_cursor.getLong(_cursorIndexOfId));
                _item_1.setPlaylistId(_cursor.getLong(_cursorIndexOfPlaylistId));
                _item_1.setIdentity(_cursor.getString(_cursorIndexOfIdentity));
                _item_1.setName(_cursor.getString(_cursorIndexOfName));
                _item_1.setSource(_cursor.getString(_cursorIndexOfSource));
                _item_1.setImage(_cursor.getString(_cursorIndexOfImage));
                _item_1.setUserAgent(_cursor.getString(_cursorIndexOfUserAgent));
                _item_1.setCatchupDays(_cursor.getInt(_cursorIndexOfCatchupDays));
                _item_1.setCatchupType(_cursor.getInt(_cursorIndexOfCatchupType));
                _item_1.setCatchupSource(_cursor.getString(_cursorIndexOfCatchupSource));
                _item_1.setPlaylistName(_cursor.getString(_cursorIndexOfPlaylistName));
                _item_1.setPlaylistSource(_cursor.getString(_cursorIndexOfPlaylistSource));
                _item_1.setGroupName(_cursor.getString(_cursorIndexOfGroupName));
                _item_1.setGroupNamesFoundForChannel(GsonListConverter.fromJson(_cursor.getString(_cursorIndexOfGroupNamesFoundForChannel)));
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Matches a key of playlist_source, name and group_name joined in that order, not the identity
     * column: "P", "News" and "Sport" give "PNewsSport".
     */
    @Override
    public List<Channel> findByIdentities(List<String> identities) {
        final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        // A channel with a NULL group_name has a NULL joined key, so it is never found by this
        // lookup.
        _stringBuilder.append(" FROM channels WHERE (playlist_source || name || group_name) IN (");
        final int _inputSize = identities.size();
        androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Slot count equals the list size; a list longer than SQLite's host-parameter limit fails
        // when the query is prepared.
        final int _argCount = 0 + _inputSize;
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (final String _item : identities) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPlaylistId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
            final int _cursorIndexOfIdentity = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
            final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfImage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfUserAgent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_user_agent");
            final int _cursorIndexOfCatchupDays = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_days");
            final int _cursorIndexOfCatchupType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_type");
            final int _cursorIndexOfCatchupSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_source");
            final int _cursorIndexOfPlaylistName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_name");
            final int _cursorIndexOfPlaylistSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_source");
            final int _cursorIndexOfGroupName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
            final int _cursorIndexOfGroupNamesFoundForChannel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_names_found_for_channel");
            final List<Channel> _result = new ArrayList<Channel>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Channel _item_1;
                _item_1 = new Channel();
                _item_1.setId(_cursor.getLong(_cursorIndexOfId));
                _item_1.setPlaylistId(_cursor.getLong(_cursorIndexOfPlaylistId));
                _item_1.setIdentity(_cursor.getString(_cursorIndexOfIdentity));
                _item_1.setName(_cursor.getString(_cursorIndexOfName));
                _item_1.setSource(_cursor.getString(_cursorIndexOfSource));
                _item_1.setImage(_cursor.getString(_cursorIndexOfImage));
                _item_1.setUserAgent(_cursor.getString(_cursorIndexOfUserAgent));
                _item_1.setCatchupDays(_cursor.getInt(_cursorIndexOfCatchupDays));
                _item_1.setCatchupType(_cursor.getInt(_cursorIndexOfCatchupType));
                _item_1.setCatchupSource(_cursor.getString(_cursorIndexOfCatchupSource));
                _item_1.setPlaylistName(_cursor.getString(_cursorIndexOfPlaylistName));
                _item_1.setPlaylistSource(_cursor.getString(_cursorIndexOfPlaylistSource));
                _item_1.setGroupName(_cursor.getString(_cursorIndexOfGroupName));
                _item_1.setGroupNamesFoundForChannel(GsonListConverter.fromJson(_cursor.getString(_cursorIndexOfGroupNamesFoundForChannel)));
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Matches a key of playlist_source followed directly by source, across all playlists: "P" and
     * "s1" give "Ps1"; rows with NULL in either column never match.
     */
    @Override
    public List<Channel> findBySourceNames(List<String> sourceNames) {
        final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        // As with the other joined keys, the comparison is on the joined text, so the caller's
        // split between the two parts is not visible to the query.
        _stringBuilder.append(" FROM channels WHERE (playlist_source || source) IN (");
        final int _inputSize = sourceNames.size();
        androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (final String _item : sourceNames) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPlaylistId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
            final int _cursorIndexOfIdentity = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
            final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfImage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfUserAgent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_user_agent");
            final int _cursorIndexOfCatchupDays = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_days");
            final int _cursorIndexOfCatchupType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_type");
            final int _cursorIndexOfCatchupSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_source");
            final int _cursorIndexOfPlaylistName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_name");
            final int _cursorIndexOfPlaylistSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_source");
            final int _cursorIndexOfGroupName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
            final int _cursorIndexOfGroupNamesFoundForChannel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_names_found_for_channel");
            final List<Channel> _result = new ArrayList<Channel>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Channel _item_1;
                _item_1 = new Channel();
                _item_1.setId(_cursor.getLong(_cursorIndexOfId));
                _item_1.setPlaylistId(_cursor.getLong(_cursorIndexOfPlaylistId));
                _item_1.setIdentity(_cursor.getString(_cursorIndexOfIdentity));
                _item_1.setName(_cursor.getString(_cursorIndexOfName));
                _item_1.setSource(_cursor.getString(_cursorIndexOfSource));
                _item_1.setImage(_cursor.getString(_cursorIndexOfImage));
                _item_1.setUserAgent(_cursor.getString(_cursorIndexOfUserAgent));
                _item_1.setCatchupDays(_cursor.getInt(_cursorIndexOfCatchupDays));
                _item_1.setCatchupType(_cursor.getInt(_cursorIndexOfCatchupType));
                _item_1.setCatchupSource(_cursor.getString(_cursorIndexOfCatchupSource));
                _item_1.setPlaylistName(_cursor.getString(_cursorIndexOfPlaylistName));
                _item_1.setPlaylistSource(_cursor.getString(_cursorIndexOfPlaylistSource));
                _item_1.setGroupName(_cursor.getString(_cursorIndexOfGroupName));
                _item_1.setGroupNamesFoundForChannel(GsonListConverter.fromJson(_cursor.getString(_cursorIndexOfGroupNamesFoundForChannel)));
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the distinct lowercased identity values that equal one of the arguments, across all
     * playlists; as in findGroupNamesForChannels, only lowercase arguments can match, since the
     * column side is lowered and arguments are bound unchanged.
     */
    @Override
    public List<String> findIdentitiesByNames(List<String> names) {
        final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
        // identity <> '' leaves out both empty and NULL identities, since comparing NULL gives no
        // true result.
        _stringBuilder.append("SELECT DISTINCT lower(identity) FROM channels WHERE identity <> '' AND lower(identity) IN (");
        final int _inputSize = names.size();
        androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (final String _item : names) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            // Each row yields one string from position 0, the lowered identity; duplicates are
            // already removed by DISTINCT.
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(_cursor.getString(0));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Finds channels of one playlist by name followed directly by group_name: "News" and "Sport"
     * give "NewsSport"; channels whose group_name or name is NULL are never returned.
     */
    @Override
    public List<Channel> findByPlaylistAndNameGroups(long playlistId, List<String> nameGroups) {
        final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        _stringBuilder.append(" FROM channels WHERE playlist_id = ");
        _stringBuilder.append("?");
        // The playlist filter comes first as placeholder 1, so the joined keys take the
        // placeholders that follow it.
        _stringBuilder.append(" AND (name || group_name) IN (");
        final int _inputSize = nameGroups.size();
        androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // One slot for the playlist id plus one per key: three keys give four bound values,
        // starting with the playlist id.
        final int _argCount = 1 + _inputSize;
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, playlistId);
        _argIndex = 2;
        for (final String _item : nameGroups) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPlaylistId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
            final int _cursorIndexOfIdentity = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
            final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfImage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfUserAgent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_user_agent");
            final int _cursorIndexOfCatchupDays = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_days");
            final int _cursorIndexOfCatchupType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_type");
            final int _cursorIndexOfCatchupSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_source");
            final int _cursorIndexOfPlaylistName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_name");
            final int _cursorIndexOfPlaylistSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_source");
            final int _cursorIndexOfGroupName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
            final int _cursorIndexOfGroupNamesFoundForChannel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "group_names_found_for_channel");
            // Like every full-row read here, the result list is new per call, presized to the row
            // count and in SQLite's row order.
            final List<Channel> _result = new ArrayList<Channel>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Channel _item_1;
                _item_1 = new Channel();
                _item_1.setId(_cursor.getLong(_cursorIndexOfId));
                _item_1.setPlaylistId(_cursor.getLong(_cursorIndexOfPlaylistId));
                _item_1.setIdentity(_cursor.getString(_cursorIndexOfIdentity));
                _item_1.setName(_cursor.getString(_cursorIndexOfName));
                _item_1.setSource(_cursor.getString(_cursorIndexOfSource));
                _item_1.setImage(_cursor.getString(_cursorIndexOfImage));
                _item_1.setUserAgent(_cursor.getString(_cursorIndexOfUserAgent));
                _item_1.setCatchupDays(_cursor.getInt(_cursorIndexOfCatchupDays));
                _item_1.setCatchupType(_cursor.getInt(_cursorIndexOfCatchupType));
                _item_1.setCatchupSource(_cursor.getString(_cursorIndexOfCatchupSource));
                _item_1.setPlaylistName(_cursor.getString(_cursorIndexOfPlaylistName));
                _item_1.setPlaylistSource(_cursor.getString(_cursorIndexOfPlaylistSource));
                _item_1.setGroupName(_cursor.getString(_cursorIndexOfGroupName));
                _item_1.setGroupNamesFoundForChannel(GsonListConverter.fromJson(_cursor.getString(_cursorIndexOfGroupNamesFoundForChannel)));
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
