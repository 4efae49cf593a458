/*
 * Parses a submission response like SubmitResult, but presets message to "Error!", so a null
 * source also yields "Error!".
 */
package com.veldelin.image.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitResultAlt {

    public boolean success;
    public String message = "";

    public static SubmitResultAlt parse(String source) {
        Log.d("SubmitJokeResult", "constructResult(), source = " + source);
        SubmitResultAlt result = new SubmitResultAlt();
        result.message = "Error!";

        if (source != null) {
            try {
                JSONObject jobj = new JSONObject(source);
                String jieguo = jobj.getString("jieguo");
                // If jieguo reads but fankui is missing, success can already be true while message
                // stays "Error!".
                result.success = jieguo.equals("chenggong");
                result.message = jobj.getString("fankui");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
