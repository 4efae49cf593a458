/*
 * Turns JSON comment data into Comment objects, and into a CommentDetail that wraps one item's
 * titles, totals and a page of comments. A JSON read failure at any level is rethrown as
 * ApiException with code 5001 and the JSONException as cause, so callers handle one exception
 * type. CommentDetail reuses parseList for its nested comment array.
 */
package com.veldelin.image.model;

import com.veldelin.image.ApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Comment {
    public int id;
    public String user;
    private String date;
    public String content;
    public int floor = 0;
    public int likeCount;
    public boolean recommended = false;

    /**
     * Every key is required, and the first missing or mistyped one aborts construction.
     * recommended is true only when the tuijian value is exactly 1.
     */
    Comment(JSONObject json) throws ApiException {

        try {

            id = json.getInt("plid");
            content = json.getString("pinglun");
            floor = json.getInt("louceng");
            user = json.getString("yonghu");
            date = json.getString("riqi");
            likeCount = json.getInt("xihuan");
            recommended = json.getInt("tuijian") == 1;

        } catch (JSONException e) {
            e.printStackTrace();
            throw new ApiException(5001, e);
        }
    }

    public String getDate() {
        return date;
    }

    /**
     * Returns null for a null array and an empty list for an empty one. A bad element throws out
     * of the Comment constructor, so no partial list is ever returned.
     */
    public static List<Comment> parseList(JSONArray array) throws ApiException {
        if (array == null) return null;

        List<Comment> comments = null;
        try {
            int n = array.length();

            comments = new ArrayList<Comment>(n);

            for (int i = 0; i < n; i++) {
                JSONObject item = array.getJSONObject(i);
                comments.add(new Comment(item));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            throw new ApiException(5001, e);
        }

        return comments;
    }

    public static CommentDetail parseDetail(JSONObject jobj) throws ApiException {
        return new CommentDetail(jobj);
    }

    public static class CommentDetail {
        public int id;
        public int itemCount;
        public int pageCount;
        public int loadedPage = 1;
        public String title;
        public String titleEn;
        public List<Comment> comments;

        /**
         * loadedPage keeps its initial 1. comments comes from the pinglun array, and an
         * ApiException raised while parsing it passes through unchanged.
         */
        CommentDetail(JSONObject json) throws ApiException {
            try {
                id = json.getInt("id");
                title = json.getString("biaoti");
                titleEn = json.getString("biaoti_en");
                itemCount = json.getInt("zongshu");
                pageCount = json.getInt("zongyeshu");

                JSONArray jarr = json.getJSONArray("pinglun");

                comments = Comment.parseList(jarr);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new ApiException(5001, e);
            }
        }

        /**
         * loadedPage is never read from the JSON, so this returns 2 unless a caller changes
         * loadedPage.
         */
        public int getNextPage() {
            return loadedPage + 1;
        }
    }
}
