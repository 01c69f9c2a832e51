/*
 * Reads and writes snapshot records in the local SQLite database obtained from DBUtil, mapping
 * rows to BoardSnapshot objects. query and count build the same filtered SQL from a
 * BoardSnapshotQuery, appending one clause and one bound argument for each field that is set, so a
 * page of results and the total it comes from stay consistent; only query adds ordering and
 * paging. Writes go through replace or through statements scoped by userid. The batch delete also
 * removes label and group relations and recomputes their counts in one transaction, and only then
 * deletes the image files named by the removed rows.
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
import java.util.List;

public class SnapshotDao {
    /**
     * Shared handle taken once from the DBUtil singleton in the constructor; query, count,
     * saveOrUpdate and updateRemark return their empty result (empty list, 0 or false) when it is
     * null.
     */
    private SQLiteDatabase db = null;

    /**
     * Known snapshot columns; query splices an order-by name into the SQL only if it matches one
     * of these, because a column name cannot be passed as a bound argument.
     */
    private static final String[] SNAPSHOT_COLUMNS = {
            "id", "create_by", "update_by", "create_time", "update_time",
            "name", "remark", "path", "thumb_path", "boardid", "userid"
    };


    public SnapshotDao() {
        db = DBUtil.getInstance().getDb();
    }

    /**
     * Returns the matching snapshots, or an empty list when the database or query is null or
     * nothing matches. Each non-empty filter appends its clause and pushes its argument in the
     * same order, which keeps the placeholders and argslist aligned.
     */
    public ArrayList<BoardSnapshot> query(BoardSnapshotQuery query) {
        ArrayList<BoardSnapshot> list = new ArrayList<BoardSnapshot>();

        if (db != null && query != null) {
            ArrayList<String> argslist = new ArrayList<>();
            StringBuffer buffer = new StringBuffer();
            buffer.append("select * from snapshot ");
            // A label filter inner-joins the snapshot ids related to that label, dropping
            // unrelated snapshots; when a group filter is also set, a snapshot must belong to
            // both.
            if (query.labelid != null && !query.labelid.isEmpty()) {
                buffer.append(" inner join (select snapshotid from snapshot_label_rel where labelid = ?) l on id = l.snapshotid ");
                argslist.add(query.labelid);
            }

            if (query.groupid != null && !query.groupid.isEmpty()) {
                buffer.append(" inner join (select snapshotid from snapshot_group_rel where groupid = ?) g on id = g.snapshotid ");
                argslist.add(query.groupid);
            }
            // An always-true condition, so every following filter can begin with "and" whether or
            // not an earlier filter was added.
            buffer.append(" where 1 = 1 ");
            if (query.id != null && !query.id.isEmpty()) {
                buffer.append(" and id = ? ");
                argslist.add(query.id);
            }
            if (query.name != null && !query.name.isEmpty()) {
                buffer.append(" and name like ? ");
                // Wrapped in % for a substring match; for example, name "plan" matches "Q1
                // planning".
                argslist.add("%" + query.name + "%");
            }
            if (query.remark != null && !query.remark.isEmpty()) {
                buffer.append(" and remark like ? ");
                argslist.add("%" + query.remark + "%");
            }

            if (query.userid != null && !query.userid.isEmpty()) {
                buffer.append(" and userid = ? ");
                argslist.add(query.userid);
            }

            if (query.boardid != null && !query.boardid.isEmpty()) {
                buffer.append(" and boardid = ? ");
                argslist.add(query.boardid);
            }

            // Time bounds are inclusive and compared against create_time; a value of 0 or less
            // leaves that side open.
            if (query.start_time > 0) {
                buffer.append(" and create_time >= ? ");
                argslist.add("" + query.start_time);
            }

            if (query.end_time > 0) {
                buffer.append(" and create_time <= ? ");
                argslist.add("" + query.end_time);
            }

            if (query.orderby != null && isSnapshotColumn(query.orderby)) {
                // orderon 0 sorts ascending and 1 sorts descending; any other value, or a name
                // that is not a known column, leaves the order unspecified.
                if (query.orderon == 0) {
                    buffer.append(" order by " + query.orderby + " ASC ");
                } else if (query.orderon == 1) {
                    buffer.append(" order by " + query.orderby + " DESC ");
                }
            }

            // Paging is 1-based and needs both values positive, otherwise all rows are returned;
            // for example, page_index 3 with page_size 20 gives limit 40,20, which is rows 41 to
            // 60.
            if (query.page_size > 0 && query.page_index > 0) {
                buffer.append(" limit " + (query.page_index - 1) * query.page_size + "," + query.page_size);
            }
            Cursor cursor = db.rawQuery(buffer.toString(), argslist.toArray(new String[]{}));
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Column indices are resolved once by name before the loop instead of once per
                    // row.
                    int id_index = cursor.getColumnIndex("id");
                    int create_by_index = cursor.getColumnIndex("create_by");
                    int update_by_index = cursor.getColumnIndex("update_by");
                    int create_time_index = cursor.getColumnIndex("create_time");
                    int update_time_index = cursor.getColumnIndex("update_time");
                    int name_index = cursor.getColumnIndex("name");
                    int remark_index = cursor.getColumnIndex("remark");
                    int path_index = cursor.getColumnIndex("path");
                    int thumb_path_index = cursor.getColumnIndex("thumb_path");
                    int boardid_index = cursor.getColumnIndex("boardid");
                    int userid_index = cursor.getColumnIndex("userid");

                    while (cursor.moveToNext()) {
                        BoardSnapshot item = new BoardSnapshot();
                        item.id = cursor.getString(id_index);
                        item.create_by = cursor.getString(create_by_index);
                        item.update_by = cursor.getString(update_by_index);
                        item.create_time = cursor.getLong(create_time_index);
                        item.update_time = cursor.getLong(update_time_index);
                        item.name = cursor.getString(name_index);
                        item.remark = cursor.getString(remark_index);
                        item.path = cursor.getString(path_index);
                        item.thumb_path = cursor.getString(thumb_path_index);
                        item.boardid = cursor.getString(boardid_index);
                        item.userid = cursor.getString(userid_index);
                        list.add(item);
                    }
                }
                cursor.close();
            }
        }


        return list;
    }

    /**
     * Counts the rows matching the same filters as query but ignores ordering and paging, so it
     * gives the total across all pages; returns 0 when the database or query is null. This filter
     * block must stay in step with the one in query.
     */
    public int count(BoardSnapshotQuery query) {
        int count = 0;

        if (db != null && query != null) {
            ArrayList<String> argslist = new ArrayList<>();
            StringBuffer buffer = new StringBuffer();

            buffer.append("select count(*) from snapshot ");

            if (query.labelid != null && !query.labelid.isEmpty()) {
                buffer.append(" inner join (select snapshotid from snapshot_label_rel where labelid = ?) l on id = l.snapshotid ");
                argslist.add(query.labelid);
            }

            if (query.groupid != null && !query.groupid.isEmpty()) {
                buffer.append(" inner join (select snapshotid from snapshot_group_rel where groupid = ?) g on id = g.snapshotid ");
                argslist.add(query.groupid);
            }
            buffer.append(" where 1 = 1 ");
            if (query.id != null && !query.id.isEmpty()) {
                buffer.append(" and id = ? ");
                argslist.add(query.id);
            }
            if (query.name != null && !query.name.isEmpty()) {
                buffer.append(" and name like ? ");
                argslist.add("%" + query.name + "%");
            }
            if (query.remark != null && !query.remark.isEmpty()) {
                buffer.append(" and remark like ? ");
                argslist.add("%" + query.remark + "%");
            }

            if (query.userid != null && !query.userid.isEmpty()) {
                buffer.append(" and userid = ? ");
                argslist.add(query.userid);
            }

            if (query.boardid != null && !query.boardid.isEmpty()) {
                buffer.append(" and boardid = ? ");
                argslist.add(query.boardid);
            }

            if (query.start_time > 0) {
                buffer.append(" and create_time >= ? ");
                argslist.add("" + query.start_time);
            }

            if (query.end_time > 0) {
                buffer.append(" and create_time <= ? ");
                argslist.add("" + query.end_time);
            }

            Cursor cursor = db.rawQuery(buffer.toString(), argslist.toArray(new String[]{}));
            if (cursor != null) {
                // count(*) yields a single row, so the loop reads one value; if no row comes back,
                // count stays 0.
                while (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Writes every column of the item with replace, which inserts the row or replaces a row it
     * conflicts with on a unique constraint. replace returns -1 on failure, which becomes false; a
     * null item or database also gives false.
     */
    public boolean saveOrUpdate(BoardSnapshot item) {
        boolean result = false;
        if (db != null && item != null) {
            ContentValues cv = new ContentValues();
            cv.put("id", item.id);
            cv.put("create_by", item.create_by);
            cv.put("update_by", item.update_by);
            cv.put("create_time", item.create_time);
            cv.put("update_time", item.update_time);
            cv.put("name", item.name);
            cv.put("remark", item.remark);
            cv.put("path", item.path);
            cv.put("thumb_path", item.thumb_path);
            cv.put("boardid", item.boardid);
            cv.put("userid", item.userid);

            long ret = db.replace("snapshot", null, cv);
            if (ret != -1) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Deletes one snapshot row only if it belongs to userid. Returns false only on SQLException,
     * so a call that matches no row still returns true. Unlike the list overload, this leaves
     * relations and files as they are.
     */
    public boolean delete(String id, String userid) {
        boolean result = true;

        try {
            db.execSQL("delete from snapshot where id = ? and userid = ?;", new String[]{id, userid});
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }


    /**
     * Deletes each listed snapshot owned by userid, together with its label and group relations,
     * in one transaction, and recomputes snapshot_count for each affected label and group. Ids
     * with no row for that user are skipped. Image files are deleted only after a successful
     * commit, so a rollback leaves every file in place.
     */
    public boolean delete(List<String> idList, String userid) {
        List<String> paths = new ArrayList<>();

        boolean result = true;
        try {
            db.beginTransaction();
            for (String id: idList) {
                // Looking up the paths also confirms ownership: if no row matches id and userid,
                // continue moves on without touching that id's relations.
                Cursor cursor_path = db.rawQuery("select path, thumb_path from snapshot where id = ? and userid = ?", new String[]{id, userid});

                if (cursor_path != null) {
                    if (cursor_path.moveToNext()) {
                        String path = cursor_path.getString(0);
                        String thumb_path = cursor_path.getString(1);
                        // Two entries are added per snapshot: the image and its thumbnail.
                        paths.add(path);
                        paths.add(thumb_path);
                        cursor_path.close();
                    } else {
                        cursor_path.close();
                        continue;
                    }
                } else {
                    continue;
                }

                db.execSQL("delete from snapshot where id = ? and userid = ?;", new String[]{id, userid});

                // Label ids are read before their relation rows are deleted, so each affected
                // label can have its count recomputed afterwards.
                Cursor cursor_label = db.rawQuery("select labelid from snapshot_label_rel where snapshotid = ?;", new String[]{id});
                if (cursor_label != null) {
                    if (cursor_label.getCount() > 0) {
                        db.delete("snapshot_label_rel", "snapshotid = ?", new String[]{id});
                        while (cursor_label.moveToNext()) {
                            String labelid = cursor_label.getString(0);
                            // The label id fills both placeholders: the number of remaining
                            // relations for that label is stored on the snapshot_label row whose
                            // id is that label id.
                            db.execSQL("update snapshot_label set snapshot_count = (select count(*) from snapshot_label_rel where labelid = ?) where id = ?",
                                    new String[]{labelid, labelid});
                        }
                    }
                    cursor_label.close();
                }

                // Groups go through the same steps as labels: read the group ids, delete the
                // relations, then recount each group.
                Cursor cursor_group = db.rawQuery("select groupid from snapshot_group_rel where snapshotid = ?;", new String[]{id});
                if (cursor_group != null) {
                    if (cursor_group.getCount() > 0) {
                        db.delete("snapshot_group_rel", "snapshotid = ?", new String[]{id});
                        while (cursor_group.moveToNext()) {
                            String groupid = cursor_group.getString(0);
                            db.execSQL("update snapshot_group set snapshot_count = (select count(*) from snapshot_group_rel where groupid = ?) where id = ?",
                                    new String[]{groupid, groupid});
                        }
                    }
                    cursor_group.close();
                }
            }

            // Marks the transaction for commit; if an SQLException is thrown before this,
            // endTransaction rolls back every deletion in the batch.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        } finally {
            db.endTransaction();
        }

        // Files are removed only after the commit. exists skips files that are already gone, and
        // the result of file.delete is not checked, so failing to remove a file does not change
        // the return value.
        if (result) {
            for (String path : paths) {
                // A snapshot saved without a thumbnail gives a null path.
                if (path == null) {
                    continue;
                }
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        return result;
    }

    /**
     * Matches the trimmed name against SNAPSHOT_COLUMNS ignoring case, so " Name " is accepted as
     * name.
     */
    private static boolean isSnapshotColumn(String name) {
        String column = name.trim();
        for (String c : SNAPSHOT_COLUMNS) {
            if (c.equalsIgnoreCase(column)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the remark of a snapshot owned by userid; returns false for a null database or a null
     * or blank id. execSQL reports no row count, so true means only that the statement ran, even
     * if no row matched.
     */
    public boolean updateRemark(String snapshotid, String remark, String userid) {
        boolean result = false;

        if (db != null) {
            if (snapshotid != null && !snapshotid.trim().isEmpty()) {
                db.execSQL("update snapshot set remark = ? where id = ? and userid = ?;", new String[]{remark, snapshotid, userid});
                result = true;
            }
        }
        return result;
    }
}
