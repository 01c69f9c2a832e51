/*
 * Reads and writes snapshot labels, and their links to snapshots, in the local SQLite database
 * handed out by DBUtil. query and count build the same filtered SQL from a SnapshotLabelQuery,
 * with values bound to "?" placeholders. query also adds ordering and paging, and fills each
 * label's thumb_path from its most recently created linked snapshot. findByExactName and findById
 * fetch a single label scoped to a user in the same way. bind and unbind change rows in
 * snapshot_label_rel inside a transaction and then recompute the label's snapshot_count from that
 * table, while saveOrUpdate writes whatever snapshot_count the object carries.
 */
package com.dranevex.boardat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dranevex.message.boardat.label.SnapshotLabel;
import com.dranevex.message.boardat.label.SnapshotLabelQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 本地标签数据库操作类
 *
 */
public class LabelDao {
	private SQLiteDatabase db = null;

	/**
	 * orderby is concatenated into the SQL text, because column names cannot be bound as
	 * parameters. Only these exact names, after trimming, are accepted; any other value leaves the
	 * result unordered.
	 */
	private static final List<String> SORTABLE_COLUMNS = Arrays.asList(
			"id", "create_by", "update_by", "create_time", "update_time",
			"name", "name_pinyin", "description", "userid", "snapshot_count");

	public LabelDao(){
		// The handle is taken once here and every method of this instance uses it; query, count
		// and saveOrUpdate return their defaults when it is null.
		db = DBUtil.getInstance().getDb();
	}

