/*
 * Holds process-wide static settings and the single ImageDataManager, and prepares them at
 * startup. init first works out from the device locale whether the app runs in English. If that
 * flag differs from the one saved in the default shared preferences, it wipes the stored
 * preferences, in-memory lists, saved categories, update times, the image cache directory and the
 * suggested apps. It then reloads the saved favorites and liked ids from the database and finally
 * the category list from preferences. Because of this order, the in-memory state is refilled after
 * any wipe rather than before it.
 */
package com.veldelin.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.veldelin.image.database.DatabaseManager;
import com.veldelin.image.database.LikeImageTable;
import com.veldelin.image.database.StoreImageTable;
import com.veldelin.image.model.Picture;
import com.veldelin.image.util.ImageTools;
import com.veldelin.image.util.Logger;
import com.veldelin.image.util.UpdateTimeStore;
import com.veldelin.web.ImageLoader;

import java.util.List;
import java.util.Locale;

public class AppConfig {

    /**
     * Global toggles read and written directly by other classes; nothing here persists them.
     */
    public static class Options {
        public static boolean autoShowComment = false;
        public static boolean shareWhileSave = false;
        public static boolean shareWhileComment = false;
        public static boolean showHotComment = true;
        public static int downloadCountIndex = 0;
    }

    /**
     * Number of items per page.
     */
    public static int pageSize = 20;
    public static boolean isEnglish = false;
    public static int defaultTypeId = -2;// Default for favorite list
    /**
     * In ImageDataManager.fetchList this id forces a network fetch when clear is set, and its
     * cached list is always emptied before new pages are added.
     */
    public static int allTypeId = -1;
    public static int defaultMode = 0;
    /**
     * The only instance handed out by getDataManager, so every caller shares its lists.
     */
    private static ImageDataManager dataManager = new ImageDataManager();
    public static boolean showBanner = true;

    public static ImageDataManager getDataManager() {
        return dataManager;
    }

    public static void init(Context context) {
        checkLanguage(context);
        loadData(context);
        dataManager.typeItems = ImageTypeManager.loadTypes(context);
        Logger.info("Test", "Loaded type list from preference, size = " + dataManager.typeItems.size());
    }

    /**
     * Builds a "language-country" tag, for example "zh-TW" for a Taiwan locale; a locale with no
     * country gives a tag such as "en-", which checkLanguage treats as English.
     */
    private static String getLocaleTag() {
        Locale locale = Locale.getDefault();
        return String.format("%s-%s", locale.getLanguage(), locale.getCountry());
    }

    /**
     * Opens a fresh database connection for this one read and closes it at the end. Calling this
     * again replaces the favorites list with a new one from the table.
     */
    public static void loadData(Context context) {
        DatabaseManager dbManager = new DatabaseManager(context);
        StoreImageTable storeImageTable = new StoreImageTable(dbManager.getDatabase());
        LikeImageTable likeImageTable = new LikeImageTable(dbManager.getDatabase());
        List<Picture> defaultList = storeImageTable.queryAll(AppConfig.defaultTypeId);
        List<Integer> ids = likeImageTable.listAllIds();
        // setDefaultList ignores null, so a failed query keeps whatever list was cached before.
        dataManager.setDefaultList(defaultList);
        dataManager.setFavoriteIds(ids);
        dbManager.close();
    }

    private static void checkLanguage(Context context) {
        String localeTag = getLocaleTag();
        // Only the two exact tags zh-CN and zh-TW count as non-English; every other tag, including
        // other Chinese regions, sets isEnglish to true.
        if (localeTag.equalsIgnoreCase("zh-CN")) {
            isEnglish = false;
        } else if (localeTag.equalsIgnoreCase("zh-TW")) {
            isEnglish = false;
            // For zh-TW the resource configuration is switched to Locale.CHINA, so that resources
            // follow the China locale as well.
            Configuration config = context.getResources().getConfiguration();
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            config.locale = Locale.CHINA;
            context.getResources().updateConfiguration(config, dm);
        } else {
            isEnglish = true;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaulting to the current value means a first run with no stored flag never triggers the
        // wipe.
        boolean isEnglishStored = preferences.getBoolean("is_english", isEnglish);
        if (isEnglishStored != isEnglish) {
            Log.d("VeldelinConfig", "Language changed, clear all data!");
            preferences.edit().clear().commit();// Clear all preferences
            // A failure in any cleanup step is printed and swallowed; the new flag is still saved
            // afterwards.
            try {
                dataManager.clearAll();
                ImageTypeManager.clearAll(context);
                UpdateTimeStore.clearUpdateTimes(context);
                // Deleting the cache directory runs on its own thread and is not waited for, so
                // later startup steps can overlap with it.
                new Thread() {
                    @Override
                    public void run() {
                        ImageTools.deleteDirectory(ImageLoader.getCacheDir());
                    }
                }.start();
                SuggestAppActivity.clearApps();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        // Written on every start with commit, which saves synchronously, so the next start
        // compares against this run's language.
        preferences.edit().putBoolean("is_english", isEnglish).commit();
    }
}
