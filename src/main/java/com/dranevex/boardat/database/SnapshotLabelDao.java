/*
 * Reads and writes snapshot labels in snapshot_label and their many-to-many links to snapshots in
 * snapshot_label_rel. Queries build SQL with ? arguments, collected in the same order as their
 * placeholders, and copy every row column by column into a SnapshotLabel. Writes run inside
 * explicit transactions that commit only when every step succeeds. Linking and unlinking also
 * recompute the label's stored snapshot_count and thumb_path from the link table.
 * queryLabelsForSnapshots calls queryLabels once per snapshot and merges the labels by id.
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 标签
 */
public class SnapshotLabelDao {

    /**
     * Taken once from the DatabaseHelper singleton in the constructor; when it is null, each query
     * and write method returns an empty list, null, 0 or false without running SQL.
     */
    private SQLiteDatabase database = null;

    /**
     * Allowed ORDER BY columns: a column name cannot be bound as a ? argument, so a requested name
     * is put into the SQL only when it appears in this list.
     */
    private static final List<String> ORDER_COLUMNS = Arrays.asList(
            "id", "create_by", "update_by", "create_time", "update_time",
            "name", "name_pinyin", "description", "userid", "snapshot_count", "thumb_path");

    /**
     * Trims and lower-cases with Locale.ROOT so the result does not depend on the device locale; "
     * Create_Time " becomes "create_time", and any name not in the list yields null, which leaves
     * the query unsorted.
     */
    private static String orderColumn(String orderby) {
        String column = orderby.trim().toLowerCase(Locale.ROOT);
        return ORDER_COLUMNS.contains(column) ? column : null;
    }

    public SnapshotLabelDao() {
        // 获取数据库
        database = DatabaseHelper.getInstance().getDatabase();
    }

    /**
     * 查询Label
     * @param queryObject
     * @return
     */
    public ArrayList<SnapshotLabel> queryLabels(SnapshotLabelQuery queryObject) {
        // Builds the SELECT in pieces: an optional join that keeps only labels linked to one
        // snapshot, one AND clause for each non-empty filter, then optional ordering and paging;
        // every row returned is copied into a SnapshotLabel.
        ArrayList<SnapshotLabel> resultList = new ArrayList<SnapshotLabel>();
        if(database == null || queryObject == null) {return resultList;}

        ArrayList<String> args = new ArrayList<String>();
        StringBuffer buffer = new StringBuffer();

        buffer.append(" select * from snapshot_label ");
        // 查询指定SnapshotId
        if(queryObject.snapshotid != null && !queryObject.snapshotid.isEmpty()) {
            // The join's placeholder comes before every WHERE placeholder in the SQL text, so its
            // argument must be added first to keep args lined up with the ? marks.
            buffer.append(" inner join (select labelid from snapshot_label_rel where snapshotid = ?) spt on id = spt.labelid ");
            args.add(queryObject.snapshotid);
        }

        // This always-true condition lets each optional filter below start with "and", whichever
        // filters are present.
        buffer.append(" where 1 = 1 ");
        // 查询指定Id
        if(queryObject.id != null && !queryObject.id.isEmpty()) {
            buffer.append(" and id = ? ");
            args.add(queryObject.id);
        }
        // 查询指定名称
        if(queryObject.name != null && !queryObject.name.isEmpty()) {
            buffer.append(" and name like ? ");
            // Substring match: the name "work" is bound as "%work%".
            args.add("%"+queryObject.name+"%");
        }
        // 查询指定描述
        if(queryObject.description != null && !queryObject.description.isEmpty()) {
            buffer.append(" and description like ? ");
            args.add("%"+queryObject.description+"%");
        }
        // 查询指定用户Id
        if(queryObject.userid != null && !queryObject.userid.isEmpty()) {
            buffer.append(" and userid = ? ");
            args.add(queryObject.userid);
        }
        // 查询指定创建时间开始
        if(queryObject.start_time > 0) {
            buffer.append(" and create_time >= ? ");
            args.add(""+queryObject.start_time);
        }
        // 查询指定创建时间结束
        if(queryObject.end_time > 0) {
            buffer.append(" and create_time <= ? ");
            args.add(""+queryObject.end_time);
        }

        // 排序
        String orderColumn = queryObject.orderby != null ? orderColumn(queryObject.orderby) : null;
        if(orderColumn != null) {
            // orderon 0 sorts ascending and 1 descending; any other value leaves the result
            // unsorted, even when the column is valid.
            if(queryObject.orderon == 0) {
                buffer.append(" order by "+orderColumn+" ASC ");
            }
            else if(queryObject.orderon == 1) {
                buffer.append(" order by "+orderColumn+" DESC ");
            }
        }

        // 分页查询
        if(queryObject.page_size > 0 && queryObject.page_index > 0) {
            // page_index counts from 1: page_index 3 with page_size 20 gives "limit 40,20", which
            // skips 40 rows and returns up to 20. Paging applies only when both values are
            // positive.
            buffer.append(" limit " + ((queryObject.page_index - 1) * queryObject.page_size) + "," + queryObject.page_size);
        }

        Cursor cursor = database.rawQuery(buffer.toString(), args.toArray(new String[0]));
        if(cursor != null)
        {
            if(cursor.getCount() > 0) {
                // Column positions are looked up once per query and then reused for every row.
                int index_id = cursor.getColumnIndex("id");
                int index_create_by = cursor.getColumnIndex("create_by");
                int index_update_by = cursor.getColumnIndex("update_by");
                int index_create_time = cursor.getColumnIndex("create_time");
                int index_update_time = cursor.getColumnIndex("update_time");

                int index_name = cursor.getColumnIndex("name");
                int index_name_pinyin = cursor.getColumnIndex("name_pinyin");
                int index_description = cursor.getColumnIndex("description");
                int index_userid = cursor.getColumnIndex("userid");
                int index_snapshot_count = cursor.getColumnIndex("snapshot_count");
                int index_thumb_path = cursor.getColumnIndex("thumb_path");

                while (cursor.moveToNext()) {
                    SnapshotLabel item = new SnapshotLabel();
                    item.id = cursor.getString(index_id);
                    item.create_by = cursor.getString(index_create_by);
                    item.update_by = cursor.getString(index_update_by);
                    item.create_time = cursor.getLong(index_create_time);
                    item.update_time = cursor.getLong(index_update_time);
                    item.name = cursor.getString(index_name);
                    item.name_pinyin = cursor.getString(index_name_pinyin);
                    item.description = cursor.getString(index_description);
                    item.userid = cursor.getString(index_userid);
                    item.snapshot_count = cursor.getInt(index_snapshot_count);
                    item.thumb_path = cursor.getString(index_thumb_path);
                    resultList.add(item);
                }
            }

            if(cursor != null)
                cursor.close();
        }
        return resultList;
    }