	/**
	 * 查询标签列表
	 * @param query
	 * @return
	 */
	public ArrayList<SnapshotLabel> query(SnapshotLabelQuery query){
		// Stays an empty list, not null, when db or query is null or no row matches.
		ArrayList<SnapshotLabel> result = new ArrayList<SnapshotLabel>();

		if(db != null && query != null){

			ArrayList<String> argslist = new ArrayList<String>();

			StringBuffer sb = new StringBuffer();
			sb.append(" select * from snapshot_label ");

			// The join keeps only labels linked to the given snapshot. Its argument is added first
			// because its "?" comes before those in the where clause, and argslist must follow the
			// order of the placeholders in the SQL text.
			if(query.snapshotid != null && !query.snapshotid.isEmpty()){
				sb.append(" inner join (select labelid from snapshot_label_rel where snapshotid = ?) spt on id = spt.labelid ");
				argslist.add(query.snapshotid);
			}

			// "where 1 = 1" lets every optional filter below begin with "and", whichever of them
			// are present.
			sb.append(" where 1 = 1 ");

			if(query.id != null && ! query.id.isEmpty()){
				sb.append(" and id = ? ");
				argslist.add(query.id);
			}

			if(query.name != null && ! query.name.isEmpty()){
				sb.append(" and name like ? ");
				// Substring match: a name of "work" is bound as "%work%" and so also matches
				// "homework".
				argslist.add("%" + query.name + "%");
			}

			if(query.description != null && ! query.description.isEmpty()){
				sb.append(" and description like ? ");
				argslist.add("%" + query.description + "%");
			}

			if(query.userid != null && ! query.userid.isEmpty()){
				sb.append(" and userid = ? ");
				argslist.add(query.userid);
			}

			// A value of 0 or below means no bound. Both bounds are inclusive on create_time.
			if(query.start_time > 0){
				sb.append(" and create_time >= ? ");
				argslist.add(query.start_time + "");
			}

			if(query.end_time > 0){
				sb.append(" and create_time <= ? ");
				argslist.add(query.end_time + "");
			}

			if(query.orderby != null && SORTABLE_COLUMNS.contains(query.orderby.trim())){
				// orderon 0 sorts ascending and 1 descending; any other value adds no order by,
				// even for an allowed column.
				if(query.orderon == 0){
					sb.append(" order by " + query.orderby.trim() + " ASC ");
				}
				else if(query.orderon == 1){
					sb.append(" order by " + query.orderby.trim() + " DESC ");
				}
			}

			if(query.page_size > 0 && query.page_index > 0){
				// page_index is 1-based: page_index 3 with page_size 20 gives "limit 40,20", which
				// is rows 41 to 60. If either value is 0 or below, all matching rows are returned.
				sb.append(" limit " + (query.page_index -1)*query.page_size + "," + query.page_size);
			}

			String sql = sb.toString();

            Cursor cursor = db.rawQuery(sql, argslist.toArray(new String[]{}));
            if(cursor != null){
            	if(cursor.getCount() > 0){
            		// Column indexes are looked up once before the loop rather than per row.
            		int colindex_id = cursor.getColumnIndex("id");
            		int colindex_create_by = cursor.getColumnIndex("create_by");
            		int colindex_update_by = cursor.getColumnIndex("update_by");
            		int colindex_create_time = cursor.getColumnIndex("create_time");
            		int colindex_update_time = cursor.getColumnIndex("update_time");
            		int colindex_name = cursor.getColumnIndex("name");
            		int colindex_name_pinyin = cursor.getColumnIndex("name_pinyin");
            		int colindex_description = cursor.getColumnIndex("description");
            		int colindex_userid = cursor.getColumnIndex("userid");
            		int colindex_snapshot_count = cursor.getColumnIndex("snapshot_count");

            		while(cursor.moveToNext()){
            			SnapshotLabel snapshotLabel = new SnapshotLabel();
            			snapshotLabel.id = cursor.getString(colindex_id);
            			snapshotLabel.create_by = cursor.getString(colindex_create_by);
            			snapshotLabel.update_by = cursor.getString(colindex_update_by);
            			snapshotLabel.create_time = cursor.getLong(colindex_create_time);
            			snapshotLabel.update_time = cursor.getLong(colindex_update_time);
            			snapshotLabel.name = cursor.getString(colindex_name);
            			snapshotLabel.name_pinyin = cursor.getString(colindex_name_pinyin);
            			snapshotLabel.description = cursor.getString(colindex_description);
            			snapshotLabel.userid = cursor.getString(colindex_userid);
            			snapshotLabel.snapshot_count = cursor.getInt(colindex_snapshot_count);

            			result.add(snapshotLabel);
            		}
            	}
            	// The list cursor is closed before the variable is reused for the per-label
            	// thumbnail queries.
            	cursor.close();

            	// Runs one extra query per label, so N labels cost N+1 queries. thumb_path is left
            	// unset for a label with no linked snapshots.
            	for(SnapshotLabel snapshotLabel : result){
            		// Here "id" and "create_time" resolve to the snapshot table's columns, so the
            		// thumbnail comes from the linked snapshot with the latest create_time.
            		String thumbSql = "select thumb_path from snapshot inner join (select snapshotid from snapshot_label_rel where labelid = ?) spt on id = spt.snapshotid order by create_time desc limit 0,1;";

            		cursor = db.rawQuery(thumbSql,new String[]{snapshotLabel.id});
            		if(cursor != null){
            			if(cursor.moveToNext()){
            				snapshotLabel.thumb_path = cursor.getString(0);
            			}
            			cursor.close();
            		}
            	}
            }
		}
		return result;
	}

	/**
	 * 统计标签数量
	 * @param query
	 * @return
	 */
	public int count(SnapshotLabelQuery query){
		int result = 0;

		if(db != null && query != null){

			ArrayList<String> argslist = new ArrayList<String>();

			StringBuffer sb = new StringBuffer();
			// Applies the same filters as query but no order or limit, so the total does not
			// depend on page_size or page_index and can be used to work out the number of pages.
			sb.append(" select count(*) from snapshot_label ");

			if(query.snapshotid != null && !query.snapshotid.isEmpty()){
				sb.append(" inner join (select labelid from snapshot_label_rel where snapshotid = ?) spt on id = spt.labelid ");
				argslist.add(query.snapshotid);
			}

			sb.append(" where 1 = 1 ");

			if(query.id != null && !query.id.isEmpty()){
				sb.append(" and id = ? ");
				argslist.add(query.id);
			}

			if(query.name != null && ! query.name.isEmpty()){
				sb.append(" and name like ? ");
				argslist.add("%" + query.name + "%");
			}

			if(query.description != null && ! query.description.isEmpty()){
				sb.append(" and description like ? ");
				argslist.add("%" + query.description + "%");
			}

			if(query.userid != null && ! query.userid.isEmpty()){
				sb.append(" and userid = ? ");
				argslist.add(query.userid);
			}

			if(query.start_time > 0){
				sb.append(" and create_time >= ? ");
				argslist.add(query.start_time + "");
			}

			if(query.end_time > 0){
				sb.append(" and create_time <= ? ");
				argslist.add(query.end_time + "");
			}

			String sql = sb.toString();

            Cursor cursor = db.rawQuery(sql, argslist.toArray(new String[]{}));
            if(cursor != null){
            	// count(*) yields exactly one row, so this loop assigns result once.
            	while(cursor.moveToNext()){
        			result = cursor.getInt(0);
        		}
        		cursor.close();
            }
		}
		return result;
	}

