/*
 * Parses the server's version record into a download url, update notes in two languages, a version
 * code and an ad switch that also turns on the global AppConfig.showBanner.
 */
package com.veldelin.image.model;

import com.veldelin.image.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfo {
    public int versionCode = 1;
    public boolean adEnabled = false;
    public String downloadUrl = "";
    public String updateMessage = "";
    private String updateMessageEn = "";

    /**
     * Returns null if any of the five keys is missing, because the object is created only after
     * all five reads succeed.
     */
    public static VersionInfo parse(JSONObject jobj) {
        VersionInfo versionInfo = null;
        try {
            String versionStr = jobj.getString("banben");
            String downloadUrl = jobj.getString("xiazaidizhi");
            String adEnabled = jobj.getString("guanggao");
            String updateMsg = jobj.getString("gengxin");
            String updateMsgEn = jobj.getString("gengxin_en");

            versionInfo = new VersionInfo();
            versionInfo.downloadUrl = downloadUrl;
            versionInfo.updateMessage = updateMsg;
            versionInfo.updateMessageEn = updateMsgEn;

            try {
                // The version is read as a float and truncated, so "2.9" gives 2; an unparseable
                // value leaves the default 1.
                float f = Float.parseFloat(versionStr);
                versionInfo.versionCode = (int)f;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Only a value of exactly 1 enables ads. Other values or parse failures leave
                // adEnabled false and showBanner untouched.
                int i = Integer.parseInt(adEnabled);
                if (i == 1) {
                    versionInfo.adEnabled = true;
                    AppConfig.showBanner = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return versionInfo;
    }

    public String getUpdateMessage() {
        return AppConfig.isEnglish ? updateMessageEn : updateMessage;
    }
}
