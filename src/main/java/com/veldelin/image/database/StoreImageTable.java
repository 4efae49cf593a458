/*
 * Saves full Picture records in the store_image table and rebuilds Picture objects from them. Each
 * instance wraps the database handle passed in, while the static createTable and dropTable only
 * return SQL that ImageDatabaseHelper executes. insertImage copies sixteen Picture fields into
 * matching columns, hasId and deleteImage work by picture id, and queryAll reads every row back
 * into a list in reverse of the cursor's order.
 */
package com.veldelin.image.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.veldelin.image.model.Picture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreImageTable {
    
    private SQLiteDatabase database;
    
    public StoreImageTable(SQLiteDatabase database) {
        this.database = database;
    }
    
    public static String dropTable() {
        return SqlBuilder.dropTableSql(TABLE);
    }
    
    /**
     * Each column here maps to one Picture field that insertImage writes and queryAll reads.
     * Adding a field means updating all three places and raising the version in DatabaseManager,
     * because CREATE TABLE IF NOT EXISTS leaves an existing table unchanged.
     */
    public static String createTable() {
        HashMap<String, String> sqlMap = new HashMap<String, String>();
        sqlMap.put(COLUMN_ID, "integer PRIMARY KEY"); // ID
        sqlMap.put(COLUMN_TITLE, "text"); // 标题
        sqlMap.put(COLUMN_CLICKCOUNT, "integer"); // 点击数
        sqlMap.put(COLUMN_DATE, "text"); // 发布时间
        sqlMap.put(COLUMN_AUTHOR, "text"); // 作者
        sqlMap.put(COLUMN_CATEGORY, "text"); // 类别
        sqlMap.put(COLUMN_CATEGORYID, "integer"); // 类别ID
        sqlMap.put(COLUMN_LIKECOUNT, "integer"); // 喜欢数
        sqlMap.put(COLUMN_WIDTH, "integer"); // 宽度
        sqlMap.put(COLUMN_HEIGHT, "integer"); // 高度
        sqlMap.put(COLUMN_IMAGE, "text"); // 图片
        sqlMap.put(COLUMN_THUMBNAIL, "text"); // 缩略图
        sqlMap.put(COLUMN_COMMENT, "integer"); // 评论数
        sqlMap.put(COLUMN_REPLYAUTHOR, "text"); // 神回复作者
        sqlMap.put(COLUMN_REPLYCONTENT, "text"); // 神回复内容
        sqlMap.put(COLUMN_REPLYID, "text"); // 神回复ID
        return SqlBuilder.createTableSql(TABLE, sqlMap);
    }
    
    public boolean hasId(int id) {
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM " + TABLE + " WHERE "
                    + COLUMN_ID + "=" + id + ";";
            cursor = database.rawQuery(sql, null);
            // Returning from inside try still runs finally, so the cursor is closed after
            // moveToFirst decides the result; the result is true only when at least one row
            // matched.
            return (cursor != null) && cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes one Picture as a new row and returns true on success; a null picture returns false
     * without touching the database.
     */
    public boolean insertImage(Picture picture) {
        if (picture != null) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID, picture.id);
            values.put(COLUMN_TITLE, picture.title);
            values.put(COLUMN_CLICKCOUNT, picture.clickCount);
            // The date is stored as whatever text getDate returns and is handed back to setDate in
            // queryAll, so the two must agree on the format.
            values.put(COLUMN_DATE, picture.getDate());
            values.put(COLUMN_AUTHOR, picture.author);
            values.put(COLUMN_CATEGORY, picture.category);
            values.put(COLUMN_CATEGORYID, picture.categoryId);
            values.put(COLUMN_LIKECOUNT, picture.likeCount);
            values.put(COLUMN_WIDTH, picture.width);
            values.put(COLUMN_HEIGHT, picture.height);
            values.put(COLUMN_IMAGE, picture.imageUrl);
            values.put(COLUMN_THUMBNAIL, picture.thumbnailUrl);
            values.put(COLUMN_COMMENT, picture.commentCount);
            values.put(COLUMN_REPLYAUTHOR, picture.replyAuthor);
            values.put(COLUMN_REPLYCONTENT, picture.replyContent);
            values.put(COLUMN_REPLYID, picture.replyId);
            try {
                // COLUMN_AUTHOR is the null column hack SQLite needs only when values is empty,
                // which cannot happen here because all sixteen columns are put. A Picture whose id
                // is already stored triggers SQLiteConstraintException, caught below, so saving
                // the same picture again returns false rather than replacing the row.
                long result = database.insertOrThrow(TABLE, COLUMN_AUTHOR, values);
                if (-1 != result) {
                    return true;
                }
                Log.e("ImageListTable", "Insert a new joke failed! id = "
                        + picture.id);
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * Removes the row with the picture's id and returns the number deleted: 0 for a null picture
     * or for an id that is not stored.
     */
    public int deleteImage(Picture picture) {
        int result = 0;
        if (picture != null) {
            result = database.delete(TABLE, COLUMN_ID + "="
                    + picture.id, null);
        }
        return result;
    }

    /**
     * 获取库中保存的所有图片，最后一行排在最前
     * 
     * @param categoryId 未使用
     * @return 所有图片的列表
     */
    public List<Picture> queryAll(int categoryId) {
        // An empty table is logged and yields an empty list.
        Cursor cursor = null;
        List<Picture> pictures = new ArrayList<Picture>();
        try {
            String sql = "SELECT * FROM " + TABLE + ";";
            cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    Log.i("ImageListTable", "cursor is null");
                } else {
                    // Column positions are looked up once by name before the loop, so the physical
                    // column order that createTable's HashMap produced has no effect.
                    int idColumn = cursor.getColumnIndex(COLUMN_ID);
                    int titleColumn = cursor.getColumnIndex(COLUMN_TITLE);
                    int clickColumn = cursor
                            .getColumnIndex(COLUMN_CLICKCOUNT);
                    int dateColumn = cursor.getColumnIndex(COLUMN_DATE);
                    int authorColumn = cursor.getColumnIndex(COLUMN_AUTHOR);
                    int categoryColumn = cursor
                            .getColumnIndex(COLUMN_CATEGORY);
                    int categoryIdColumn = cursor
                            .getColumnIndex(COLUMN_CATEGORYID);
                    int likeColumn = cursor.getColumnIndex(COLUMN_LIKECOUNT);
                    int widthColumn = cursor.getColumnIndex(COLUMN_WIDTH);
                    int heightColumn = cursor.getColumnIndex(COLUMN_HEIGHT);
                    int imageColumn = cursor.getColumnIndex(COLUMN_IMAGE);
                    int thumbnailColumn = cursor
                            .getColumnIndex(COLUMN_THUMBNAIL);
                    int commentColumn = cursor.getColumnIndex(COLUMN_COMMENT);
                    int replyAuthorColumn = cursor
                            .getColumnIndex(COLUMN_REPLYAUTHOR);
                    int replyIdColumn = cursor.getColumnIndex(COLUMN_REPLYID);
                    int replyContentColumn = cursor
                            .getColumnIndex(COLUMN_REPLYCONTENT);
                    do {
                        int id = cursor.getInt(idColumn);
                        String title = cursor.getString(titleColumn);
                        int click = cursor.getInt(clickColumn);
                        String date = cursor.getString(dateColumn);
                        String author = cursor.getString(authorColumn);
                        String category = cursor.getString(categoryColumn);
                        int pictureCategoryId = cursor
                                .getInt(categoryIdColumn);
                        int like = cursor.getInt(likeColumn);
                        int width = cursor.getInt(widthColumn);
                        int height = cursor.getInt(heightColumn);
                        String image = cursor.getString(imageColumn);
                        String thumbnail = cursor.getString(thumbnailColumn);
                        int comment = cursor.getInt(commentColumn);
                        String replyAuthor = cursor.getString(replyAuthorColumn);
                        String replyId = cursor.getString(replyIdColumn);
                        String replyContent = cursor.getString(replyContentColumn);
                        // Each row builds a fresh Picture; fields come straight from their columns
                        // with no conversion except the date and the gif flag.
                        Picture picture = new Picture();
                        picture.id = id;
                        picture.title = title;
                        picture.clickCount = click;
                        picture.setDate(date);
                        picture.category = category;
                        picture.author = author;
                        picture.categoryId = pictureCategoryId;
                        picture.likeCount = like;
                        picture.width = width;
                        picture.height = height;
                        picture.thumbnailUrl = thumbnail;
                        picture.imageUrl = image;
                        picture.commentCount = comment;
                        picture.replyAuthor = replyAuthor;
                        picture.replyContent = replyContent;
                        picture.replyId = replyId;
                        // The gif flag comes from the image URL's suffix, ignoring case: a URL
                        // ending in "/a/b.GIF" gives true, and one ending in "/a/b.jpg" gives
                        // false.
                        picture.setGif(picture.imageUrl.toLowerCase().endsWith(".gif"));
                        // Inserting at index 0 puts later cursor rows first, so rows read as ids
                        // 10, 11, 12 produce [12, 11, 10].
                        pictures.add(0, picture);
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
        return pictures;
    }
    
    /**
     * Table name shared by the generated CREATE and DROP statements and by every query here.
     */
    public static final String TABLE = "store_image"; // 保存图片表
    
    /**
     * Row key; as an INTEGER PRIMARY KEY it holds the value taken from Picture.id, not a generated
     * number.
     */
    public static final String COLUMN_ID         = "_id"; // ID
    /**
     * These strings are the stored column names. Renaming one without raising the database version
     * leaves existing databases with the old name, and getColumnIndex then returns -1 for it.
     */
    public static final String COLUMN_TITLE      = "biaoti"; // 标题
    public static final String COLUMN_CLICKCOUNT = "dianjishu"; // 点击数
    public static final String COLUMN_DATE       = "riqi"; // 发布时间
    public static final String COLUMN_AUTHOR     = "zuozhe"; // 作者
    public static final String COLUMN_CATEGORY   = "leibie"; // 类别
    public static final String COLUMN_CATEGORYID = "leibieid"; // 类别ID
    public static final String COLUMN_LIKECOUNT  = "xihuan"; // 喜欢数
    public static final String COLUMN_WIDTH      = "width"; // 宽度
    public static final String COLUMN_HEIGHT     = "height"; // 高度
    public static final String COLUMN_IMAGE      = "imageUrl"; // 图片
    public static final String COLUMN_THUMBNAIL  = "imageThumbnailUrl"; // 缩略图
    public static final String COLUMN_COMMENT    = "pinglun"; // 评论数
    public static final String COLUMN_REPLYAUTHOR    = "shenhuifuzuozhe"; // 神回复作者
    public static final String COLUMN_REPLYCONTENT    = "shenhuifuneirong"; // 神回复内容
    public static final String COLUMN_REPLYID    = "shenhuifuid"; // 神回复ID
    
    
}
