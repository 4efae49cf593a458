/*
 * Opens the app's SQLite database through ImageDatabaseHelper when constructed and hands out one
 * writable handle, which the table classes in this package take in their constructors.
 */
package com.veldelin.image.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {
    
    // 数据库名称
    public static String DATABASE_NAME = "laifuimage2.db";
    
    private Context context;
    private SQLiteDatabase database;

    private ImageDatabaseHelper helper;
    
    /**
     * Schema version given to the helper; when a stored database has a lower version, opening it
     * runs onUpgrade, which drops and recreates every table.
     */
    private int version = 2;
    
    public DatabaseManager(Context context) {
        this.context = context;
        openDatabase(this.context); // 打开数据库
    }
    
    /**
     * 打开数据库
     */
    private void openDatabase(Context context) {
        if (helper == null) {
            helper = new ImageDatabaseHelper(context, DATABASE_NAME, null, version);
        }
        if (database == null) {
            if (helper != null) {
                database = helper.getWritableDatabase();
            }
        }
    }
    
    public SQLiteDatabase getDatabase() {
        return database;
    }
    
    public void close() {
        database.close();
    }
    
}
