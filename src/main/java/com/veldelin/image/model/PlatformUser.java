/*
 * Builds a PlatformUser profile from ShareSDK login data, either from a Platform's stored account
 * database or from a user-info map whose keys differ per platform. Each path maps that platform's
 * own gender value onto the codes "1", "0" or "2", and any value it does not recognise becomes
 * "2".
 */
package com.veldelin.image.model;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import java.util.HashMap;

public class PlatformUser {
    public String userId = "";
    public String platformName = "";
    public String nickname = "";
    public String avatarUrl = "";
    /** "1" male, "0" female, "2" unknown */
    public String gender = "";

    /**
     * Returns null when the platform database holds no user id, so a null result means no id was
     * stored.
     */
    public static PlatformUser fromPlatform(Platform platform) {
        PlatformUser user = new PlatformUser();

        user.platformName = platform.getName();
        user.userId = platform.getDb().getUserId();
        user.nickname = platform.getDb().getUserName();
        user.avatarUrl = platform.getDb().getUserIcon();

        String gender = platform.getDb().getUserGender();
        if ("m".equals(gender)) {
            user.gender = "1";
        } else if ("f".equals(gender)) {
            user.gender = "0";
        } else {
            user.gender = "2";
        }

        return user.userId == null ? null : user;
    }

    /**
     * Only QZone and SinaWeibo are handled, and any other platform name yields null. The user id
     * always comes from the platform database, while the other fields come from the map.
     */
    public static PlatformUser fromPlatformMap(Platform platform, HashMap<String, Object> map) {
        PlatformUser user = null;

        if (platform.getName().equals(QZone.NAME)) {
            user = fromQZone(platform.getDb().getUserId(), map);
        } else if (platform.getName().equals(SinaWeibo.NAME)) {
            user = fromSinaWeibo(platform.getDb().getUserId(), map);
        }

        return user;
    }

    public static PlatformUser fromQZone(String userId, HashMap<String, Object> map) {

        if (map == null) return null;

        PlatformUser user = new PlatformUser();

        user.userId = userId;
        user.platformName = QZone.NAME;
        user.nickname = getMapValue(map, "nickname");
        user.avatarUrl = getMapValue(map, "figureurl_qq_1");

        // getMapValue returns "" for a missing key, so this gender is never null and the equals
        // calls below cannot throw.
        String gender = getMapValue(map, "gender");
        if (gender.equals("\u7537")) {
            user.gender = "1";
        } else if (gender.equals("\u5973")) {
            user.gender = "0";
        } else {
            user.gender = "2";
        }

        return user;
    }

    /**
     * Turns a missing or null value into "" and anything else into its toString, so callers can
     * compare results without null checks.
     */
    static String getMapValue(HashMap<String, Object> map, String key) {
        Object obj = map.get(key);
        if (obj != null) {
            return obj.toString();
        }
        return "";
    }

    public static PlatformUser fromSinaWeibo(String userId, HashMap<String, Object> map) {

        if (map == null) return null;

        PlatformUser user = new PlatformUser();

        user.userId = userId;
        user.platformName = SinaWeibo.NAME;
        user.nickname = getMapValue(map, "name");
        user.avatarUrl = getMapValue(map, "profile_image_url");

        // As in fromQZone, a missing gender key gives "", which falls through to "2".
        String gender = getMapValue(map, "gender");
        if (gender.equals("m")) {
            user.gender = "1";
        } else if (gender.equals("f")) {
            user.gender = "0";
        } else {
            user.gender = "2";
        }

        return user;
    }
}
