/*
 * Opens a private SQLite file for the app and keeps it in one static instance that other classes
 * reach through getInstance and getDatabase. initialize must succeed before getInstance returns
 * anything but null, and release closes the database and clears the instance so initialize can run
 * again. The constructor creates every table and index inside one transaction, then adds the
 * columns that an existing file may lack, checking each one with hasColumn first.
 */
package com.dranevex.boardat.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * database helper.
 *
 */
public class DatabaseHelper {
    /**
     * Null until initialize succeeds, and null again after release.
     */
    private static DatabaseHelper instance = null;
    /**
     * Passed to openOrCreateDatabase, which resolves it inside the app's own database directory.
     */
    private static String databaseName = "boardat.db.sqlite3";
    private Context context = null;
    private SQLiteDatabase database = null;

    /**
     * initialize database.
     *
     * @param context application context.
     */
    static public boolean initialize(Context context) {
        // Returns false both when construction throws and when an instance already exists, so a
        // second call keeps the open database rather than opening another.
        boolean result = false;
        if (instance == null) {
            try {
                instance = new DatabaseHelper(context);
                result = true;
            } catch (Exception error) {
                // The constructor threw before the assignment happened, so instance stays null and
                // a later initialize call can retry.
                instance = null;
            }
        }
        return result;
    }

    /**
     * get DatabaseHelper instance.
     */
    static public DatabaseHelper getInstance() {
        // Returns null before a successful initialize and after release.
        return instance;
    }

    /**
     * release database.
     */
    static public void release() {
        if (instance != null) {
            // Any SQLiteDatabase reference that callers already took from getDatabase refers to
            // this same object and is closed with it.
            instance.database.close();
            instance = null;
        }
    }

    private DatabaseHelper(Context context) throws Exception {
        this.context = context;
        // MODE_PRIVATE limits the file to this app. The call opens an existing file or creates an
        // empty one.
        database = this.context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
        if (database == null) {
            throw new Exception("create database failed.");
        }
        try {
            // All create statements share one transaction, so a failure in any of them rolls back
            // the whole step. "if not exists" lets the block run on every start against a file
            // that already has the schema.
            database.beginTransaction();
            // create app setting table.
            database.execSQL("create table if not exists app_setting (key TEXT PRIMARY KEY, value TEXT);");
            // create user table.
            database.execSQL("create table if not exists user (id TEXT PRIMARY KEY, create_by TEXT, update_by TEXT, create_time INTEGER, update_time INTERER, username TEXT, password TEXT, salt TEXT, realname TEXT, email TEXT, mobile TEXT, status INTEGER, login_time INTEGER);");
            // create snapshot table.
            database.execSQL("create table if not exists snapshot (id TEXT PRIMARY KEY, create_by TEXT, update_by TEXT, create_time INTEGER, update_time INTERER, name TEXT, name_pinyin TEXT, remark TEXT, path TEXT, thumb_path TEXT, boardid TEXT, userid TEXT);");
            database.execSQL("create index if not exists idx_snapshot_create_time on snapshot(create_time);");
            database.execSQL("create index if not exists idx_snapshot_userid on snapshot(userid);");
            // create snapshot label table.
            database.execSQL("create table if not exists snapshot_label (id TEXT PRIMARY KEY, create_by TEXT, update_by TEXT, create_time INTEGER, update_time INTERER, name TEXT, name_pinyin TEXT, description TEXT, userid TEXT,snapshot_count INTEGER, thumb_path TEXT);");
            database.execSQL("create index if not exists idx_label_create_time on snapshot_label(create_time);");
            database.execSQL("create index if not exists idx_label_userid on snapshot_label(userid);");
            database.execSQL("create index if not exists idx_label_name on snapshot_label(name);");
            // create snapshot group table.
            database.execSQL("create table if not exists snapshot_group (id TEXT PRIMARY KEY, create_by TEXT, update_by TEXT, create_time INTEGER, update_time INTERER, name TEXT, name_pinyin TEXT, description TEXT, userid TEXT, snapshot_count INTEGER, thumb_path TEXT);");
            database.execSQL("create index if not exists idx_group_create_time on snapshot_group(create_time);");
            database.execSQL("create index if not exists idx_group_userid on snapshot_group(userid);");
            database.execSQL("create index if not exists idx_group_name on snapshot_group(name);");
            // create snapshot label rel table.
            database.execSQL("create table if not exists snapshot_label_rel (id TEXT PRIMARY KEY, create_by TEXT, update_by TEXT, create_time INTEGER, update_time INTERER, snapshotid TEXT, labelid TEXT);");
            database.execSQL("create index if not exists idx_snapshot_label_rel_snapshotid on snapshot_label_rel(snapshotid);");
            database.execSQL("create index if not exists idx_snapshot_label_rel_labelid on snapshot_label_rel(labelid);");
            // create snapshot group rel table.
            database.execSQL("create table if not exists snapshot_group_rel (id TEXT PRIMARY KEY, create_by TEXT, update_by TEXT, create_time INTEGER, update_time INTERER, snapshotid TEXT, groupid TEXT);");
            database.execSQL("create index if not exists idx_snapshot_group_rel_snapshotid on snapshot_group_rel(snapshotid);");
            database.execSQL("create index if not exists idx_snapshot_group_rel_groupid on snapshot_group_rel(groupid);");
            // create paypal sync table.
            database.execSQL("create table if not exists paypal_sync (id INTEGER PRIMARY KEY AUTOINCREMENT, create_time INTEGER, data TEXT);");
            database.setTransactionSuccessful();
        } catch (Exception error) {
            error.printStackTrace();
            // finally runs endTransaction before the exception leaves, rolling back because
            // setTransactionSuccessful was never reached. initialize then catches the exception,
            // keeps instance null and returns false.
            throw error;
        } finally {
            database.endTransaction();
        }

        // update snapshot table
        if (!this.hasColumn(database, "snapshot", "flag")) {
            // Runs outside the transaction. The hasColumn guard is needed because ADD fails when
            // the column already exists, which would be every start after the first.
            database.execSQL("alter table snapshot add flag TEXT");
        }

        // update snapshot group table
        if (!this.hasColumn(database, "snapshot_group", "meetingid")) {
            // The meetingid index is only created in the same step that adds its column.
            database.execSQL("alter table snapshot_group add meetingid TEXT");
            database.execSQL("create index if not exists idx_group_meetingid on snapshot_group(meetingid);");
        }
    }

    private boolean hasColumn(SQLiteDatabase database, String table, String col) {
        boolean result = false;

        Cursor cursor = null;
        try {
            // read only the column names (no rows)
            cursor = database.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            if ((null != cursor) && (cursor.getColumnIndex(col) != -1)) {
                result = true;
            }
        } catch (Exception ex) {
            // If the query fails, for example on a missing table, result stays false and the
            // caller goes on to attempt the ALTER.
            ex.printStackTrace();
        } finally {
            if ((null != cursor) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * get database instance.
     *
     * @return database.
     */
    public SQLiteDatabase getDatabase() {
        // This is the same object that release closes.
        return this.database;
    }
}