	/**
	 * 保存或更新标签信息
	 * @param snapshotLabel
	 * @return
	 */
	public boolean saveOrUpdate(SnapshotLabel snapshotLabel){
		boolean result = false;

		if(db != null && snapshotLabel != null){
			ContentValues cv = new ContentValues();
			cv.put("id", snapshotLabel.id);
			cv.put("create_by", snapshotLabel.create_by);
			cv.put("update_by", snapshotLabel.update_by);
			cv.put("create_time", snapshotLabel.create_time);
			cv.put("update_time", snapshotLabel.update_time);
			cv.put("name", snapshotLabel.name);
			cv.put("name_pinyin", snapshotLabel.name_pinyin);
			cv.put("description", snapshotLabel.description);
			cv.put("userid", snapshotLabel.userid);
			cv.put("snapshot_count", snapshotLabel.snapshot_count);

			// replace inserts the row, or, when it clashes with an existing row on a unique
			// constraint, deletes that row and inserts this one. Every column, including
			// create_time and snapshot_count, therefore takes the object's values.
			long insert_result = db.replace("snapshot_label", null, cv);

			// replace returns -1 on error; otherwise it returns the new row id.
			result = (insert_result != -1);
		}
		return result;
	}

	/**
	 * 按名称精确查询标签信息
	 * @param name 标签名称
	 * @param userid 用户id
	 * @return
	 */
	public SnapshotLabel findByExactName(String name, String userid){
		SnapshotLabel result = null;
		// A null, empty or whitespace-only name or userid returns null without querying. The check
		// trims, but the untrimmed name is bound, so " tag" does not match "tag".
		if(name != null && !name.trim().isEmpty() && userid != null && ! userid.trim().isEmpty()){
			// Exact equality within one user; if several rows share the name, only the first one
			// returned is used.
			String sql = "select * from snapshot_label where name = ? and userid = ?;";
	        Cursor cursor = db.rawQuery(sql, new String[]{name, userid});
	        if(cursor != null){
        		if(cursor.getCount() > 0){
        			int colindex_id = cursor.getColumnIndex("id");
            		int colindex_create_by = cursor.getColumnIndex("create_by");
            		int colindex_update_by = cursor.getColumnIndex("update_by");
            		int colindex_create_time = cursor.getColumnIndex("create_time");
            		int colindex_update_time = cursor.getColumnIndex("update_time");
            		int colindex_name = cursor.getColumnIndex("name");
            		int colindex_name_pinyin = cursor.getColumnIndex("name_pinyin");
            		int colindex_description = cursor.getColumnIndex("description");
            		int colindex_userid = cursor.getColumnIndex("userid");
            		int colindex_snapshot_count = cursor.getColumnIndex("snapshot_count");

            		if(cursor.moveToNext()){
            			SnapshotLabel snapshotLabel = new SnapshotLabel();
            			snapshotLabel.id = cursor.getString(colindex_id);
            			snapshotLabel.create_by = cursor.getString(colindex_create_by);
            			snapshotLabel.update_by = cursor.getString(colindex_update_by);
            			snapshotLabel.create_time = cursor.getLong(colindex_create_time);
            			snapshotLabel.update_time = cursor.getLong(colindex_update_time);
            			snapshotLabel.name = cursor.getString(colindex_name);
            			snapshotLabel.name_pinyin = cursor.getString(colindex_name_pinyin);
            			snapshotLabel.description = cursor.getString(colindex_description);
            			snapshotLabel.userid = cursor.getString(colindex_userid);
            			snapshotLabel.snapshot_count = cursor.getInt(colindex_snapshot_count);

                        result = snapshotLabel;
            		}
        		}
        		// Closed before the variable is reused for the thumbnail query.
        		cursor.close();

        		if(result != null){
    		     	String thumbSql = "select thumb_path from snapshot inner join (select snapshotid from snapshot_label_rel where labelid = ?) spt on id = spt.snapshotid order by create_time desc limit 0,1;";
    		     	
    		     	cursor = db.rawQuery(thumbSql, new String[]{result.id});
    		     	if(cursor != null){
    	                 // The break reads at most one row, which matches the "limit 0,1" in the
    	                 // SQL.
    	                 while(cursor.moveToNext()){
    	                     //只取得最新的缩略图名称
    	                 	result.thumb_path = cursor.getString(0);
    	                 	break;
    	                 }
    	                 cursor.close();
    		     	}
        		}
	        }
		}

		return result;
	}

