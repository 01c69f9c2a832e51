/*
 * Reads and writes board snapshot records in the local SQLite database taken from the
 * DatabaseHelper singleton, and keeps the related label and group tables in step. findSnapshots
 * and countSnapshots build the same filtered query from a BoardSnapshotQuery, binding values
 * positionally, so a page of results and the total count can be paired. saveSnapshot and
 * updateRemark write single rows inside a transaction. deleteSnapshots removes rows and their
 * relation rows, recomputes the counts and thumbnails of the affected labels and groups, and
 * deletes the image files only after the transaction commits. A non-null userid narrows lookups
 * and writes to rows owned by that user.
 */
package com.dranevex.boardat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dranevex.message.boardat.snapshot.BoardSnapshot;
import com.dranevex.message.boardat.snapshot.BoardSnapshotQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoardSnapshotDao
{

    /**
     * Set once by the constructor; every method checks it and returns its empty default (empty
     * list, 0, null or false) when it is null.
     */
    private SQLiteDatabase db = null;

    public BoardSnapshotDao()
    {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        db = databaseHelper.getDatabase();
    }



    /**
     * Returns an empty list when db or paras is null. Placeholders are appended in a fixed order
     * (label join, group join, then the where filters), and each value is added to lstPara at the
     * same moment, because rawQuery binds the arguments by position.
     */
    public ArrayList<BoardSnapshot> findSnapshots(BoardSnapshotQuery paras)
    {
        ArrayList<BoardSnapshot> resultList = new ArrayList<BoardSnapshot>();

        if (db != null && paras != null)
        {
            List<String> lstPara = new ArrayList<String>();
            StringBuffer strSQL = new StringBuffer();
            strSQL.append("select * from snapshot ");

            if (paras.labelid != null && !paras.labelid.isEmpty())
            {
                // The inner join keeps only snapshots linked to this label; if a group is given as
                // well, a row must be linked to both.
                strSQL.append(" inner join (select snapshotid from snapshot_label_rel where labelid = ?) l on id = l.snapshotid ");

                lstPara.add(paras.labelid);
            }

            if (paras.groupid != null && !paras.groupid.isEmpty())
            {
                strSQL.append(" inner join (select snapshotid from snapshot_group_rel where groupid = ?) g on id = g.snapshotid ");

                lstPara.add(paras.groupid);
            }

            // The always-true condition lets each optional filter below start with "and",
            // whichever of them are present.
            strSQL.append(" where 1 = 1 ");

            if (paras.id != null && !paras.id.isEmpty())
            {
                strSQL.append(" and id = ? ");

                lstPara.add(paras.id);
            }

            if (paras.name != null && !paras.name.isEmpty())
            {
                strSQL.append(" and name like ? ");

                // Wrapping the text in % gives a substring match: name "cat" binds "%cat%" and
                // matches "my cat board".
                lstPara.add("%" + paras.name + "%");
            }

            if (paras.remark != null && !paras.remark.isEmpty())
            {
                strSQL.append(" and remark like ? ");

                lstPara.add("%" + paras.remark + "%");
            }

            if (paras.userid != null && !paras.userid.isEmpty())
            {
                strSQL.append(" and userid = ? ");

                lstPara.add(paras.userid);
            }

            if (paras.boardid != null && !paras.boardid.isEmpty())
            {
                strSQL.append(" and boardid = ? ");

                lstPara.add(paras.boardid);
            }

            // A value of zero or less means no bound on that side; the times are bound as decimal
            // strings.
            if (paras.start_time > 0)
            {
                strSQL.append(" and create_time >= ? ");

                lstPara.add(paras.start_time + "");
            }

            if (paras.end_time > 0)
            {
                strSQL.append(" and create_time <= ? ");

                lstPara.add(paras.end_time + "");
            }

            // only a plain column name may go into the order clause
            if (paras.orderby != null && paras.orderby.matches("[A-Za-z_][A-Za-z0-9_.]*"))
            {
                // orderon 0 sorts ascending and 1 descending; any other value adds no order
                // clause, so row order is left to SQLite.
                if (paras.orderon == 0)
                {
                    strSQL.append(" order by " + paras.orderby + " ASC ");
                }
                else if (paras.orderon == 1)
                {
                    strSQL.append(" order by " + paras.orderby + " DESC ");
                }
            }

            // page_index counts from 1, giving the form "limit offset,count": page_index 3 with
            // page_size 20 yields "limit 40,20", rows 41 to 60. If either value is zero or less,
            // every matching row is returned.
            if (paras.page_size > 0 && paras.page_index > 0)
            {
                strSQL.append(
                        " limit " + ((paras.page_index - 1) * paras.page_size) + "," + paras.page_size);
            }


            // The argument array follows lstPara order, which matches the order of the ? marks
            // appended above. An error thrown by rawQuery is not caught here and reaches the
            // caller.
            Cursor cursor = db.rawQuery(strSQL.toString(), lstPara.toArray(new String[0]));
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    // Column indexes are looked up once per cursor rather than once per row; they
                    // depend on the select * result, which also holds the joined snapshotid
                    // columns when a label or group filter is used.
                    int idIndex = cursor.getColumnIndex("id");
                    int create_byIndex = cursor.getColumnIndex("create_by");
                    int update_byIndex = cursor.getColumnIndex("update_by");
                    int create_timeIndex = cursor.getColumnIndex("create_time");
                    int update_timeIndex = cursor.getColumnIndex("update_time");

                    int nameIndex = cursor.getColumnIndex("name");
                    int remarkIndex = cursor.getColumnIndex("remark");
                    int pathIndex = cursor.getColumnIndex("path");
                    int thumb_pathIndex = cursor.getColumnIndex("thumb_path");
                    int boardidIndex = cursor.getColumnIndex("boardid");
                    int useridIndex = cursor.getColumnIndex("userid");
                    int flagIndex = cursor.getColumnIndex("flag");

                    while (cursor.moveToNext())
                    {
                        BoardSnapshot snapshot = new BoardSnapshot();
                        snapshot.id = cursor.getString(idIndex);
                        snapshot.create_by = cursor.getString(create_byIndex);
                        snapshot.update_by = cursor.getString(update_byIndex);
                        snapshot.create_time = cursor.getLong(create_timeIndex);
                        snapshot.update_time = cursor.getLong(update_timeIndex);

                        snapshot.name = cursor.getString(nameIndex);
                        snapshot.remark = cursor.getString(remarkIndex);
                        snapshot.path = cursor.getString(pathIndex);
                        snapshot.thumb_path = cursor.getString(thumb_pathIndex);
                        snapshot.boardid = cursor.getString(boardidIndex);
                        snapshot.userid = cursor.getString(useridIndex);
                        snapshot.flag = cursor.getString(flagIndex);

                        resultList.add(snapshot);
                    }
                }

                cursor.close();
            }
        }

        return resultList;
    }

    /**
     * Applies the same joins and filters as findSnapshots but no order or limit, so the result is
     * the total across all pages. Both methods must keep their filters in step, or page counts
     * will not match the listed rows. Returns 0 when db or paras is null.
     */
    public int countSnapshots(BoardSnapshotQuery paras)
    {
        int result = 0;

        if (db != null && paras != null)
        {
            List<String> lstPara = new ArrayList<String>();
            StringBuffer strSQL = new StringBuffer();
            strSQL.append("select count(*) from snapshot ");

            if (paras.labelid != null && !paras.labelid.isEmpty())
            {
                strSQL.append(" inner join (select snapshotid from snapshot_label_rel where labelid = ?) l on id = l.snapshotid ");

                lstPara.add(paras.labelid);
            }

            if (paras.groupid != null && !paras.groupid.isEmpty())
            {
                strSQL.append(" inner join (select snapshotid from snapshot_group_rel where groupid = ?) g on id = g.snapshotid ");

                lstPara.add(paras.groupid);
            }

            strSQL.append(" where 1 = 1 ");

            if (paras.id != null && !paras.id.isEmpty())
            {
                strSQL.append(" and id = ? ");

                lstPara.add(paras.id);
            }

            if (paras.name != null && !paras.name.isEmpty())
            {
                strSQL.append(" and name like ? ");

                lstPara.add("%" + paras.name + "%");
            }

            if (paras.remark != null && !paras.remark.isEmpty())
            {
                strSQL.append(" and remark like ? ");

                lstPara.add("%" + paras.remark + "%");
            }

            if (paras.userid != null && !paras.userid.isEmpty())
            {
                strSQL.append(" and userid = ? ");

                lstPara.add(paras.userid);
            }

            if (paras.boardid != null && !paras.boardid.isEmpty())
            {
                strSQL.append(" and boardid = ? ");

                lstPara.add(paras.boardid);
            }

            if (paras.start_time > 0)
            {
                strSQL.append(" and create_time >= ? ");

                lstPara.add(paras.start_time + "");
            }

            if (paras.end_time > 0)
            {
                strSQL.append(" and create_time <= ? ");

                lstPara.add(paras.end_time + "");
            }


            Cursor cursor = db.rawQuery(strSQL.toString(), lstPara.toArray(new String[0]));
            if (cursor != null)
            {
                // count(*) yields a single row; the loop just reads that value, leaving 0 if no
                // row comes back.
                while (cursor.moveToNext())
                {
                    result = cursor.getInt(0);
                }

                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns null when db is null, id is null or blank, or no row matches. A null userid matches
     * any owner; otherwise the row must also belong to that user.
     */
    public BoardSnapshot findSnapshot(String id, String userid)
    {
        BoardSnapshot result = null;

        if (db != null && id != null && !id.trim().isEmpty())
        {
            Cursor cursor = null;

            if (userid == null)
            {
                cursor = db.rawQuery("select * from snapshot where id = ?;", new String[]{id});

            }
            else
            {
                cursor = db.rawQuery("select * from snapshot where id = ? and userid = ?;",
                        new String[]{id, userid});
            }


            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    int idIndex = cursor.getColumnIndex("id");
                    int create_byIndex = cursor.getColumnIndex("create_by");
                    int update_byIndex = cursor.getColumnIndex("update_by");
                    int create_timeIndex = cursor.getColumnIndex("create_time");
                    int update_timeIndex = cursor.getColumnIndex("update_time");

                    int nameIndex = cursor.getColumnIndex("name");
                    int remarkIndex = cursor.getColumnIndex("remark");
                    int pathIndex = cursor.getColumnIndex("path");
                    int thumb_pathIndex = cursor.getColumnIndex("thumb_path");
                    int boardidIndex = cursor.getColumnIndex("boardid");
                    int useridIndex = cursor.getColumnIndex("userid");
                    int flagIndex = cursor.getColumnIndex("flag");

                    // Only the first matching row is read, so the lookup relies on id picking out
                    // one snapshot.
                    if (cursor.moveToNext())
                    {
                        BoardSnapshot snapshot = new BoardSnapshot();
                        snapshot.id = cursor.getString(idIndex);
                        snapshot.create_by = cursor.getString(create_byIndex);
                        snapshot.update_by = cursor.getString(update_byIndex);
                        snapshot.create_time = cursor.getLong(create_timeIndex);
                        snapshot.update_time = cursor.getLong(update_timeIndex);

                        snapshot.name = cursor.getString(nameIndex);
                        snapshot.remark = cursor.getString(remarkIndex);
                        snapshot.path = cursor.getString(pathIndex);
                        snapshot.thumb_path = cursor.getString(thumb_pathIndex);
                        snapshot.boardid = cursor.getString(boardidIndex);
                        snapshot.userid = cursor.getString(useridIndex);
                        snapshot.flag = cursor.getString(flagIndex);

                        result = snapshot;
                    }
                }

                cursor.close();
            }
        }

        return result;
    }

    /**
     * replace inserts the row, or deletes a conflicting row and inserts this one, so saving an
     * existing id overwrites all listed columns. Returns false when snapshot is null, the
     * database is missing, or the write fails.
     */
    public boolean saveSnapshot(BoardSnapshot snapshot)
    {
        boolean result = false;

        if (db != null && snapshot != null)
        {
            ContentValues values = new ContentValues();
            // Every column is written, including nulls, so a field left unset on the snapshot
            // clears that column when an existing id is replaced.
            values.put("id", snapshot.id);
            values.put("create_by", snapshot.create_by);
            values.put("update_by", snapshot.update_by);
            values.put("create_time", snapshot.create_time);
            values.put("update_time", snapshot.update_time);

            values.put("name", snapshot.name);
            values.put("remark", snapshot.remark);
            values.put("path", snapshot.path);
            values.put("thumb_path", snapshot.thumb_path);
            values.put("boardid", snapshot.boardid);
            values.put("userid", snapshot.userid);
            values.put("flag", snapshot.flag);

            try
            {
                db.beginTransaction();

                // replace returns -1 when the row could not be written; the transaction is then
                // left unmarked and rolled back.
                long rowid = db.replace("snapshot", null, values);

                if (rowid != -1)
                {
                    db.setTransactionSuccessful();

                    result = true;
                }
            }
            catch (Exception ex)
            {
                // a failed write is reported as false
            }
            finally
            {
                // endTransaction always runs; it commits only when setTransactionSuccessful was
                // reached, and otherwise rolls back.
                db.endTransaction();
            }
        }

        return result;
    }

    /**
     * Deletes each listed snapshot together with its label and group links, refreshes the affected
     * labels and groups, then removes the snapshot's files. lstID must be non-null, since the loop
     * iterates it directly. Returns true only when the whole transaction commits, even if none of
     * the ids matched a row.
     */
    public boolean deleteSnapshots(List<String> lstID, String userid)
    {
        boolean result = false;

        if (db != null)
        {
            // Paths are gathered during the transaction and deleted only after it commits, so a
            // rollback never leaves rows that point at missing files.
            List<String> removingPaths = new ArrayList<String>();

            // The maps serve as sets: a label or group shared by several deleted snapshots is
            // recomputed just once.
            Map<String, String> mapLabelID = new HashMap<String, String>();
            Map<String, String> mapGroupID = new HashMap<String, String>();

            try
            {
                db.beginTransaction();

                for (String id : lstID)
                {
                    Cursor pathCursor = null;

                    // With a userid, an id owned by another user matches no row, so rowCount stays
                    // 0 and neither the row nor its relation rows are touched.
                    if (userid == null)
                    {
                        pathCursor = db.rawQuery("select path, thumb_path from snapshot where id = ?",
                                new String[]{id});
                    }
                    else
                    {
                        pathCursor = db.rawQuery(
                                "select path, thumb_path from snapshot where id = ? and userid = ?",
                                new String[]{id, userid});
                    }

                    if (pathCursor != null)
                    {
                        int rowCount = 0;
                        while (pathCursor.moveToNext())
                        {
                            String sqlite_path = pathCursor.getString(0);
                            String sqlite_thumb_path = pathCursor.getString(1);

                            // Both the image path and the thumbnail path are queued; either may be
                            // null, which the file loop later skips.
                            removingPaths.add(sqlite_path);
                            removingPaths.add(sqlite_thumb_path);

                            rowCount++;
                        }

                        pathCursor.close();

                        // Only ids that were found get their row and relation rows deleted;
                        // unknown ids are skipped without error.
                        if (rowCount != 0)
                        {
                            //删除记录
                            if (userid == null)
                            {
                                db.execSQL("delete from snapshot where id = ?;", new String[]{id});
                            }
                            else
                            {
                                db.execSQL("delete from snapshot where id = ? and userid = ?;",
                                        new String[]{id, userid});
                            }

                            //查询标签
                            Cursor labelCursor = db.rawQuery(
                                    "select labelid from snapshot_label_rel where snapshotid = ?;",
                                    new String[]{id});
                            // The linked label ids are read before the relation rows are deleted
                            // just below, since they cannot be found afterwards.
                            if (labelCursor != null)
                            {
                                while (labelCursor.moveToNext())
                                {
                                    String labelid = labelCursor.getString(0);
                                    if (labelid != null)
                                    {
                                        mapLabelID.put(labelid, "");
                                    }
                                }

                                labelCursor.close();
                            }

                            //删除标签关系
                            db.delete("snapshot_label_rel", "snapshotid = ?", new String[]{id});

                            //查询分组
                            Cursor groupCursor = db.rawQuery(
                                    "select groupid from snapshot_group_rel where snapshotid = ?;",
                                    new String[]{id});
                            // Same read-before-delete order as the labels, for the group links.
                            if (groupCursor != null)
                            {
                                while (groupCursor.moveToNext())
                                {
                                    String groupid = groupCursor.getString(0);
                                    if (groupid != null)
                                    {
                                        mapGroupID.put(groupid, "");
                                    }
                                }

                                groupCursor.close();
                            }

                            //删除分组关系
                            db.delete("snapshot_group_rel", "snapshotid = ?", new String[]{id});
                        }
                    }
                }

                //更新标签
                for (String labelid : mapLabelID.keySet())
                {
                    //更新总数
                    db.execSQL(
                            "update snapshot_label set snapshot_count = (select count(*) from snapshot_label_rel where labelid = ?) where id = ?",
                            new String[]{labelid, labelid});

                    //更新缩略图
                    db.execSQL(
                            "update snapshot_label set thumb_path =  (select thumb_path from snapshot inner join (select snapshotid from snapshot_label_rel where labelid = ?) spt on id = spt.snapshotid order by create_time desc limit 0,1) where id = ?",
                            new String[]{labelid, labelid});
                }

                //更新分组
                for (String groupid : mapGroupID.keySet())
                {
                    //更新总数
                    db.execSQL(
                            "update snapshot_group set snapshot_count = (select count(*) from snapshot_group_rel where groupid = ?) where id = ?",
                            new String[]{groupid, groupid});

                    //更新缩略图
                    db.execSQL(
                            "update snapshot_group set thumb_path =  (select thumb_path from snapshot inner join (select snapshotid from snapshot_group_rel where groupid = ?) spt on id = spt.snapshotid order by create_time desc limit 0,1) where id = ?",
                            new String[]{groupid, groupid});
                }


                // The recounts above run after every relation row is gone, so each label and group
                // count reflects the final state, and each thumbnail becomes that of its newest
                // remaining snapshot by create_time, or null when none are left.
                db.setTransactionSuccessful();

                result = true;
            }
            catch (SQLException ex)
            {
                // Only SQLException is caught here: it is printed, result stays false, the
                // transaction rolls back in finally and no files are deleted. Other exceptions
                // still roll back but reach the caller.
                ex.printStackTrace();
            }
            finally
            {
                db.endTransaction();
            }

            // Files are removed only after a commit. The return value of file.delete is ignored,
            // so a file that cannot be removed does not change the result.
            if (result)
            {
                //删除资料
                for (String path : removingPaths)
                {
                    if (path != null)
                    {
                        File file = new File(path);
                        if (file.exists())
                        {
                            file.delete();
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns false when db is null or id is blank. It returns true after any statement that runs
     * without error, even if no row matched id (and userid), because the number of changed rows is
     * not checked.
     */
    public boolean updateRemark(String id, String remark, String userid)
    {
        boolean result = false;

        if (db != null && id != null && !id.trim().isEmpty())
        {
            try
            {
                db.beginTransaction();

                if (userid == null)
                {
                    db.execSQL("update snapshot set remark = ? where id = ?;",
                            new String[]{remark, id});
                }
                else
                {
                    db.execSQL("update snapshot set remark = ? where id = ? and userid = ?;",
                            new String[]{remark, id, userid});
                }

                db.setTransactionSuccessful();

                result = true;
            }
            catch (SQLException e)
            {
                // Returning from the catch still runs the finally block, which rolls back because
                // the transaction was never marked successful.
                return result;
            }
            finally
            {
                db.endTransaction();
            }
        }

        return  result;
    }
}
