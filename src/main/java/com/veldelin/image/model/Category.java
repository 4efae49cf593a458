/*
 * Maps JSON category records into Category objects that hold two language variants of the name,
 * item count and page count. The getters choose a variant from the global AppConfig.isEnglish flag
 * each time they are called, so switching languages needs no re-parsing. parseList builds the
 * list, and equality rests on id alone.
 */
package com.veldelin.image.model;

import com.veldelin.image.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Category {
    public int id;
    private String name;
    private String nameEn;
    public String introduction;
    private int itemCount = 0;
    private int pageCount = 0;
    private int itemCountEn = 0;
    private int pageCountEn = 0;
    public int index = 0;

    public Category() {

    }

    public Category(int id) {
        this.id = id;
    }

    public int getPageCount() {
        return AppConfig.isEnglish ? pageCountEn : pageCount;
    }

    /**
     * Writes the same value into both language variants, so getItemCount returns it whichever
     * language is active.
     */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        itemCountEn = itemCount;
    }

    public String getName() {
        return AppConfig.isEnglish ? nameEn : name;
    }

    public int getItemCount() {
        return AppConfig.isEnglish ? itemCountEn : itemCount;
    }

    /**
     * Returns null for a null array. Each element needs all eight keys. A JSONException stops the
     * loop and the categories added before it are returned, so the list can be shorter than the
     * array.
     */
    public static List<Category> parseList(JSONArray array) {

        if (array == null) return null;

        List<Category> list = null;

        try {
            int len = array.length();

            list = new ArrayList<Category>(len);

            for (int i = 0; i < len; i++) {
                JSONObject jobj = array.getJSONObject(i);

                Category type = new Category();
                type.id = jobj.getInt("leibieid");
                type.name = jobj.getString("leibie");
                type.nameEn = jobj.getString("leibie_en");
                type.introduction = jobj.getString("jieshao");
                type.itemCount = jobj.getInt("zongshu");
                type.pageCount = jobj.getInt("zongyeshu");
                type.itemCountEn = jobj.getInt("zongshu_en");
                type.pageCountEn = jobj.getInt("zongyeshu_en");

                list.add(type);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Two categories with the same id are equal even if their names or counts differ.
     */
    @Override
    public boolean equals(Object o) {
        return (o == this) ||
                (o instanceof Category && ((Category) o).id == this.id);
    }

    @Override
    public String toString() {
        return "Type: id = " + id + ", name = " + name
                + ", totalPage = " + pageCount
                + ", \njieshao = " + introduction;
    }
}