    /**
     * 查询Label数量
     * @param queryObject
     * @return
     */
    public int countLabels(SnapshotLabelQuery queryObject) {
        // Applies the same join and filters as queryLabels but no ordering or paging, so the count
        // equals the total rows queryLabels returns across all pages; a filter added to one method
        // needs the same change in the other.
        int count = 0;
        if(database == null || queryObject == null) {return count;}

        ArrayList<String> args = new ArrayList<String>();
        StringBuffer buffer = new StringBuffer();

        buffer.append(" select count(*) from snapshot_label ");
        // 查询指定SnapshotId
        if(queryObject.snapshotid != null && !queryObject.snapshotid.isEmpty()) {
            buffer.append(" inner join (select labelid from snapshot_label_rel where snapshotid = ?) spt on id = spt.labelid ");
            args.add(queryObject.snapshotid);
        }

        buffer.append(" where 1 = 1 ");
        // 查询指定Id
        if(queryObject.id != null && !queryObject.id.isEmpty()) {
            buffer.append(" and id = ? ");
            args.add(queryObject.id);
        }
        // 查询指定名称
        if(queryObject.name != null && !queryObject.name.isEmpty()) {
            buffer.append(" and name like ? ");
            args.add("%"+queryObject.name+"%");
        }
        // 查询指定描述
        if(queryObject.description != null && !queryObject.description.isEmpty()) {
            buffer.append(" and description like ? ");
            args.add("%"+queryObject.description+"%");
        }
        // 查询指定用户Id
        if(queryObject.userid != null && !queryObject.userid.isEmpty()) {
            buffer.append(" and userid = ? ");
            args.add(queryObject.userid);
        }
        // 查询指定创建时间开始
        if(queryObject.start_time > 0) {
            buffer.append(" and create_time >= ? ");
            args.add(""+queryObject.start_time);
        }
        // 查询指定创建时间结束
        if(queryObject.end_time > 0) {
            buffer.append(" and create_time <= ? ");
            args.add(""+queryObject.end_time);
        }

        Cursor cursor = database.rawQuery(buffer.toString(), args.toArray(new String[0]));
        if(cursor != null)
        {
            // count(*) returns a single row, so the loop reads it once; if no row comes back, the
            // count stays 0.
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            if(cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * 保存标签
     * @param savedObject
     * @return
     */
    public boolean saveLabel(SnapshotLabel savedObject) {
        // Writes every column of the label. replace inserts a new row, or, when the row conflicts
        // with an existing one on a unique constraint, deletes that row and inserts this one, so
        // all columns are overwritten.
        boolean result = false;
        if(database == null || savedObject == null) {return result;}

        ContentValues values =  new ContentValues();
        values.put("id", savedObject.id);
        values.put("create_by", savedObject.create_by);
        values.put("update_by", savedObject.update_by);
        values.put("create_time", savedObject.create_time);
        values.put("update_time", savedObject.update_time);

        values.put("name", savedObject.name);
        values.put("name_pinyin", savedObject.name_pinyin);
        values.put("description", savedObject.description);
        values.put("userid", savedObject.userid);
        values.put("snapshot_count", savedObject.snapshot_count);
        values.put("thumb_path", savedObject.thumb_path);

        try {
            database.beginTransaction();
            // 数据存在则覆盖,不存在则插入
            long ret = database.replace("snapshot_label", null, values);
            // replace reports failure as -1; the transaction is then never marked successful, so
            // endTransaction rolls it back and false is returned.
            if(ret != -1) {
                database.setTransactionSuccessful();
                result = true;
            }
        } catch (Exception e) {
            // 保存失败,返回false
        } finally {
            // Runs on every path: it commits if the transaction was marked successful and rolls
            // back otherwise, including after an exception.
            database.endTransaction();
        }
        return result;
    }

    /**
     * 根据名称查询标签
     * @param name
     * @param userid
     * @return
     */
    public SnapshotLabel findLabelByName(String name, String userid) {
        // Matches the name exactly, unlike the LIKE filter in queryLabels; a null userid matches
        // the name across all users.
        SnapshotLabel result = null;
        if(database == null || name == null || name.trim().isEmpty()) {return result;}

        String sql = "select * from snapshot_label where name = ?;";
        String[] args = new String[]{name};

        if(userid != null) {
            sql = "select * from snapshot_label where name = ? and userid = ?;";
            args = new String[]{name, userid};
        }
        Cursor cursor = database.rawQuery(sql,args);
        if(cursor != null)
        {
            if(cursor.getCount() > 0) {
                int index_id = cursor.getColumnIndex("id");
                int index_create_by = cursor.getColumnIndex("create_by");
                int index_update_by = cursor.getColumnIndex("update_by");
                int index_create_time = cursor.getColumnIndex("create_time");
                int index_update_time = cursor.getColumnIndex("update_time");

                int index_name = cursor.getColumnIndex("name");
                int index_name_pinyin = cursor.getColumnIndex("name_pinyin");
                int index_description = cursor.getColumnIndex("description");
                int index_userid = cursor.getColumnIndex("userid");
                int index_snapshot_count = cursor.getColumnIndex("snapshot_count");
                int index_thumb_path = cursor.getColumnIndex("thumb_path");

                // Only the first matching row is read; with no ORDER BY, which label comes back
                // when several share the name depends on SQLite's row order.
                while (cursor.moveToNext()) {
                    result = new SnapshotLabel();
                    result.id = cursor.getString(index_id);
                    result.create_by = cursor.getString(index_create_by);
                    result.update_by = cursor.getString(index_update_by);
                    result.create_time = cursor.getLong(index_create_time);
                    result.update_time = cursor.getLong(index_update_time);
                    result.name = cursor.getString(index_name);
                    result.name_pinyin = cursor.getString(index_name_pinyin);
                    result.description = cursor.getString(index_description);
                    result.userid = cursor.getString(index_userid);
                    result.snapshot_count = cursor.getInt(index_snapshot_count);
                    result.thumb_path = cursor.getString(index_thumb_path);
                    break;
                }
            }

            if(cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * 根据Id查询标签
     * @param id
     * @param userid
     * @return
     */
    public SnapshotLabel findLabelById(String id, String userid) {
        // Copies columns the same way as findLabelByName but looks up by id; a non-null userid
        // also requires the label to belong to that user, otherwise null is returned.
        SnapshotLabel result = null;
        if(database == null || id == null || id.trim().isEmpty()) {return result;}

        String sql = "select * from snapshot_label where id = ?;";
        String[] args = new String[]{id};
        if(userid != null) {
            sql = "select * from snapshot_label where id = ? and userid = ?;";
            args = new String[]{id, userid};
        }
        Cursor cursor = database.rawQuery(sql,args);
        if(cursor != null)
        {
            if(cursor.getCount() > 0) {
                int index_id = cursor.getColumnIndex("id");
                int index_create_by = cursor.getColumnIndex("create_by");
                int index_update_by = cursor.getColumnIndex("update_by");
                int index_create_time = cursor.getColumnIndex("create_time");
                int index_update_time = cursor.getColumnIndex("update_time");

                int index_name = cursor.getColumnIndex("name");
                int index_name_pinyin = cursor.getColumnIndex("name_pinyin");
                int index_description = cursor.getColumnIndex("description");
                int index_userid = cursor.getColumnIndex("userid");
                int index_snapshot_count = cursor.getColumnIndex("snapshot_count");
                int index_thumb_path = cursor.getColumnIndex("thumb_path");

                while (cursor.moveToNext()) {
                    result = new SnapshotLabel();
                    result.id = cursor.getString(index_id);
                    result.create_by = cursor.getString(index_create_by);
                    result.update_by = cursor.getString(index_update_by);
                    result.create_time = cursor.getLong(index_create_time);
                    result.update_time = cursor.getLong(index_update_time);
                    result.name = cursor.getString(index_name);
                    result.name_pinyin = cursor.getString(index_name_pinyin);
                    result.description = cursor.getString(index_description);
                    result.userid = cursor.getString(index_userid);
                    result.snapshot_count = cursor.getInt(index_snapshot_count);
                    result.thumb_path = cursor.getString(index_thumb_path);
                    break;
                }
            }

            if(cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * 删除标签
     * @param id
     * @param userid
     * @return
     */
    public boolean deleteLabel(String id, String userid) {
        // Deletes the label and, in the same transaction, its links to snapshots.
        boolean result = false;
        if(database == null) {return result;}

        try {
            database.beginTransaction();

            String whereClause = "id = ?";
            String[] whereArgs = new String[]{id};
            if(userid != null) {
                whereClause = "id = ? and userid = ?";
                whereArgs = new String[]{id,userid};
            }
            // 删除标签
            int retCount = database.delete("snapshot_label", whereClause, whereArgs);
            // Links are removed only when a label row was actually deleted, so a userid that does
            // not own the label leaves both the label and its links in place.
            if(retCount > 0) {
                // 删除标签-快照关联关系
                database.delete("snapshot_label_rel", "labelid = ?", new String[]{id});
            }
            // The transaction is marked successful even when no row matched, so true means the
            // statements ran, not that a label existed.
            database.setTransactionSuccessful();
            result = true;
        } catch (SQLException e) {
            // Only SQLException is caught here; any other exception still rolls back through
            // finally but then propagates to the caller.
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * 添加快照到标签
     * @param labelid
     * @param snapshotids
     * @param userid
     * @return
     */
    public boolean addSnapshotsToLabel(String labelid, List<String> snapshotids, String userid) {
        // Links each snapshot to the label, skipping pairs that already exist, then refreshes the
        // label's count and thumbnail, all inside one transaction.
        boolean result = false;
        if(database == null || labelid == null || labelid.trim().isEmpty()) {return  result;}
        if(snapshotids == null || snapshotids.size() == 0) {return result;}

        try {
            database.beginTransaction();

            for (String snapshotid: snapshotids) {
                  String sql = "select * from snapshot_label_rel where snapshotid = ? and labelid = ?;";
                  String[] args = new String[]{snapshotid, labelid};

                Cursor cursor = database.rawQuery(sql, args);
                // An existing pair is skipped, so repeating a call with the same ids adds no
                // duplicate links; a repeated id within snapshotids is also skipped after its
                // first insert, because that insert is visible to later checks in the same
                // transaction.
                if(cursor.getCount() > 0) {
                    // 关联已存在
                    cursor.close();
                    continue;
                }
                cursor.close();

                long current_time = System.currentTimeMillis();
                ContentValues values =  new ContentValues();
                // The new link id is a random UUID with its hyphens removed, which gives 32 hex
                // characters; creator, updater and both timestamps come from the same call.
                values.put("id", UUID.randomUUID().toString().replaceAll("-",""));
                values.put("create_by", userid);
                values.put("update_by", userid);
                values.put("create_time", current_time);
                values.put("update_time", current_time);
                values.put("snapshotid", snapshotid);
                values.put("labelid", labelid);

                // 数据存在则覆盖,不存在则插入
                long ret = database.replace("snapshot_label_rel", null, values);
                // Throwing jumps to the catch before setTransactionSuccessful, so every link
                // inserted so far in this call is rolled back.
                if(ret == -1) {throw new Exception("sqlite replace error");}
            }

            // 更新标签快照个数
            String sql = "update snapshot_label set snapshot_count = "
                    +"(select count(*) from snapshot_label_rel where labelid = ?) "
                    +"where id = ?";
            database.execSQL(sql, new String[]{labelid,labelid});

            // 更新标签缩略图
            sql = "update snapshot_label set thumb_path =  "
                    +"(select thumb_path from snapshot inner join ("
                    +"select snapshotid from snapshot_label_rel where labelid = ?"
                    +") spt on id = spt.snapshotid order by create_time desc limit 0,1) "
                    +"where id = ?";
            database.execSQL(sql, new String[]{labelid,labelid});

            database.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            // 添加失败,返回false
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * 从标签移除快照
     * @param labelid
     * @param snapshotids
     * @return
     */
    public boolean removeSnapshotsFromLabel(String labelid, List<String> snapshotids) {
        // Deletes each requested link inside one transaction; ids not linked to the label delete
        // nothing and raise no error.
        boolean result = false;
        if(database == null || labelid == null || labelid.trim().isEmpty()) {return  result;}
        if(snapshotids == null || snapshotids.size() == 0) {return result;}

        try {
            database.beginTransaction();

            for (String snapshotid: snapshotids) {
                String sql = "delete from snapshot_label_rel where labelid = ? and snapshotid = ?;";
                String[] args = new String[]{labelid, snapshotid};
                database.execSQL(sql, args);
            }

            // 更新标签快照个数
            String sql = "update snapshot_label set snapshot_count = "
                    +"(select count(*) from snapshot_label_rel where labelid = ?) "
                    +"where id = ?";
            database.execSQL(sql, new String[]{labelid,labelid});

            // 更新标签缩略图
            sql = "update snapshot_label set thumb_path =  "
                    +"(select thumb_path from snapshot inner join ("
                    +"select snapshotid from snapshot_label_rel where labelid = ?"
                    +") spt on id = spt.snapshotid order by create_time desc limit 0,1) "
                    +"where id = ?";
            database.execSQL(sql, new String[]{labelid,labelid});

            database.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            // 移除失败,返回false
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * 查询快照标签
     * @param snapshotids
     * @return
     */
    public ArrayList<SnapshotLabel> queryLabelsForSnapshots(List<String> snapshotids) {
        // Has no database check of its own; with a null handle each queryLabels call returns an
        // empty list, so the result is empty.
        ArrayList<SnapshotLabel> result = new ArrayList<>();
        if(snapshotids == null || snapshotids.size() == 0) {return result;}

        // Keyed by label id so that a label linked to several of the snapshots appears once,
        // keeping the first instance found; as a HashMap it leaves the result order unspecified.
        Map<String,SnapshotLabel> map = new HashMap<>();
        // One query object is reused and only snapshotid changes between calls; the other filters
        // stay unset, so each call returns every label linked to that snapshot.
        SnapshotLabelQuery query = new SnapshotLabelQuery();
        for (int i = 0; i < snapshotids.size(); i++) {
            String snapshotid = snapshotids.get(i);
            query.snapshotid = snapshotid;
            List<SnapshotLabel> labelList = queryLabels(query);
            for (SnapshotLabel label : labelList) {
                if(!map.containsKey(label.id)) {
                    map.put(label.id, label);
                }
            }
        }
        result.addAll(map.values());
        return result;
    }
}
