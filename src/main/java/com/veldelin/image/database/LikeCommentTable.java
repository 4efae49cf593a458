/*
 * Records liked ids in the like_comment table, one row per id, with the image id it belongs to and
 * a like flag of 1. It uses the database handle given to its constructor, while the static
 * createTable and dropTable only return SQL that ImageDatabaseHelper executes. insert, exists and
 * deleteById act on one id, and listIdsByImageId gathers all ids stored under one image.
 */
package com.veldelin.image.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LikeCommentTable {

    private SQLiteDatabase database;
    
    public LikeCommentTable(SQLiteDatabase database) {
        this.database = database;
    }
    
    public static String dropTable() {
        return SqlBuilder.dropTableSql(TABLE);
    }
    
    /**
     * Column order in the generated statement follows HashMap iteration, not the order of the put
     * calls; reads look columns up by name, so the order has no effect.
     */
    public static String createTable() {
        HashMap<String, String> sqlMap = new HashMap<String, String>();
        sqlMap.put(COLUMN_ID, "integer PRIMARY KEY"); // 编号
        sqlMap.put(COLUMN_IMAGEID, "integer"); // 图片id
        sqlMap.put(COLUMN_ISLIKE, "integer"); // 是否喜欢
        return SqlBuilder.createTableSql(TABLE, sqlMap);
    }
    
    public int deleteById(int id) {
        // Returns the number of rows removed, which is 0 if the id was never stored.
        return database.delete(TABLE, COLUMN_ID + "=" + id, null);
    }
    
    /**
     * Returns false if the id is already stored: the duplicate primary key makes insertOrThrow
     * raise SQLiteConstraintException, which is caught and printed. Other SQL errors reach the
     * caller.
     */
    public boolean insert(int id, int imageId) {
        boolean result = false;
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_IMAGEID, imageId);
        values.put(COLUMN_ISLIKE, 1);
        try {
            long row = database.insertOrThrow(TABLE, null, values);
            if (-1 != row) {
                result = true;
            } else {
                Log.e("LikeCommentTable",
                        "Insert a new item failed! id = " + id);
            }
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean exists(int id) {
        boolean result = false;
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM " + TABLE + " WHERE "
                    + COLUMN_ID + "=" + id + ";";
            cursor = database.rawQuery(sql, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                result = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
    
    public List<Integer> listIdsByImageId(int imageId) {
        Cursor cursor = null;
        List<Integer> ids = new ArrayList<Integer>();
        try {
            String sql = "SELECT * FROM " + TABLE + " WHERE "
                    + COLUMN_IMAGEID + "=" + imageId + ";";
            cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    Log.i("LikeCommentTable", "cursor is null");
                } else {
                    int idColumn = cursor.getColumnIndex(COLUMN_ID);
                    int likeColumn = cursor.getColumnIndex(COLUMN_ISLIKE);
                    do {
                        int id = cursor.getInt(idColumn);
                        // 喜欢标记被读取但不参与筛选
                        cursor.getInt(likeColumn);
                        // Inserting at index 0 reverses cursor order, so ids read as 4, 8, 15 come
                        // back as [15, 8, 4]. No matching rows give an empty list; an exception
                        // mid-read is printed, and the ids read up to then are returned.
                        ids.add(0, id);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }
    
    public static final String TABLE = "like_comment";
    
    public static final String COLUMN_ID     = "_id"; // 编号
    public static final String COLUMN_IMAGEID     = "image_id"; // 图片id
    public static final String COLUMN_ISLIKE     = "like"; // 是否喜欢
    
}
