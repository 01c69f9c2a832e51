/*
 * Reads and writes snapshot groups in SQLite: rows of snapshot_group, their links to snapshots in
 * snapshot_group_rel, and each group's derived snapshot_count and thumb_path. All methods share
 * one database handle taken at construction; every method falls back to an empty list, zero, false
 * or null when that handle is null. Lookups build SQL with bound parameters and copy cursor
 * columns into SnapshotGroup objects. Methods that change links recompute the affected groups'
 * count and thumbnail inside the same transaction, so the derived columns never commit out of step
 * with the link table.
 */
package com.dranevex.boardat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dranevex.message.boardat.group.SnapshotGroup;
import com.dranevex.message.boardat.group.SnapshotGroupQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SnapshotGroupDao {
	
	/**
	 * Shared by every method; when it is null each method skips its work and returns its default
	 * result.
	 */
	private SQLiteDatabase db = null;
	
	public SnapshotGroupDao() {
		// Fetched once here, so an instance keeps the handle the helper held when the instance was
		// constructed.
		db = DatabaseHelper.getInstance().getDatabase();
	}
	
	/**
	 * Each non-empty filter on the query adds one clause, plus its value in parms. Returns an
	 * empty list, never null, when the handle or query is null or nothing matches.
	 */
	public ArrayList<SnapshotGroup> querySnapshotGroups(SnapshotGroupQuery query) {
		
		ArrayList<SnapshotGroup> snapshotGroups = new ArrayList<SnapshotGroup>();
		
		if (db != null && query != null) {
			
			// Values must be added in the same order as their ? placeholders appear in sql. The
			// join's snapshotid therefore comes first, because the join is appended before the
			// where clause.
			ArrayList<String> parms = new ArrayList<String>();
			
			StringBuffer sql = new StringBuffer();
			sql.append(" select * from snapshot_group ");
			
			if (query.snapshotid != null && !query.snapshotid.isEmpty()) {
				// Keeps only groups linked to this snapshot through snapshot_group_rel; the
				// subquery is aliased spt so the join can compare id with spt.groupid.
				sql.append(" inner join (select groupid from snapshot_group_rel where snapshotid = ?) spt on id = spt.groupid ");
				parms.add(query.snapshotid);
			}
			
			// An always-true condition, so every later filter can start with "and" whichever
			// filters are present.
			sql.append(" where 1 = 1 ");
			
			if (query.id != null && !query.id.isEmpty()) {
				sql.append(" and id = ? ");
				parms.add(query.id);
			}
			
			if (query.name != null && !query.name.isEmpty()) {
				sql.append(" and name like ? ");
				// The value is wrapped in % for a substring match, so "team" also matches "my team
				// notes". Any % or _ inside the name also act as LIKE wildcards.
				parms.add("%" + query.name + "%");
			}
			
			if (query.description != null && !query.description.isEmpty()) {
				sql.append(" and description like ? ");
				parms.add("%" + query.description + "%");
			}
			
			if (query.userid != null && !query.userid.isEmpty()) {
				sql.append(" and userid = ? ");
				parms.add(query.userid);
			}
			
			// A start or end time of zero or less turns that bound off; both bounds are inclusive
			// and are bound as decimal strings.
			if (query.start_time > 0) {
				sql.append(" and create_time >= ? ");
				parms.add(query.start_time + "");
			}
			
			if (query.end_time > 0) {
				sql.append(" and create_time <= ? ");
				parms.add(query.end_time + "");
			}
			
			// the order column cannot be bound, so only plain column names are accepted
			if (query.orderby != null && query.orderby.matches("[A-Za-z0-9_.]+")) {
				// orderon 0 sorts ascending and 1 sorts descending; any other value, or an orderby
				// that fails the pattern above, leaves the result unordered.
				if (query.orderon == 0) {
					sql.append(" order by " + query.orderby + " ASC ");
				} else if (query.orderon == 1) {
					sql.append(" order by " + query.orderby + " DESC ");
				}
			}
			
			// page_index counts from 1, and paging applies only when both values are positive.
			// Example: page_index 3 with page_size 20 gives "limit 40,20", which returns rows 41
			// to 60.
			if (query.page_size > 0 && query.page_index > 0) {
				sql.append(" limit " + (query.page_index - 1) * query.page_size + "," + query.page_size);
			}
			
			Cursor cursor = db.rawQuery(sql.toString(), parms.toArray(new String[0]));
			if (cursor != null) {
				// Column positions are looked up once, before the loop, rather than once per row.
				if (cursor.getCount() > 0) {
					int i_id = cursor.getColumnIndex("id");
					int i_create_by = cursor.getColumnIndex("create_by");
					int i_update_by = cursor.getColumnIndex("update_by");
					int i_create_time = cursor.getColumnIndex("create_time");
					int i_update_time = cursor.getColumnIndex("update_time");
					int i_name = cursor.getColumnIndex("name");
					int i_name_pinyin = cursor.getColumnIndex("name_pinyin");
					int i_description = cursor.getColumnIndex("description");
					int i_userid = cursor.getColumnIndex("userid");
					int i_snapshot_count = cursor.getColumnIndex("snapshot_count");
					int i_thumb_path = cursor.getColumnIndex("thumb_path");
					int i_meetingid = cursor.getColumnIndex("meetingid");
					
					while (cursor.moveToNext()) {
						SnapshotGroup snapshotGroup = new SnapshotGroup();
						snapshotGroup.id = cursor.getString(i_id);
						snapshotGroup.create_by = cursor.getString(i_create_by);
						snapshotGroup.update_by = cursor.getString(i_update_by);
						snapshotGroup.create_time = cursor.getLong(i_create_time);
						snapshotGroup.update_time = cursor.getLong(i_update_time);
						snapshotGroup.name = cursor.getString(i_name);
						snapshotGroup.name_pinyin = cursor.getString(i_name_pinyin);
						snapshotGroup.description = cursor.getString(i_description);
						snapshotGroup.userid = cursor.getString(i_userid);
						snapshotGroup.snapshot_count = cursor.getInt(i_snapshot_count);
						snapshotGroup.thumb_path = cursor.getString(i_thumb_path);
						snapshotGroup.meetingid = cursor.getString(i_meetingid);
						snapshotGroups.add(snapshotGroup);
					}
				}
				// The cursor is closed whether or not it returned rows.
				cursor.close();
			}
		}
		
		return snapshotGroups;
	}
	
	/**
	 * Applies the same filters as querySnapshotGroups but no ordering or paging, so the result is
	 * the total across all pages. Returns 0 when the handle or query is null.
	 */
	public int countSnapshotGroups(SnapshotGroupQuery query) {
		
		int count = 0;
		
		if (db != null && query != null) {
			ArrayList<String> parms = new ArrayList<String>();
			StringBuffer sql = new StringBuffer();
			sql.append(" select count(*) from snapshot_group ");
			
			if (query.snapshotid != null && !query.snapshotid.isEmpty()) {
				sql.append(" inner join (select groupid from snapshot_group_rel where snapshotid = ?) spt on id = spt.groupid ");
				parms.add(query.snapshotid);
			}
			sql.append(" where 1 = 1 ");
			
			if (query.id != null && !query.id.isEmpty()) {
				sql.append(" and id = ? ");
				parms.add(query.id);
			}
			
			if (query.name != null && !query.name.isEmpty()) {
				sql.append(" and name like ? ");
				parms.add("%" + query.name + "%");
			}
			
			if (query.description != null && !query.description.isEmpty()) {
				sql.append(" and description like ? ");
				parms.add("%" + query.description + "%");
			}
			
			if (query.userid != null && !query.userid.isEmpty()) {
				sql.append(" and userid = ? ");
				parms.add(query.userid);
			}
			
			if (query.start_time > 0) {
				sql.append(" and create_time >= ? ");
				parms.add(query.start_time + "");
			}
			
			if (query.end_time > 0) {
				sql.append(" and create_time <= ? ");
				parms.add(query.end_time + "");
			}
			
			Cursor cursor = db.rawQuery(sql.toString(), parms.toArray(new String[0]));
			if (cursor != null) {
				// count(*) yields a single row, so the loop reads that one value.
				while (cursor.moveToNext()) {
					count = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Writes every field of the group with SQLite REPLACE, which inserts the row or, on a key
	 * conflict, removes the conflicting row first. Returns true only if the transaction commits.
	 */
	public boolean saveSnapshotGroup(SnapshotGroup snapshotGroup) {
		boolean saved = false;
		
		if (db != null && snapshotGroup != null) {
			ContentValues values = new ContentValues();
			values.put("id", snapshotGroup.id);
			values.put("create_by", snapshotGroup.create_by);
			values.put("update_by", snapshotGroup.update_by);
			values.put("create_time", snapshotGroup.create_time);
			values.put("update_time", snapshotGroup.update_time);
			values.put("name", snapshotGroup.name);
			values.put("name_pinyin", snapshotGroup.name_pinyin);
			values.put("description", snapshotGroup.description);
			values.put("userid", snapshotGroup.userid);
			values.put("snapshot_count", snapshotGroup.snapshot_count);
			values.put("thumb_path", snapshotGroup.thumb_path);
			values.put("meetingid", snapshotGroup.meetingid);
			
			try {
				db.beginTransaction();
				long result = db.replace("snapshot_group", null, values);
				
				// replace reports failure by returning -1 rather than throwing, so an exception is
				// raised here to skip setTransactionSuccessful.
				if (result == -1)
					throw new Exception("sqlite replace error");
				
				db.setTransactionSuccessful();
				saved = true;
			} catch (Exception e) {
				// transaction is rolled back and false is returned
			} finally {
		        // Without the success mark this rolls the transaction back, so a failed write
		        // leaves the table unchanged.
		        db.endTransaction();
			}
		}
		
		return saved;
	}
	
	/**
	 * Matches the name exactly. A null userid matches groups of any user. Returns null for a blank
	 * name or no match, and returns only the first row when several match.
	 */
	public SnapshotGroup getSnapshotGroupByName(String snapshotGroupName, String userid) {
		
		SnapshotGroup snapshotGroup = null;

		if (db != null && snapshotGroupName != null && !snapshotGroupName.trim().isEmpty()) {

			Cursor cursor = null;
			
			if (userid == null)
				cursor = db.rawQuery("select * from snapshot_group where name = ?;", new String[]{snapshotGroupName});
			else
				cursor = db.rawQuery("select * from snapshot_group where name = ? and userid = ?;", new String[]{snapshotGroupName, userid});
			
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					int i_id = cursor.getColumnIndex("id");
					int i_create_by = cursor.getColumnIndex("create_by");
					int i_update_by = cursor.getColumnIndex("update_by");
					int i_create_time = cursor.getColumnIndex("create_time");
					int i_update_time = cursor.getColumnIndex("update_time");
					int i_name = cursor.getColumnIndex("name");
					int i_name_pinyin = cursor.getColumnIndex("name_pinyin");
					int i_description = cursor.getColumnIndex("description");
					int i_userid = cursor.getColumnIndex("userid");
					int i_snapshot_count = cursor.getColumnIndex("snapshot_count");
					int i_thumb_path = cursor.getColumnIndex("thumb_path");
					int i_meetingid = cursor.getColumnIndex("meetingid");
					
					// Only the first matching row is read; any further rows are ignored.
					if (cursor.moveToNext()) {
						snapshotGroup = new SnapshotGroup();
						snapshotGroup.id = cursor.getString(i_id);
						snapshotGroup.create_by = cursor.getString(i_create_by);
						snapshotGroup.update_by = cursor.getString(i_update_by);
						snapshotGroup.create_time = cursor.getLong(i_create_time);
						snapshotGroup.update_time = cursor.getLong(i_update_time);
						snapshotGroup.name = cursor.getString(i_name);
						snapshotGroup.name_pinyin = cursor.getString(i_name_pinyin);
						snapshotGroup.description = cursor.getString(i_description);
						snapshotGroup.userid = cursor.getString(i_userid);
						snapshotGroup.snapshot_count = cursor.getInt(i_snapshot_count);
						snapshotGroup.thumb_path = cursor.getString(i_thumb_path);
						snapshotGroup.meetingid = cursor.getString(i_meetingid);
					}
				}
				cursor.close();
			}
		}
		
		return snapshotGroup;
	}
	
	/**
	 * Same lookup as by name, but on meetingid; returns the first match or null.
	 */
	public SnapshotGroup getSnapshotGroupByMeetingId(String meetingId, String userid) {
		
		SnapshotGroup snapshotGroup = null;

		if (db != null && meetingId != null && !meetingId.trim().isEmpty()) {

			Cursor cursor = null;
			
			if (userid == null)
				cursor = db.rawQuery("select * from snapshot_group where meetingid = ?;", new String[]{meetingId});
			else
				cursor = db.rawQuery("select * from snapshot_group where meetingid = ? and userid = ?;", new String[]{meetingId, userid});
			
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					int i_id = cursor.getColumnIndex("id");
					int i_create_by = cursor.getColumnIndex("create_by");
					int i_update_by = cursor.getColumnIndex("update_by");
					int i_create_time = cursor.getColumnIndex("create_time");
					int i_update_time = cursor.getColumnIndex("update_time");
					int i_name = cursor.getColumnIndex("name");
					int i_name_pinyin = cursor.getColumnIndex("name_pinyin");
					int i_description = cursor.getColumnIndex("description");
					int i_userid = cursor.getColumnIndex("userid");
					int i_snapshot_count = cursor.getColumnIndex("snapshot_count");
					int i_thumb_path = cursor.getColumnIndex("thumb_path");
					int i_meetingid = cursor.getColumnIndex("meetingid");
					
					if (cursor.moveToNext()) {
						snapshotGroup = new SnapshotGroup();
						snapshotGroup.id = cursor.getString(i_id);
						snapshotGroup.create_by = cursor.getString(i_create_by);
						snapshotGroup.update_by = cursor.getString(i_update_by);
						snapshotGroup.create_time = cursor.getLong(i_create_time);
						snapshotGroup.update_time = cursor.getLong(i_update_time);
						snapshotGroup.name = cursor.getString(i_name);
						snapshotGroup.name_pinyin = cursor.getString(i_name_pinyin);
						snapshotGroup.description = cursor.getString(i_description);
						snapshotGroup.userid = cursor.getString(i_userid);
						snapshotGroup.snapshot_count = cursor.getInt(i_snapshot_count);
						snapshotGroup.thumb_path = cursor.getString(i_thumb_path);
						snapshotGroup.meetingid = cursor.getString(i_meetingid);
					}
				}
				cursor.close();
			}
		}
		
		return snapshotGroup;
	}
	
	/**
	 * Same lookup on the group id; a null userid skips the owner check.
	 */
	public SnapshotGroup getSnapshotGroupById(String groupId, String userid) {
		
		SnapshotGroup snapshotGroup = null;

		if (db != null && groupId != null && !groupId.trim().isEmpty()) {

			Cursor cursor = null;
			
			if (userid == null)
				cursor = db.rawQuery("select * from snapshot_group where id = ?;", new String[]{groupId});
			else
				cursor = db.rawQuery("select * from snapshot_group where id = ? and userid = ?;", new String[]{groupId, userid});
			
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					int i_id = cursor.getColumnIndex("id");
					int i_create_by = cursor.getColumnIndex("create_by");
					int i_update_by = cursor.getColumnIndex("update_by");
					int i_create_time = cursor.getColumnIndex("create_time");
					int i_update_time = cursor.getColumnIndex("update_time");
					int i_name = cursor.getColumnIndex("name");
					int i_name_pinyin = cursor.getColumnIndex("name_pinyin");
					int i_description = cursor.getColumnIndex("description");
					int i_userid = cursor.getColumnIndex("userid");
					int i_snapshot_count = cursor.getColumnIndex("snapshot_count");
					int i_thumb_path = cursor.getColumnIndex("thumb_path");
					int i_meetingid = cursor.getColumnIndex("meetingid");
					
					if (cursor.moveToNext()) {
						snapshotGroup = new SnapshotGroup();
						snapshotGroup.id = cursor.getString(i_id);
						snapshotGroup.create_by = cursor.getString(i_create_by);
						snapshotGroup.update_by = cursor.getString(i_update_by);
						snapshotGroup.create_time = cursor.getLong(i_create_time);
						snapshotGroup.update_time = cursor.getLong(i_update_time);
						snapshotGroup.name = cursor.getString(i_name);
						snapshotGroup.name_pinyin = cursor.getString(i_name_pinyin);
						snapshotGroup.description = cursor.getString(i_description);
						snapshotGroup.userid = cursor.getString(i_userid);
						snapshotGroup.snapshot_count = cursor.getInt(i_snapshot_count);
						snapshotGroup.thumb_path = cursor.getString(i_thumb_path);
						snapshotGroup.meetingid = cursor.getString(i_meetingid);
					}
				}
				cursor.close();
			}
		}
		
		return snapshotGroup;
	}
	
	/**
	 * Deletes the group row and, if a row was removed, also its snapshots, their label links and
	 * its own links. It then recomputes the touched labels. Returns true whenever the transaction
	 * commits, including when no group row matched.
	 */
	public boolean deleteSnapshotGroup(String groupId, String userid) {
		boolean deleted = false;
		
		if (db != null) {
			try {
				db.beginTransaction();
				
				List<String> labelIds = new ArrayList<String>();	
				String where = null;
				String[] whereArgs = null;
				
				if (userid == null) {
					where = "id = ?";
					whereArgs = new String[]{groupId};
				} else {
					where = "id = ? and userid = ?";
					whereArgs = new String[]{groupId, userid};
				}
				
				int affectedRows = db.delete("snapshot_group", where, whereArgs);
				// The cascade runs only when the group row was actually deleted, so a userid
				// mismatch leaves the snapshots and links untouched.
				if (affectedRows > 0) {
					// labels attached to the group's snapshots, recounted once the snapshots are gone
					Cursor cursor = db.rawQuery("select labelid from snapshot_label_rel where snapshotid in (select snapshotid from snapshot_group_rel where groupid = ?) group by labelid",
							new String[]{groupId});
					
					if (cursor != null) {
						while (cursor.moveToNext()) {
							labelIds.add(cursor.getString(0));
						}
						cursor.close();
					}
					
					// Label links and snapshots are deleted before snapshot_group_rel, because
					// both statements find the group's snapshots through that table; removing the
					// links first would make them match nothing.
					db.execSQL("delete from snapshot_label_rel where snapshotid in (select snapshotid from snapshot_group_rel where groupid = ?);",
							new String[]{groupId});
					
					db.execSQL("delete from snapshot where id in (select snapshotid from snapshot_group_rel where groupid = ?);",
							new String[]{groupId});
					
					db.delete("snapshot_group_rel", 
							"groupid = ?", 
							new String[]{groupId});
					
					if (labelIds.size() > 0) {
						for (String labelId : labelIds) {
							// The count is rebuilt from the label links that remain. The thumbnail
							// becomes that of the newest remaining snapshot, or null if the label
							// has none left.
							db.execSQL("update snapshot_label set snapshot_count = (select count(*) from snapshot_label_rel where labelid = ?) where id = ?",  
									new String[]{labelId, labelId});
							
							db.execSQL("update snapshot_label set thumb_path =  (select thumb_path from snapshot inner join (select snapshotid from snapshot_label_rel where labelid = ?) spt on id = spt.snapshotid order by create_time desc limit 0,1)  where id = ?",
									new String[]{labelId, labelId});
						}
					}
				}
				
				db.setTransactionSuccessful();
				deleted = true;
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		
		return deleted;
	}
	
	/**
	 * Moves the snapshots into the group and returns, per former group, the snapshots taken from it.
	 */
	public Map<String, ArrayList<String>> addSnapshotsToGroup(String groupId, List<String> snapshotIds, String userid) {
		
		// Stays null when the arguments are invalid or the move fails. An empty map means no
		// snapshot was moved out of another group.
		Map<String, ArrayList<String>> map = null;
		
		if (db != null && 
				groupId != null && !groupId.trim().isEmpty() &&
				snapshotIds != null && snapshotIds.size() != 0) {
			map = new HashMap<String, ArrayList<String>>();
			
			try {
				db.beginTransaction();
				
				for (String snapshotId : snapshotIds) {
					// A snapshot may have several link rows. Each linked group other than the
					// target (compared ignoring case) is recorded as a former group of that
					// snapshot.
					Cursor cursor = db.rawQuery("select groupid from snapshot_group_rel where snapshotid = ?;", new String[]{snapshotId});
					if (cursor.getCount() > 0) {
						while (cursor.moveToNext()) {
							String thegroupid = cursor.getString(0);
							if (thegroupid != null && !thegroupid.equalsIgnoreCase(groupId)) {
								if (map.containsKey(thegroupid)) {
									map.get(thegroupid).add(snapshotId);
								} else {
									ArrayList<String> sids = new ArrayList<String>();
									sids.add(snapshotId);
									map.put(thegroupid, sids);
								}
							}
						}
					}
					cursor.close();
					
					// All of the snapshot's existing links are removed before the new one is
					// added, so afterwards it belongs to this group alone.
					db.execSQL("delete from snapshot_group_rel where snapshotid = ?;", new String[] {
							snapshotId
					});
					
					long current = System.currentTimeMillis();
					ContentValues values = new ContentValues();
					// Each link row gets a fresh random UUID with its dashes removed, giving 32
					// hex characters.
					values.put("id", UUID.randomUUID().toString().replaceAll("-", ""));
					values.put("create_by", userid);
					values.put("update_by", userid);
					values.put("create_time", current);
					values.put("update_time", current);
					values.put("snapshotid", snapshotId);
					values.put("groupid", groupId);
					
					long result = db.replace("snapshot_group_rel", null, values);
					if (result == -1)
						throw new Exception("sqlite replace error");
				}
				
				// Recomputed once, after all links are written, from the rows now in
				// snapshot_group_rel.
				db.execSQL("update snapshot_group set snapshot_count = (select count(*) from snapshot_group_rel where groupid = ?) where id = ?", 
						new String[]{groupId, groupId});
				
				db.execSQL("update snapshot_group set thumb_path =  (select thumb_path from snapshot inner join (select snapshotid from snapshot_group_rel where groupid = ?) spt on id = spt.snapshotid order by create_time desc limit 0,1)  where id = ?", 
						new String[]{groupId, groupId});
				
				// Each group that lost snapshots gets its count and newest-snapshot thumbnail
				// recomputed, so the source groups stay consistent too.
				for (String thegroupid : map.keySet()) {
					db.execSQL("update snapshot_group set snapshot_count = (select count(*) from snapshot_group_rel where groupid = ?) where id = ?", 
							new String[]{thegroupid, thegroupid});
					
					db.execSQL("update snapshot_group set thumb_path =  (select thumb_path from snapshot inner join (select snapshotid from snapshot_group_rel where groupid = ?) spt on id = spt.snapshotid order by create_time desc limit 0,1)  where id = ?", 
							new String[]{thegroupid, thegroupid});
				}
				
				db.setTransactionSuccessful();
			} catch (Exception e) {
				// On any failure nothing commits and null is returned, so a caller cannot tell
				// partial progress from the returned value.
				map = null;
			} finally {
		        db.endTransaction();
			}
		}
		
		return map;
	}
	
	/**
	 * Removes only the links between these snapshots and this group; the snapshots themselves are
	 * kept, and ids not linked to the group are ignored. Returns true only if the transaction
	 * commits.
	 */
	public boolean removeSnapshotsFromGroup(String groupId, List<String> snapshotIds) {
		boolean removed = false;
		
		if (db != null && 
				groupId != null && !groupId.trim().isEmpty() &&
				snapshotIds != null && snapshotIds.size() != 0) {
			
			try {
				db.beginTransaction();
				
				for (String snapshotId : snapshotIds) {
					db.execSQL("delete from snapshot_group_rel where groupid = ? and snapshotid = ?;", 
							new String[]{groupId, snapshotId});
				}
				
				// The count and thumbnail are recomputed after every link is deleted, in the same
				// transaction.
				db.execSQL("update snapshot_group set snapshot_count = (select count(*) from snapshot_group_rel where groupid = ?) where id = ?",
						new String[]{groupId, groupId});
				
				db.execSQL("update snapshot_group set thumb_path =  (select thumb_path from snapshot inner join (select snapshotid from snapshot_group_rel where groupid = ?) spt on id = spt.snapshotid order by create_time desc limit 0,1)  where id = ?", 
						new String[]{groupId, groupId});
				
				db.setTransactionSuccessful();
				removed = true;
			} catch (Exception e) {
				// transaction is rolled back and false is returned
			} finally {
		        db.endTransaction();
			}
		}
		
		return removed;
	}
	
	/**
	 * Runs one querySnapshotGroups call per snapshot id and merges the results by group id,
	 * keeping the first object seen. The order of the returned list follows HashMap iteration and
	 * is not defined.
	 */
	public ArrayList<SnapshotGroup> findSnapshotGroupsBySnapshotIds(List<String> snapshotIds) {
		ArrayList<SnapshotGroup> groups = new ArrayList<SnapshotGroup>();
		
		if (snapshotIds != null && snapshotIds.size() != 0) {
			Map<String, SnapshotGroup> groupMap = new HashMap<String, SnapshotGroup>();
			
			// One query object is reused and only snapshotid changes, so every other filter keeps
			// the value a new SnapshotGroupQuery holds.
			SnapshotGroupQuery query = new SnapshotGroupQuery();
			for (int i = 0; i < snapshotIds.size(); i++) {
				query.snapshotid = snapshotIds.get(i);
				ArrayList<SnapshotGroup> sg = querySnapshotGroups(query);
				for (SnapshotGroup gp : sg) {
					if (!groupMap.containsKey(gp.id)) {
						groupMap.put(gp.id, gp);
					}
				}
			}
			
			groups.addAll(groupMap.values());
		}
		
		return groups;
	}
}
