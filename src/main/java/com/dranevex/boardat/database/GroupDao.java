/*
 * Reads and writes snapshot groups and their links to snapshots, stored in snapshot_group and the
 * snapshot_group_rel join table on the shared DBUtil handle. query and count build the same
 * filtered SQL from a SnapshotGroupQuery; query also adds ordering and paging, and fills each
 * group's thumb_path from its newest linked snapshot. bind and unbind change links inside a
 * transaction and then recompute the group's stored snapshot_count from the join table. delete
 * removes a group owned by the given user together with its links.
 */
package com.dranevex.boardat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dranevex.message.boardat.group.SnapshotGroup;
import com.dranevex.message.boardat.group.SnapshotGroupQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GroupDao {

	private SQLiteDatabase db = null;

	/**
	 * Requires DBUtil.instanceInit to have succeeded; otherwise getInstance returns null and this
	 * constructor throws.
	 */
	public GroupDao() {
		db = DBUtil.getInstance().getDb();
	}

	/**
	 * Returns an empty list, never null, when there is no database or no query object.
	 */
	public ArrayList<SnapshotGroup> query(SnapshotGroupQuery groupQuery) {
		ArrayList<SnapshotGroup> groups = new ArrayList<SnapshotGroup>();
		if (db != null && groupQuery != null) {
			ArrayList<String> args_list = new ArrayList<String>();
			StringBuffer query_sql = new StringBuffer();
			query_sql.append(" select * from snapshot_group ");
			// The inner join limits results to groups linked to the given snapshot; its
			// placeholder comes before any in the where clause, so its argument is added first.
			if (groupQuery.snapshotid != null && !groupQuery.snapshotid.isEmpty()) {
				query_sql.append(
						" inner join (select groupid from snapshot_group_rel where snapshotid = ?) spt on id = spt.groupid ");
				args_list.add(groupQuery.snapshotid);
			}
			// The always-true condition lets each optional filter below begin with "and",
			// whichever of them are present.
			query_sql.append(" where 1 = 1 ");
			if (groupQuery.id != null && !groupQuery.id.isEmpty()) {
				query_sql.append(" and id = ? ");
				args_list.add(groupQuery.id);
			}
			if (groupQuery.name != null && !groupQuery.name.isEmpty()) {
				query_sql.append(" and name like ? ");
				// Wrapping the text in % gives a substring match; any % or _ typed by the user
				// also acts as a wildcard.
				args_list.add("%" + groupQuery.name + "%");
			}
			if (groupQuery.description != null && !groupQuery.description.isEmpty()) {
				query_sql.append(" and description like ? ");
				args_list.add("%" + groupQuery.description + "%");
			}
			if (groupQuery.userid != null && !groupQuery.userid.isEmpty()) {
				query_sql.append(" and userid = ? ");
				args_list.add(groupQuery.userid);
			}
			// A zero or negative time leaves that end of the range open.
			if (groupQuery.start_time > 0) {
				query_sql.append(" and create_time >= ? ");
				args_list.add(String.valueOf(groupQuery.start_time));
			}
			if (groupQuery.end_time > 0) {
				query_sql.append(" and create_time <= ? ");
				args_list.add(String.valueOf(groupQuery.end_time));
			}
			// only a plain column name is accepted for ordering
			if (groupQuery.orderby != null && groupQuery.orderby.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
				// Only orderon 0 or 1 adds ordering; any other value returns rows in the
				// database's own order.
				if (groupQuery.orderon == 0) {
					query_sql.append(" order by " + groupQuery.orderby + " ASC ");
				} else if (groupQuery.orderon == 1) {
					query_sql.append(" order by " + groupQuery.orderby + " DESC ");
				}
			}
			// Paging applies only when both values are positive; for example, page_index 3 and
			// page_size 20 give "limit 40,20", which skips 40 rows and returns rows 41 to 60.
			if (groupQuery.page_size > 0 && groupQuery.page_index > 0) {
				query_sql.append(" limit " + (groupQuery.page_index - 1) * groupQuery.page_size
						+ "," + groupQuery.page_size);
			}

			// Arguments are bound in list order, which matches the order in which the placeholders
			// were appended.
			Cursor cursor = db.rawQuery(query_sql.toString(), args_list.toArray(new String[] {}));
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// Column positions are looked up once, before the loop, rather than once for
					// every row.
					int index_id = cursor.getColumnIndex("id");
					int index_create_by = cursor.getColumnIndex("create_by");
					int index_update_by = cursor.getColumnIndex("update_by");
					int index_create_time = cursor.getColumnIndex("create_time");
					int index_update_time = cursor.getColumnIndex("update_time");
					int index_name = cursor.getColumnIndex("name");
					int index_namePinyin = cursor.getColumnIndex("name_pinyin");
					int index_description = cursor.getColumnIndex("description");
					int index_userid = cursor.getColumnIndex("userid");
					int index_snapshot_count = cursor.getColumnIndex("snapshot_count");
					while (cursor.moveToNext()) {
						SnapshotGroup group = new SnapshotGroup();
						group.id = cursor.getString(index_id);
						group.create_by = cursor.getString(index_create_by);
						group.update_by = cursor.getString(index_update_by);
						group.create_time = cursor.getLong(index_create_time);
						group.update_time = cursor.getLong(index_update_time);
						group.name = cursor.getString(index_name);
						group.name_pinyin = cursor.getString(index_namePinyin);
						group.description = cursor.getString(index_description);
						group.userid = cursor.getString(index_userid);
						group.snapshot_count = cursor.getInt(index_snapshot_count);
						groups.add(group);
					}
				}
				cursor.close();

				// One extra query per group; a group with no linked snapshot keeps whatever
				// thumb_path the new object starts with.
				for (SnapshotGroup group : groups) {
					// Sorting linked snapshots by create_time descending and taking one row picks
					// the newest snapshot's thumbnail.
					cursor = db.rawQuery("select thumb_path from snapshot inner join (select snapshotid from snapshot_group_rel"
							+ " where groupid = ?) spt on id = spt.snapshotid order by create_time desc limit 0,1;", new String[] { group.id });
					if (cursor != null) {
						while (cursor.moveToNext()) {
							group.thumb_path = cursor.getString(0);
							break;
						}
						cursor.close();
					}
				}
			}
		}
		return groups;
	}

	/**
	 * Applies the same filters as query but no ordering or paging, so the result is the total that
	 * the pages of query are drawn from.
	 */
	public int count(SnapshotGroupQuery groupQuery) {
		int count = 0;
		if (db != null && groupQuery != null) {
			ArrayList<String> args_list = new ArrayList<String>();
			StringBuffer query_sql = new StringBuffer();
			query_sql.append(" select count(*) from snapshot_group ");
			if (groupQuery.snapshotid != null && !groupQuery.snapshotid.isEmpty()) {
				query_sql.append(
						" inner join (select groupid from snapshot_group_rel where snapshotid = ?) spt on id = spt.groupid ");
				args_list.add(groupQuery.snapshotid);
			}
			query_sql.append(" where 1 = 1 ");
			if (groupQuery.id != null && !groupQuery.id.isEmpty()) {
				query_sql.append(" and id = ? ");
				args_list.add(groupQuery.id);
			}
			if (groupQuery.name != null && !groupQuery.name.isEmpty()) {
				query_sql.append(" and name like ? ");
				args_list.add("%" + groupQuery.name + "%");
			}
			if (groupQuery.description != null && !groupQuery.description.isEmpty()) {
				query_sql.append(" and description like ? ");
				args_list.add("%" + groupQuery.description + "%");
			}
			if (groupQuery.userid != null && !groupQuery.userid.isEmpty()) {
				query_sql.append(" and userid = ? ");
				args_list.add(groupQuery.userid);
			}
			if (groupQuery.start_time > 0) {
				query_sql.append(" and create_time >= ? ");
				args_list.add(String.valueOf(groupQuery.start_time));
			}
			if (groupQuery.end_time > 0) {
				query_sql.append(" and create_time <= ? ");
				args_list.add(String.valueOf(groupQuery.end_time));
			}

			Cursor cursor = db.rawQuery(query_sql.toString(), args_list.toArray(new String[] {}));
			if (cursor != null) {
				// count(*) yields exactly one row, so the loop assigns once.
				while (cursor.moveToNext()) {
					count = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * replace writes every column from the object, so fields left unset on an existing group
	 * overwrite the stored values; thumb_path is not stored.
	 */
	public boolean saveOrUpdate(SnapshotGroup group) {
		boolean result = false;
		if (db != null && group != null) {
			ContentValues values = new ContentValues();
			values.put("id", group.id);
			values.put("create_by", group.create_by);
			values.put("update_by", group.update_by);
			values.put("create_time", group.create_time);
			values.put("update_time", group.update_time);
			values.put("name", group.name);
			values.put("name_pinyin", group.name_pinyin);
			values.put("description", group.description);
			values.put("userid", group.userid);
			values.put("snapshot_count", group.snapshot_count);
			if (db.replace("snapshot_group", null, values) != -1) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Matches name exactly, unlike the substring match in query, and is limited to the given
	 * user's groups; only the first matching row is used.
	 */
	public SnapshotGroup findByExactName(String name, String userid) {
		SnapshotGroup group = null;
		// A null or blank name or userid returns null without querying.
		if (name != null && !name.trim().isEmpty() && userid != null && !userid.trim().isEmpty()) {
			String sql = "select * from snapshot_group where name = ? and userid = ?;";
			Cursor cursor = db.rawQuery(sql, new String[] { name, userid });
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					int index_id = cursor.getColumnIndex("id");
					int index_create_by = cursor.getColumnIndex("create_by");
					int index_update_by = cursor.getColumnIndex("update_by");
					int index_create_time = cursor.getColumnIndex("create_time");
					int index_update_time = cursor.getColumnIndex("update_time");
					int index_name = cursor.getColumnIndex("name");
					int index_namePinyin = cursor.getColumnIndex("name_pinyin");
					int index_description = cursor.getColumnIndex("description");
					int index_userid = cursor.getColumnIndex("userid");
					int index_snapshot_count = cursor.getColumnIndex("snapshot_count");
					while (cursor.moveToNext()) {
						group = new SnapshotGroup();
						group.id = cursor.getString(index_id);
						group.create_by = cursor.getString(index_create_by);
						group.update_by = cursor.getString(index_update_by);
						group.create_time = cursor.getLong(index_create_time);
						group.update_time = cursor.getLong(index_update_time);
						group.name = cursor.getString(index_name);
						group.name_pinyin = cursor.getString(index_namePinyin);
						group.description = cursor.getString(index_description);
						group.userid = cursor.getString(index_userid);
						group.snapshot_count = cursor.getInt(index_snapshot_count);
						break;
					}
				}
				cursor.close();
				// The thumbnail lookup runs only when a group was found.
				if (group != null) {
					cursor = db.rawQuery("select thumb_path from snapshot inner join (select snapshotid from snapshot_group_rel"
							+ " where groupid = ?) spt on id = spt.snapshotid order by create_time desc limit 0,1;", new String[] { group.id });
					if (cursor != null) {
						while (cursor.moveToNext()) {
							group.thumb_path = cursor.getString(0);
							break;
						}
						cursor.close();
					}
				}
			}
		}
		return group;
	}

	/**
	 * Because userid is part of the condition, asking for another user's group returns null.
	 */
	public SnapshotGroup findById(String id_group, String userid) {
		SnapshotGroup group = null;
		if (id_group != null && !id_group.trim().isEmpty() && userid != null && !userid.trim().isEmpty()) {
			String sql = "select * from snapshot_group where id = ? and userid = ?;";
			Cursor cursor = db.rawQuery(sql, new String[] { id_group, userid });
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					int index_id = cursor.getColumnIndex("id");
					int index_create_by = cursor.getColumnIndex("create_by");
					int index_update_by = cursor.getColumnIndex("update_by");
					int index_create_time = cursor.getColumnIndex("create_time");
					int index_update_time = cursor.getColumnIndex("update_time");
					int index_name = cursor.getColumnIndex("name");
					int index_namePinyin = cursor.getColumnIndex("name_pinyin");
					int index_description = cursor.getColumnIndex("description");
					int index_userid = cursor.getColumnIndex("userid");
					int index_snapshot_count = cursor.getColumnIndex("snapshot_count");
					while (cursor.moveToNext()) {
						group = new SnapshotGroup();
						group.id = cursor.getString(index_id);
						group.create_by = cursor.getString(index_create_by);
						group.update_by = cursor.getString(index_update_by);
						group.create_time = cursor.getLong(index_create_time);
						group.update_time = cursor.getLong(index_update_time);
						group.name = cursor.getString(index_name);
						group.name_pinyin = cursor.getString(index_namePinyin);
						group.description = cursor.getString(index_description);
						group.userid = cursor.getString(index_userid);
						group.snapshot_count = cursor.getInt(index_snapshot_count);
						break;
					}
				}
				cursor.close();
				if (group != null) {
					cursor = db.rawQuery("select thumb_path from snapshot inner join (select snapshotid from snapshot_group_rel"
							+ " where groupid = ?) spt on id = spt.snapshotid order by create_time desc limit 0,1;", new String[] { group.id });
					if (cursor != null) {
						while (cursor.moveToNext()) {
							group.thumb_path = cursor.getString(0);
							break;
						}
						cursor.close();
					}
				}
			}
		}
		return group;
	}

	public boolean delete(String id_group, String userid) {
		// Starts true, so deleting a group that does not exist still reports success; only an
		// SQLException gives false.
		boolean result = true;
		try {
			db.beginTransaction();
			int ret = db.delete("snapshot_group", "id = ? and userid = ?", new String[] { id_group, userid });
			// Links are removed only when the group row was deleted, so a userid that does not
			// match leaves both the group and its links in place.
			if (ret > 0) {
				db.delete("snapshot_group_rel", "groupid = ?", new String[] { id_group });
			}
			db.setTransactionSuccessful();
		} catch (SQLException ex) {
			result = false;
			ex.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Returns false without touching the database for a blank groupid or an empty list; otherwise
	 * the new links and the count update commit together or not at all.
	 */
	public boolean bind(String groupid, List<String> snapshotids, String userid) {
		boolean result = false;
		if (groupid != null && !groupid.trim().isEmpty() && snapshotids != null && snapshotids.size() != 0) {
			try {
				// Set before the transaction begins, so the catch block turns any exception into
				// false.
				result = true;
				db.beginTransaction();
				for (String snapshotid : snapshotids) {
					// check exists
					Cursor cursor = db.rawQuery("select * from snapshot_group_rel where snapshotid = ? and groupId = ?;",
							new String[] { snapshotid, groupid });
					// An existing link for this snapshot and group is skipped, which keeps binding
					// the same snapshot twice from adding a second row.
					if (cursor.getCount() > 0) {
						cursor.close();
						continue;
					}
					cursor.close();

					long current_time = System.currentTimeMillis();
					ContentValues values = new ContentValues();
					// A random UUID with its dashes removed gives a 32-character hexadecimal id.
					values.put("id", UUID.randomUUID().toString().replaceAll("-", ""));
					values.put("create_by", userid);
					values.put("update_by", userid);
					values.put("create_time", current_time);
					values.put("update_time", current_time);
					values.put("snapshotid", snapshotid);
					values.put("groupid", groupid);
					// Throwing here reaches the catch block before setTransactionSuccessful, so
					// every link inserted in this call is rolled back.
					if (db.replace("snapshot_group_rel", null, values) == -1) {
						throw new Exception("sqlite replace error");
					}
				}
				// update snapshotcount on snapshot_group
				db.execSQL("update snapshot_group set snapshot_count = (select count(*) from snapshot_group_rel where groupid = ?) where id = ?",
						new String[] { groupid,groupid });
				// Reached only if every insert and the count update succeeded.
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				result = false;
			} finally {
				db.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Removing a pair that is not linked deletes nothing and is not an error; the count is
	 * recomputed from the remaining links either way.
	 */
	public boolean unbind(String groupid, List<String> snapshotids, String userid) {
		boolean result = false;
		if (groupid != null && !groupid.trim().isEmpty() && snapshotids != null && snapshotids.size() != 0) {
			try {
				result = true;
				db.beginTransaction();
				for (String snapshotid : snapshotids) {
					// delete
					db.execSQL("delete from snapshot_group_rel where groupid = ? and snapshotid = ?;",
							new String[] { groupid, snapshotid });
				}
				// update snapshotcount on snapshot_group
				db.execSQL("update snapshot_group set snapshot_count = (select count(*) from snapshot_group_rel where groupid = ?) where id = ?",
						new String[] { groupid,groupid });
				// Commits all the deletions and the new count together.
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				result = false;
			} finally {
				db.endTransaction();
			}
		}
		return result;
	}
}
