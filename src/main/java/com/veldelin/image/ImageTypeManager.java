/*
 * Keeps category data in two SharedPreferences files. "image_type_page_manager" holds each type's
 * total page count and displayed page range, keyed by type id. "image_type_ids" holds a
 * comma-separated list of saved category ids plus each id's item count. The static helpers open
 * the preferences on every call, while an instance keeps one editor so saveTotalPage writes can be
 * batched until a commit. saveType also updates the typeItems list held by AppConfig's data
 * manager.
 */
package com.veldelin.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.veldelin.image.model.Category;
import com.veldelin.image.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ImageTypeManager {
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    
    public ImageTypeManager(Context context) {
        prefs = context.getSharedPreferences("image_type_page_manager",
                Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }
    /**
     * Returns 0 for a type whose total was never saved.
     */
    public static int getTotalPage(Context context, int typeId) {
        SharedPreferences prefs = context.getSharedPreferences("image_type_page_manager",
                Context.MODE_PRIVATE);
        
        return prefs.getInt("type_totalpage_"+String.valueOf(typeId), 0);
    }
    
    public static List<Category> loadTypes(Context context) {
        List<Category> list = new ArrayList<Category>(8);
        SharedPreferences prefs = context.getSharedPreferences("image_type_ids",
                Context.MODE_PRIVATE);
        // With no saved ids the string is empty and an empty list is returned. A non-numeric piece
        // makes parseInt throw.
        String allIdStr = prefs.getString("all_ids", "");
        Logger.info("Test", "Got saved types:" + allIdStr);
        if (allIdStr.length() > 0) {
            String[] typeIds = allIdStr.split(",");
            if (typeIds != null && typeIds.length > 0) {
                for (String id:typeIds) {
                    Category c = new Category(Integer.parseInt(id));
                    c.setItemCount(prefs.getInt("type_totalcount_" + id, 0));
                    list.add(c);
                }
            }
        }
        return list;
    }
    public static void saveDisplayPageRange(Context context, int typeId, int start, int end) {
        SharedPreferences prefs = context.getSharedPreferences("image_type_page_manager",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("type_displaypage_from_"+String.valueOf(typeId), start);
        editor.putInt("type_displaypage_to_"+String.valueOf(typeId), end).commit();
    }
    
    public static void saveType(Context context, Category c) {
        if (c != null && AppConfig.getDataManager().typeItems != null)  {
            // Finds any existing entry through equals against a Category built from the same id.
            // It is removed first, so the new object replaces it at the end of the list.
            int oldIndex = AppConfig.getDataManager().typeItems.indexOf(new Category(c.id));
            if (oldIndex >=0)  {
                AppConfig.getDataManager().typeItems.remove(oldIndex);
            }
            AppConfig.getDataManager().typeItems.add(c);
            SharedPreferences prefs = context.getSharedPreferences("image_type_ids",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String allIdStr = prefs.getString("all_ids", "");
            
            String newId = String.valueOf(c.id);
            if (!TextUtils.isEmpty(allIdStr)) {
                // The surrounding commas stop partial matches: with "12,3" saved, checking id 1
                // tests ",12,3," for ",1,", finds nothing, and appends 1.
                if (!("," + allIdStr + ",").contains("," + newId + ",")) {
                    allIdStr += ("," + newId); 
                }
            } else {
                allIdStr = newId;
            }
            Logger.info("Test", "save id string:"+allIdStr);
            editor.putString("all_ids", allIdStr);
            // One commit writes both the id list and the item count.
            editor.putInt("type_totalcount_" + c.id, c.getItemCount()).commit();
        }
    }
    
    /**
     * Empties both preference files. The in-memory typeItems list is not touched.
     */
    public static void clearAll(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("image_type_page_manager",
                Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
        prefs = context.getSharedPreferences("image_type_ids",
                Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }
    
    public static int[] getDisplayPageRange(Context context, int typeId) {
        SharedPreferences prefs = context.getSharedPreferences("image_type_page_manager",
                Context.MODE_PRIVATE);
        int[] range = new int[] { prefs.getInt("type_displaypage_from_" + typeId, 0), prefs.getInt("type_displaypage_to_" + typeId, 0)};
        // The range is capped at five pages. From 3 to 9 the difference is 6, so "to" becomes 7
        // and pages 3 to 7 are shown. A difference of exactly 4 gives the same value back.
        if (range[1] - range[0] >= 4) {
            // 最多只显示5页数据
            range[1] = range[0] + 5 -1;
        }
        return range;
    }
    /**
     * Without commit, the value stays pending in this instance's editor until a later call commits
     * it.
     */
    public void saveTotalPage(int typeId, int page, boolean commit) {
        editor.putInt("type_totalpage_"+String.valueOf(typeId), page);
        if (commit) editor.commit();
    }
}
