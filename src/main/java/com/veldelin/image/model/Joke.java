/*
 * Parses a JSON array of entries, each with a title, an apk url, an image url and a feature text,
 * into Joke objects.
 */
package com.veldelin.image.model;

import com.veldelin.image.ApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Joke {
    public String title;
    public String apkUrl;
    public String imgUrl;
    public String feature;

    Joke(JSONObject json) throws JSONException {
        title = json.getString("title");
        apkUrl = json.getString("url");
        imgUrl = json.getString("img");
        feature = json.getString("content");
    }

    /**
     * Returns null for a null array. Each element needs all four keys, and the first failure
     * discards the list and throws ApiException 5001 with the JSONException as cause.
     */
    public static List<Joke> parseList(JSONArray jsonArray) throws ApiException {
        if (jsonArray == null) return null;

        int n = jsonArray.length();
        List<Joke> jokes = new ArrayList<Joke>();

        for (int i = 0; i < n; i++) {
            try {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                Joke joke = new Joke(jsonObj);
                jokes.add(joke);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new ApiException(5001, e);
            }
        }

        return jokes;
    }

    @Override
    public String toString() {
        return "Joke: title = " + title
                + ", \n apkUrl = " + apkUrl
                + ",\n imgUrl = " + imgUrl
                + ", \nfeature = " + feature;
    }
}
