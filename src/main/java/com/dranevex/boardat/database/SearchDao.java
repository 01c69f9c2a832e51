/*
 * Runs one keyword search over three local tables and merges the hits into a single list of
 * SearchResultItem. searchAll queries snapshot, then snapshot_label, then snapshot_group, in that
 * order. Each query uses a LIKE pattern made by wrapping the keywords in %, and can be narrowed to
 * one userid. Rows are tagged with type 1, 2 or 3 according to their table, and the list keeps
 * that table order. The database handle comes from the DatabaseHelper singleton when the object is
 * constructed.
 */
package com.dranevex.boardat.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dranevex.message.boardat.search.SearchResultItem;

import java.util.ArrayList;

public class SearchDao {
    /**
     * Set once in the constructor; when it is null, searchAll returns an empty list without
     * running any query.
     */
    private SQLiteDatabase database = null;

    public SearchDao() {
        // 获取数据库
        database = DatabaseHelper.getInstance().getDatabase();
    }

    /**
     * 全局搜索
     * @param keywords
     * @param userid
     * @return
     */
    public ArrayList<SearchResultItem> searchAll(String keywords, String userid) {
        // One list is shared by all three queries, so snapshot hits come first, then label hits,
        // then group hits.
        ArrayList<SearchResultItem> result = new ArrayList<SearchResultItem>();
        // Blank or whitespace-only keywords return nothing, because a bare "%%" pattern would
        // match every row.
        if(database == null || keywords == null || keywords.trim().isEmpty()) {return result;}

        // 搜索快照
        String sql = "select id, name, name_pinyin, remark from snapshot where (remark like ? or name like ?)";
        // The same pattern is bound twice, once per placeholder; keywords "trip" become "%trip%"
        // for both, matching a remark or a name that contains the text anywhere.
        String[] args = new String[]{"%"+keywords+"%","%"+keywords+"%"};

        // A null userid searches across all users; the narrowed form puts userid first, so the
        // argument array keeps the same order as the ? marks.
        if(userid != null) {
            sql = "select id, name, name_pinyin, remark from snapshot where userid = ? and (remark like ? or name like ?)";
            args = new String[]{userid,"%"+keywords+"%","%"+keywords+"%"};
        }
        Cursor cursor = database.rawQuery(sql,args);
        if(cursor != null)
        {
            if(cursor.getCount() > 0) {
                int index_id = cursor.getColumnIndex("id");
                int index_name = cursor.getColumnIndex("name");
                int index_name_pinyin = cursor.getColumnIndex("name_pinyin");
                int index_remark = cursor.getColumnIndex("remark");

                while (cursor.moveToNext()) {
                    SearchResultItem item = new SearchResultItem();
                    item.id = cursor.getString(index_id);
                    // Snapshot rows put their remark column into description, because this table
                    // is read for remark rather than description.
                    item.type = 1;
                    item.name = cursor.getString(index_name);
                    item.name_pinyin = cursor.getString(index_name_pinyin);
                    item.description = cursor.getString(index_remark);
                    result.add(item);
                }
            }

            if(cursor != null)
                cursor.close();
        }
        else {
            // A null cursor ends the search here, so the later tables are not queried and only the
            // hits gathered so far are returned.
            return result;
        }

        // 搜索标签
        sql = "select id, name, name_pinyin, description from snapshot_label where name like ?";
        args = new String[]{"%"+keywords+"%"};

        if(userid != null) {
            sql = "select id, name, name_pinyin, description from snapshot_label where userid = ? and name like ?";
            args = new String[]{userid,"%"+keywords+"%"};
        }
        cursor = database.rawQuery(sql,args);
        if(cursor != null)
        {
            if(cursor.getCount() > 0) {
                int index_id = cursor.getColumnIndex("id");
                int index_name = cursor.getColumnIndex("name");
                int index_name_pinyin = cursor.getColumnIndex("name_pinyin");
                int index_description = cursor.getColumnIndex("description");

                while (cursor.moveToNext()) {
                    SearchResultItem item = new SearchResultItem();
                    item.id = cursor.getString(index_id);
                    item.type = 2;
                    item.name = cursor.getString(index_name);
                    item.name_pinyin = cursor.getString(index_name_pinyin);
                    item.description = cursor.getString(index_description);
                    result.add(item);
                }
            }

            if(cursor != null)
                cursor.close();
        }
        else {
            return result;
        }

        // 搜索快照分组
        sql = "select id, name, name_pinyin, description from snapshot_group where name like ?";
        args = new String[]{"%"+keywords+"%"};

        if(userid != null) {
            sql = "select id, name, name_pinyin, description from snapshot_group where userid = ? and name like ?";
            args = new String[]{userid,"%"+keywords+"%"};
        }
        cursor = database.rawQuery(sql,args);
        if(cursor != null)
        {
            if(cursor.getCount() > 0) {
                int index_id = cursor.getColumnIndex("id");
                int index_name = cursor.getColumnIndex("name");
                int index_name_pinyin = cursor.getColumnIndex("name_pinyin");
                int index_description = cursor.getColumnIndex("description");

                while (cursor.moveToNext()) {
                    SearchResultItem item = new SearchResultItem();
                    item.id = cursor.getString(index_id);
                    item.type = 3;
                    item.name = cursor.getString(index_name);
                    item.name_pinyin = cursor.getString(index_name_pinyin);
                    item.description = cursor.getString(index_description);
                    result.add(item);
                }
            }

            if(cursor != null)
                cursor.close();
        }
        else {
            return result;
        }

        return result;
    }
}
