/*
 * Parses a submission response into a success flag and a server message. success is true only when
 * jieguo equals "chenggong". A null source leaves success false and message "", while a JSON
 * failure sets message to "Error!".
 */
package com.veldelin.image.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitResult {

    public boolean success;
    public String message = "";

    public static SubmitResult parse(String source) {
        Log.d("SubmitJokeResult", "constructResult(), source = " + source);
        SubmitResult result = new SubmitResult();

        if (source != null) {
            try {
                JSONObject jobj = new JSONObject(source);
                String jieguo = jobj.getString("jieguo");
                result.success = jieguo.equals("chenggong");
                result.message = jobj.getString("fankui");

            } catch (JSONException e) {
                e.printStackTrace();
                result.message = "Error!";
            }
        }

        return result;
    }
}