	/**
	 * 按id查询标签信息
	 * @param id 标签id
	 * @param userid 用户id
	 * @return
	 */
	public SnapshotLabel findById(String id, String userid){
		SnapshotLabel result = null;
		// The label must also belong to userid; an existing id owned by another user gives null.
		if(id != null && ! id.trim().isEmpty() && userid != null && ! userid.trim().isEmpty()){
			String sql = "select * from snapshot_label where id = ? and userid = ?;";
	        Cursor cursor = db.rawQuery(sql, new String[]{id, userid});
	        if(cursor != null){
        		if(cursor.getCount() > 0){
        			int colindex_id = cursor.getColumnIndex("id");
            		int colindex_create_by = cursor.getColumnIndex("create_by");
            		int colindex_update_by = cursor.getColumnIndex("update_by");
            		int colindex_create_time = cursor.getColumnIndex("create_time");
            		int colindex_update_time = cursor.getColumnIndex("update_time");
            		int colindex_name = cursor.getColumnIndex("name");
            		int colindex_name_pinyin = cursor.getColumnIndex("name_pinyin");
            		int colindex_description = cursor.getColumnIndex("description");
            		int colindex_userid = cursor.getColumnIndex("userid");
            		int colindex_snapshot_count = cursor.getColumnIndex("snapshot_count");

            		if(cursor.moveToNext()){
	        			SnapshotLabel snapshotLabel = new SnapshotLabel();
	        			snapshotLabel.id = cursor.getString(colindex_id);
	        			snapshotLabel.create_by = cursor.getString(colindex_create_by);
	        			snapshotLabel.update_by = cursor.getString(colindex_update_by);
	        			snapshotLabel.create_time = cursor.getLong(colindex_create_time);
	        			snapshotLabel.update_time = cursor.getLong(colindex_update_time);
	        			snapshotLabel.name = cursor.getString(colindex_name);
	        			snapshotLabel.name_pinyin = cursor.getString(colindex_name_pinyin);
	        			snapshotLabel.description = cursor.getString(colindex_description);
	        			snapshotLabel.userid = cursor.getString(colindex_userid);
	        			snapshotLabel.snapshot_count = cursor.getInt(colindex_snapshot_count);

	                    result = snapshotLabel;
	        		}
        		}
        		cursor.close();

        		// The thumbnail is only looked up when a label was found.
        		if(result != null){
    		     	String thumbSql = "select thumb_path from snapshot inner join (select snapshotid from snapshot_label_rel where labelid = ?) spt on id = spt.snapshotid order by create_time desc limit 0,1;";
    		     	
    		     	cursor = db.rawQuery(thumbSql, new String[]{result.id});
    		     	if(cursor != null){
    		     	while(cursor.moveToNext()){
                        //只取得最新的缩略图名称
    		     		result.thumb_path = cursor.getString(0);
                        break;
                    }
                    cursor.close();
    		     	}
        		}
	        }
		}
		return result;
	}

	/**
	 * 按主键删除标签
	 * @param labelid 标签id
	 * @param userid 用户id
	 * @return
	 */
	public boolean delete(String labelid, String userid){
		// Stays true even when no label matched. It becomes false only when an SQLException is
		// caught, and other runtime exceptions propagate after endTransaction.
		boolean success = true;
		try{
			// The label delete and the link delete commit together or not at all.
			db.beginTransaction();

			int effect_count = db.delete("snapshot_label",
					"id = ? and userid = ?",
					new String[]{labelid, userid});

			// Links are removed only when a label row owned by this user was actually deleted, so
			// passing another user's label id leaves its links untouched.
			if(effect_count > 0){
				//标签删除成功时，删除标签与截图的关联数据
				db.delete("snapshot_label_rel",
						"labelid = ?",
						new String[]{labelid});
			}

			// Without this call, endTransaction rolls back both deletes.
			db.setTransactionSuccessful();
		}
		catch(SQLException e){
			e.printStackTrace();
			success = false;
		}
		finally{
			db.endTransaction();
		}
		return success;
	}

