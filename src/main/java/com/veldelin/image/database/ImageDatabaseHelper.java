/*
 * Runs the SQL built by the three table classes: it creates the tables on first open, and on an
 * upgrade it wipes the image cache and rebuilds the tables empty.
 */
package com.veldelin.image.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veldelin.image.util.ImageTools;
import com.veldelin.web.ImageLoader;

public class ImageDatabaseHelper extends SQLiteOpenHelper {

    public ImageDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建存储图片表
        db.execSQL(StoreImageTable.createTable());
        // 创建喜欢图片表
        db.execSQL(LikeImageTable.createTable());
        // 创建喜欢评论表
        db.execSQL(LikeCommentTable.createTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 先删除缓存数据
        new Thread("DeleteDataCache") {
            @Override
            public void run() {
                super.run();
                ImageTools.deleteDirectory(ImageLoader.getCacheDirectory());
            };
        }.start();
        
        db.execSQL(StoreImageTable.dropTable());
        db.execSQL(LikeImageTable.dropTable());
        db.execSQL(LikeCommentTable.dropTable());
        // Recreating the tables through onCreate leaves them empty; saved pictures and likes are
        // not carried over.
        onCreate(db);
    }

}
