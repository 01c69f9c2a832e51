/*
 * Keeps at most one current-user row in the local user table: saving clears the table and writes
 * the new user in one transaction, reading takes the first row, and deleting clears the table.
 * When DBUtil supplied no database, each method does nothing and returns false or null.
 */
package com.dranevex.boardat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dranevex.message.boardat.user.UserInfo;

public class UserDao {
    private SQLiteDatabase db = null;

    public UserDao() {
        db = DBUtil.getInstance().getDb();
    }

    /**
     * Clears the table and inserts the user, stamping login_time with the current time. The
     * transaction commits only if replace succeeds, so a failed insert or any exception rolls back
     * and keeps the previous user. In that case, or for null input, it returns false.
     */
    public boolean saveOrUpdateCurrentUser(UserInfo userinfo) {
        boolean result = false;
        if (db != null && userinfo != null) {

            try {
                db.beginTransaction();
                db.delete("user", null, null);

                ContentValues cv = new ContentValues();
                cv.put("id", userinfo.userid);
                cv.put("username", userinfo.username);
                cv.put("realname", userinfo.realname);
                cv.put("email", userinfo.email);
                cv.put("mobile", userinfo.mobile);
                cv.put("status", userinfo.status);
                cv.put("login_time", System.currentTimeMillis());

                long ret = db.replace("user", null, cv);

                if (ret != -1) {
                    db.setTransactionSuccessful();
                    result = true;
                }
            } catch (Exception e) {
                result = false;
            } finally {
                db.endTransaction();
            }
        }

        return result;
    }

    /**
     * Returns the first user row mapped to a UserInfo, or null if the table is empty; login_time
     * is stored but not read back.
     */
    public UserInfo getCurrentUser() {
        UserInfo user = null;

        if (db != null) {
            Cursor cursor = db.rawQuery("select * from user limit 0, 1", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    int id_index = cursor.getColumnIndex("id");
                    int username_index = cursor.getColumnIndex("username");
                    int realname_index = cursor.getColumnIndex("realname");
                    int email_index = cursor.getColumnIndex("email");
                    int mobile_index = cursor.getColumnIndex("mobile");
                    int status_index = cursor.getColumnIndex("status");

                    if (cursor.moveToNext()) {
                        user = new UserInfo();
                        user.userid = cursor.getString(id_index);
                        user.username = cursor.getString(username_index);
                        user.realname = cursor.getString(realname_index);
                        user.email = cursor.getString(email_index);
                        user.mobile = cursor.getString(mobile_index);
                        user.status = cursor.getInt(status_index);
                    }
                }
                cursor.close();
            }
        }

        return user;
    }

    /**
     * Clears the user table; returns true whenever the database is present, whether or not a row
     * existed.
     */
    public boolean deleteCurrentUser() {
        boolean result = false;
        if (db == null) {
            return result;
        }

        db.delete("user", null, null);
        result = true;

        return result;
    }
}
