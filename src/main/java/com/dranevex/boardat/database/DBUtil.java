/*
 * Holds one process-wide SQLite handle, opened and given its full schema by instanceInit, which
 * every DAO later fetches through getInstance().getDb(). Until instanceInit succeeds, getInstance
 * returns null, and DAO constructors that call getDb on it will throw. Every table and index is
 * created with "if not exists", so running setup against an existing file keeps its data, but
 * changed column lists are not applied to tables that already exist.
 */
package com.dranevex.boardat.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DBUtil {

	/**
	 * Assigned only by instanceInit and reset to null when construction throws, so a later
	 * instanceInit call can try again.
	 */
	private static DBUtil instance = null;

	private static String DB_NAME = "boardat.db";

	private Context context = null;
	private SQLiteDatabase db = null;

	/**
	 * Returns true only on the call that actually creates the instance; once one exists, further
	 * calls return false and leave it untouched, so false alone does not mean the database is
	 * unusable.
	 */
	public static boolean instanceInit(Context context) {
		boolean result = false;
		if (instance == null) {
			try {
				instance = new DBUtil(context);
				result = true;
			} catch (Exception ex) {
				instance = null;
			}
		}
		return result;
	}

	public static DBUtil getInstance() {
		return instance;
	}

	// 初始化Android底层SQLite数据库
	private DBUtil(Context context) throws Exception {
		this.context = context;
		// MODE_PRIVATE keeps the file in the app's private storage; the file is created on first
		// run and reopened afterwards.
		this.db = this.context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		if (this.db == null) {
			throw new Exception("create database failed.");
		}

		try {
			// All schema statements share one transaction, so a failure part way rolls back every
			// table and index created in this pass.
			db.beginTransaction();
			// 建立应用配置表
			db.execSQL("create table if not exists app_setting (key TEXT PRIMARY KEY, value INTEGER);");
			// 建立用户表
			db.execSQL("create table if not exists user (" + "id TEXT PRIMARY KEY, create_by TEXT, update_by TEXT, "
					+ "create_time INTEGER, update_time INTERER, " + "username TEXT, password TEXT, realname TEXT, "
					+ "email TEXT, mobile TEXT, status INTEGER, login_time INTEGER);");
			// 建立第三方账号表
			db.execSQL("create table if not exists external_account ("
					+ "id TEXT PRIMARY KEY, create_by TEXT, update_by TEXT, "
					+ "create_time INTEGER, update_time INTERER, " + "account_type INTEGER, account TEXT, "
					+ "addition TEXT, status INTEGER, userid TEXT);");
			// 建立电子白板记录表
			db.execSQL("create table if not exists board (" + "id TEXT PRIMARY KEY, create_by TEXT, update_by TEXT, "
					+ "create_time INTEGER, update_time INTERER, " + "name TEXT, description TEXT, "
					+ "ts_sn TEXT, mac_address TEXT, bt_address TEXT, status INTEGER, userid TEXT);");
			// SQLite treats NULLs as distinct in a unique index, so several boards may leave these
			// addresses empty, but two boards cannot share the same non-null value.
			db.execSQL("create unique index if not exists idx_board_tssn on board(ts_sn);");
			db.execSQL("create unique index if not exists idx_board_macaddress on board(mac_address);");
			db.execSQL("create unique index if not exists idx_board_btaddress on board(bt_address);");
			db.execSQL("create index if not exists idx_board_userid on board(userid);");
			// 建立待处理消息记录表
			db.execSQL("create table if not exists message_pending ("
					+ "id TEXT PRIMARY KEY, message TEXT, timestamp INTEGER, uploaded INTEGER);");
			// 建立白板板书快照记录表
			db.execSQL("create table if not exists snapshot (" + "id TEXT PRIMARY KEY, create_by TEXT, update_by TEXT, "
					+ "create_time INTEGER, update_time INTERER, " + "name TEXT, remark TEXT, path TEXT, thumb_path TEXT,"
					+ " boardid TEXT, userid TEXT);");
			db.execSQL("create index if not exists idx_snapshot_create_time on snapshot(create_time);");
			db.execSQL("create index if not exists idx_snapshot_userid on snapshot(userid);");
			// 建立白板快照标签表
			db.execSQL("create table if not exists snapshot_label ("
					+ "id TEXT PRIMARY KEY, create_by TEXT, update_by TEXT, "
					+ "create_time INTEGER, update_time INTERER, " + "name TEXT, name_pinyin TEXT, description TEXT, userid TEXT,snapshot_count INTEGER);");
			db.execSQL("create index if not exists idx_label_create_time on snapshot_label(create_time);");
			db.execSQL("create index if not exists idx_label_userid on snapshot_label(userid);");
			db.execSQL("create index if not exists idx_label_name on snapshot_label(name);");
			// 建立白板快照分组表
			db.execSQL(
					"create table if not exists snapshot_group (" + "id TEXT PRIMARY KEY, create_by TEXT, update_by TEXT, "
							+ "create_time INTEGER, update_time INTERER, " + "name TEXT, name_pinyin TEXT, description TEXT, userid TEXT, snapshot_count INTEGER);");
			db.execSQL("create index if not exists idx_group_create_time on snapshot_group(create_time);");
			db.execSQL("create index if not exists idx_group_userid on snapshot_group(userid);");
			db.execSQL("create index if not exists idx_group_name on snapshot_group(name);");
			// 建立白板快照标签关联表
			db.execSQL("create table if not exists snapshot_label_rel (" + "id TEXT PRIMARY KEY, create_by TEXT, update_by TEXT, "
					+ "create_time INTEGER, update_time INTERER, " + "snapshotid TEXT, labelid TEXT);");
			db.execSQL("create index if not exists idx_snapshot_label_rel_snapshotid on snapshot_label_rel(snapshotid);");
			db.execSQL("create index if not exists idx_snapshot_label_rel_labelid on snapshot_label_rel(labelid);");
			// 建立白板快照分组关联表
			db.execSQL("create table if not exists snapshot_group_rel (" + "id TEXT PRIMARY KEY, create_by TEXT, update_by TEXT, "
					+ "create_time INTEGER, update_time INTERER, " + "snapshotid TEXT, groupid TEXT);");
			db.execSQL("create index if not exists idx_snapshot_group_rel_snapshotid on snapshot_group_rel(snapshotid);");
			db.execSQL("create index if not exists idx_snapshot_group_rel_groupid on snapshot_group_rel(groupid);");
			
			// Without this mark, endTransaction in the finally block rolls back all the statements
			// above.
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			// Rethrowing makes the constructor fail, so instanceInit leaves the instance null.
			throw ex;
		} finally {
			// Runs on success and on failure, so the connection is never left inside an open
			// transaction.
			db.endTransaction();
		}
	}

	public SQLiteDatabase getDb() {
		return db;
	}
}