	/**
	 * 关联标签和截图
	 * @param labelid  标签id
	 * @param snapshotids 截图id
	 * @return
	 */
	public boolean bind(String labelid, List<String> snapshotids, String userid){
		// Becomes false for a blank labelid, an empty snapshotids list, or any failure inside the
		// transaction.
		boolean result = true;

		if(labelid != null && ! labelid.trim().isEmpty()){
			if(snapshotids != null && snapshotids.size() != 0){
				try{
					db.beginTransaction();

					for(String snapshotid : snapshotids){

						// An existing pair is skipped, so repeated binds do not duplicate rows. A
						// snapshot id repeated within the list is also inserted once, because this
						// check sees rows added earlier in the same transaction.
						Cursor cursor = db.rawQuery("select * from snapshot_label_rel where snapshotid = ? and labelid = ?;", new String[]{snapshotid, labelid});
						if(cursor.getCount() > 0){ //标签与截图的关联数据已存在
							cursor.close();
							continue;
						}
						else{
							cursor.close();
						}

						long current_tick = System.currentTimeMillis();

						ContentValues cv = new ContentValues();
						// Link ids are random UUIDs with the hyphens removed, which gives 32 hex
						// characters.
						cv.put("id", UUID.randomUUID().toString().replaceAll("-", ""));
						cv.put("create_by", userid);
						cv.put("update_by", userid);
						cv.put("create_time", current_tick);
						cv.put("update_time", current_tick);
						cv.put("snapshotid", snapshotid);
						cv.put("labelid", labelid);

						long insert_count = db.replace("snapshot_label_rel", null, cv);
						if(insert_count == -1){
							// Throwing ends the loop; the catch below sets false, and
							// endTransaction, reached without setTransactionSuccessful, rolls back
							// every insert made by this call.
							throw new Exception("sqlite replace error");
						}
					}

					// The count is recomputed from the link table, not incremented, and labelid is
					// bound to both placeholders. It runs even when every pair already existed.
					db.execSQL("update snapshot_label set snapshot_count = (select count(*) from snapshot_label_rel where labelid = ?) where id = ?", new String[]{labelid, labelid});

					db.setTransactionSuccessful();
				}
				catch(Exception ex){
					// Any exception here, including the replace failure thrown above, is caught
					// and only reported through the return value.
					result = false;
				}
				finally{
					db.endTransaction();
				}
			}
			else{
				//截图id列表为空
				result = false;
			}
		}
		else{
			//标签为空
			result = false;
		}
		return result;
	}

	/**
	 * 解除标签与截图的关联
	 * @param labelid  标签id
	 * @param snapshotids 截图id
	 * @return
	 */
	public boolean unbind(String labelid, List<String> snapshotids, String userid){
		// Stays false for a blank labelid or an empty snapshotids list, with no database work
		// done.
		boolean result = false;

		if(labelid != null && ! labelid.trim().isEmpty()){
			if(snapshotids != null && snapshotids.size() != 0){
				try{

					db.beginTransaction();

					for(String snapshotid : snapshotids){
						// Deleting a pair that does not exist is not an error; the statement
						// simply affects no rows.
						db.execSQL("delete from snapshot_label_rel where labelid = ? and snapshotid = ?;", new String[]{labelid, snapshotid});
					}

					// Recomputed the same way as in bind, inside the same transaction as the
					// deletes, so the count and the links commit together.
					db.execSQL("update snapshot_label set snapshot_count = (select count(*) from snapshot_label_rel where labelid = ?) where id = ?", new String[]{labelid, labelid});

					db.setTransactionSuccessful();

					result = true;
				}
				catch(Exception ex){
					result = false;
				}
				finally{
					db.endTransaction();
				}
			}
		}

		return result;
	}
}
