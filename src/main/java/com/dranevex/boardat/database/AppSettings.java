package com.dranevex.boardat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * app settings.
 *
 */
public class AppSettings {
    private SQLiteDatabase database = null;

    public AppSettings() {
        // DatabaseHelper.initialize must have succeeded before this runs, or getInstance returns
        // null here. The handle is taken once, so a later release or re-initialize does not reach
        // this object.
        this.database = DatabaseHelper.getInstance().getDatabase();
    }

    /**
     * get settings string value.
     *
     * @param key          settings key.
     * @param defaultValue default value if not found.
     * @return the value on success. or default value if not found.
     */
    public String getString(String key, String defaultValue) {
        String value = null;
        // A null or blank key skips the query and yields defaultValue.
        if (this.database != null && key != null && !key.trim().isEmpty()) {
            String sql = "select * from app_setting where key = ?;";
            Cursor cursor = database.rawQuery(sql, new String[]{key});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    int index_value = cursor.getColumnIndex("value");
                    if (cursor.moveToNext()) {
                        value = cursor.getString(index_value);
                    }
                }
                cursor.close();
            }
        }
        // A row whose value column is NULL also falls back to defaultValue.
        return value != null ? value : defaultValue;
    }

    /**
     * put settings string value.
     *
     * @param key   settings key.
     * @param value settings value.
     * @return true on success.
     */
    public boolean putString(String key, String value) {
        boolean result = false;
        if (this.database != null && key != null && !key.trim().isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            try {
                database.beginTransaction();
                // key is the table's primary key, so replace overwrites an existing setting
                // instead of adding a second row; -1 means the write failed.
                long nInsert = database.replace("app_setting", null, values);
                if (nInsert != -1) {
                    database.setTransactionSuccessful();
                    result = true;
                }
            } catch (Exception error) {
                result = false;
            } finally {
                database.endTransaction();
            }
        }
        return result;
    }

    /**
     * get settings boolean value.
     *
     * @param key          settings key.
     * @param defaultValue default value if not found.
     * @return the value on success. or default value if not found.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        boolean value = defaultValue;
        String strValue = this.getString(key, null);
        if (strValue != null) {
            try {
                // Only "true", in any letter case, reads as true; any other stored text gives
                // false, not defaultValue.
                value = Boolean.parseBoolean(strValue);
            } catch (Exception error) {
            }
        }
        return value;
    }

    /**
     * put settings boolean value.
     *
     * @param key   settings key.
     * @param value settings value.
     * @return true on success.
     */
    public boolean putBoolean(String key, boolean value) {
        // Stored as "true" or "false", the form getBoolean reads back.
        return this.putString(key, "" + value);
    }
}
