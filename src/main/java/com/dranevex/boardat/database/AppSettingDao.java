/*
 * Reads and writes key/value pairs in the app_setting table through the shared handle that DBUtil
 * opens. The handle is fetched once at construction, so DBUtil.instanceInit must already have
 * succeeded.
 */
package com.dranevex.boardat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AppSettingDao {

	private SQLiteDatabase db = null;

	public AppSettingDao() {
		this.db = DBUtil.getInstance().getDb();
	}

	public String getSetting(String key, String defaultValue) {
		String result = null;
		if (db != null && key != null && !key.trim().isEmpty()) {
			String sql = "select * from app_setting where key = ?;";
			Cursor cursor = db.rawQuery(sql, new String[] { key });
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					int index_value = cursor.getColumnIndex("value");
					while (cursor.moveToNext()) {
						result = cursor.getString(index_value);
						break;
					}
				}
				cursor.close();
			}
		}
		// A blank key, no database, no matching row or a stored null all fall back to
		// defaultValue.
		return (result != null) ? result : defaultValue;
	}

	public boolean saveSetting(String key, String value) {
		boolean result = false;
		if (db != null && key != null && !key.trim().isEmpty()) {
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", value);
			// replace removes any row with the same key before inserting, so saving an existing
			// key overwrites it; -1 signals failure.
			if (db.replace("app_setting", null, values) != -1) {
				result = true;
			}
		}
		return result;
	}
}
