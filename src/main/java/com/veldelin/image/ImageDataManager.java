/*
 * Keeps the app's in-memory picture lists, categories and liked ids, and fills them from
 * PictureService. The picture lists live in one static map keyed by the type id as a string, and
 * the favorites list sits under AppConfig.defaultTypeId. The public network methods run their work
 * through runWithNetwork and report the outcome through LoadCallback. onFailure runs on the
 * calling thread when there is no connection, and on the worker thread otherwise. Favorites and
 * liked ids are written to the database tables first and copied into memory only when that write
 * succeeds.
 */
package com.veldelin.image;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.veldelin.image.database.DatabaseManager;
import com.veldelin.image.database.LikeImageTable;
import com.veldelin.image.database.StoreImageTable;
import com.veldelin.image.download.DownloadManager;
import com.veldelin.image.model.Category;
import com.veldelin.image.model.Comment.CommentDetail;
import com.veldelin.image.model.Joke;
import com.veldelin.image.model.Picture;
import com.veldelin.image.model.VersionInfo;
import com.veldelin.image.util.UpdateTimeStore;
import com.veldelin.web.PictureService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageDataManager {

    /**
     * Static, so every instance sees the same lists; keys are String.valueOf(typeId), for example
     * type 7 is stored under "7".
     */
    private static final Map<String, List<Picture>> cache = new HashMap<String, List<Picture>>();
    public static DownloadManager downloadManager = new DownloadManager();

    /**
     * Categories from the last successful service call. loadTypes refills this same list object,
     * so code that holds a reference to it sees the new contents.
     */
    public List<Category> loadedTypes;
    /**
     * Set by AppConfig.init and null before that, which is why clearAll checks it.
     */
    public List<Category> typeItems;
    /**
     * Liked picture ids, kept in step with the like table by addFavoriteId and removeFavoriteId.
     */
    public List<Integer> favoriteIds = new ArrayList<Integer>();

    /**
     * Starts the runnable on a new thread only when connected; otherwise it shows a toast.
     * Toast.makeText runs on the calling thread, which therefore needs a Looper. The return value
     * lets callers report failure themselves when nothing was started.
     */
    public static boolean runWithNetwork(Context context, Runnable runnable) {
        boolean running = false;
        if (VeldelinApplication.isNetworkConnected()) {
            new Thread(runnable).start();
            running = true;
        } else {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
        return running;
    }

    public ImageDataManager() {
        loadedTypes = new ArrayList<Category>();
    }

    /**
     * onSuccess receives a CommentDetail from loadItems and null from loadPage and refreshTypes.
     */
    public interface LoadCallback {
        void onSuccess(Object data);
        void onFailure();
    };

    /**
     * Replaces the category contents only when the service returns a list; an ApiException or a
     * null result leaves the old list in place and returns false. It is synchronized on the
     * instance together with findType.
     */
    private synchronized boolean loadTypes(boolean isRefresh) {
        List<Category> list;
        try {
            list = PictureService.fetchCategories(isRefresh);
            if (list != null) {
                loadedTypes.clear();
                loadedTypes.addAll(list);
                return true;
            }
        } catch (ApiException e) {
        	e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null on ApiException, and loadItems treats that null as a failure.
     */
    CommentDetail fetchPage(final int pictureId, int page) {
        CommentDetail detail = null;
        try {
            detail = PictureService.fetchCommentList(pictureId, page, AppConfig.isEnglish);
        } catch (ApiException e) {
        	e.printStackTrace();
        }
        return detail;
    }

    /**
     * Creates and registers an empty list on first use, so callers can always add to the result.
     */
    public List<Picture> getDefaultList() {
        List<Picture> list = cache.get(String.valueOf(AppConfig.defaultTypeId));
        if (list == null) {
            list = new ArrayList<Picture>();
            cache.put(String.valueOf(AppConfig.defaultTypeId), list);
        }
        return list;
    }

    /**
     * Fetches one page of comments for pictureId; both callbacks run on the worker thread.
     */
    public void loadItems(final Context context, final int pictureId, final int pageNo, final LoadCallback callback) {
        boolean running = runWithNetwork(context, new Runnable() {
            @Override
            public void run() {
                CommentDetail detail = fetchPage(pictureId, pageNo);
                if (detail != null) {
                    if (callback != null) {
                        callback.onSuccess(detail);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        });
        // false means no thread was started, so the failure is reported here, at once, on the
        // caller's thread.
        if (!running && callback != null) {
            callback.onFailure();
        }
    }

    /**
     * Always calls fetchList with sort and force false; success carries no data, and callers read
     * the result through getList(typeId).
     */
    public void loadPage(final Context context, final int typeId, final int pageNo, final boolean append,
            final boolean clear, final LoadCallback callback) {
        boolean running = runWithNetwork(context, new Runnable() {
            @Override
            public void run() {
                if (ImageDataManager.this.fetchList(typeId, pageNo, append, clear, false, false)) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        });
        if (!running && callback != null) {
            callback.onFailure();
        }
    }

    /**
     * The lock is held only while the thread is started; the worker later takes the lock again
     * through loadTypes.
     */
    public synchronized void refreshTypes(final Context context, final boolean isRefresh, final LoadCallback callback) {
        boolean running = runWithNetwork(context, new Runnable() {
            @Override
            public void run() {
                if (loadTypes(isRefresh)) {
                    // The callback fires before the page counts are saved and before the broadcast
                    // is sent.
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    // Only a refresh saves each category's page count, records the update time and
                    // broadcasts the refresh.
                    if (isRefresh) {
                        ImageTypeManager manager = new ImageTypeManager(context);
                        for (int i = 0; i < loadedTypes.size(); ++i) {
                            Category type = loadedTypes.get(i);
                            // The last category is saved with the flag true and all the others
                            // with false.
                            if (i == loadedTypes.size() - 1) {
                                manager.saveTotalPage(type.id, type.getPageCount(), true);
                            } else {
                                manager.saveTotalPage(type.id, type.getPageCount(), false);
                            }
                        }
                        UpdateTimeStore.saveUpdateTime(context, "com.veldelin.image.type_page",
                                System.currentTimeMillis());
                        context.sendBroadcast(new Intent("com.veldelin.image.type_list_refresh"));
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        });
        if (!running && callback != null) {
            callback.onFailure();
        }
    }

    /**
     * Copies the ids into the existing list instead of replacing it, so references to favoriteIds
     * stay valid; a null argument makes addAll throw.
     */
    public void setFavoriteIds(List<Integer> ids) {
        favoriteIds.clear();
        favoriteIds.addAll(ids);
    }

    public boolean isFavorite(int pictureId) {
        // Boxes pictureId and compares by value.
        return favoriteIds.contains(pictureId);
    }

    /**
     * Returns true whenever the service returns a list, even an empty one. With [A,B] cached and
     * [C,D] fetched, append=false gives [A,B,C,D] and append=true gives [C,D,A,B]. With append and
     * sort both set and [B,E] fetched, only E is new, giving [E,A,B]. clear, or the all type,
     * empties the list first.
     */
    synchronized boolean fetchList(int typeId, int pageNo, boolean append, boolean clear, boolean sort,
            boolean force) {
        List<Picture> pictureList = null;
        // For the all type, a call with clear set bypasses whatever force value the caller passed.
        if (typeId == AppConfig.allTypeId && clear) {
            force = true;// force fetch network first
        }
        try {
            pictureList = PictureService.fetchPictureList(typeId, pageNo, AppConfig.isEnglish, force);
        } catch (ApiException e) {
        	e.printStackTrace();
        } catch (Exception e){
        	e.printStackTrace();
        }
        if (pictureList != null) {
            String key = String.valueOf(typeId);
            List<Picture> list = getList(typeId);
            if (list == null) {
                cache.put(key, pictureList);
            } else {
                if (clear || typeId == AppConfig.allTypeId) {
                    list.clear();
                }
                if (append) {
                    if (sort) {
                        ArrayList<Picture> newList = new ArrayList<Picture>(10);
                        for (Picture pic : pictureList) {
                            // Duplicates are found with Picture.equals, by a linear scan for each
                            // fetched item.
                            if (!list.contains(pic)) {
                                newList.add(pic);
                            }
                        }
                        list.addAll(0, newList);
                    } else {
                        list.addAll(0, pictureList);
                    }
                } else {
                    list.addAll(pictureList);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens and closes its own database connection. An id that is already stored, or a failed
     * insert, returns false and leaves favoriteIds unchanged.
     */
    public boolean addFavoriteId(Context context, int pictureId) {
        boolean result = false;
        DatabaseManager dbManager = new DatabaseManager(context);
        LikeImageTable likeImageTable = new LikeImageTable(dbManager.getDatabase());
        if (!likeImageTable.exists(pictureId) && likeImageTable.insert(pictureId)) {
            favoriteIds.add(pictureId);
            result = true;
        }
        dbManager.close();
        return result;
    }

    /**
     * Deletes the stored picture row, then removes the matching entry from the in-memory favorites
     * list by equals.
     */
    public boolean removeFavorite(Context context, Picture picture) {
        DatabaseManager dbManager = new DatabaseManager(context);
        StoreImageTable storeImageTable = new StoreImageTable(dbManager.getDatabase());
        boolean result = false;
        if (storeImageTable.hasId(picture.id) && storeImageTable.deleteImage(picture) > 0) {
            List<Picture> list = getDefaultList();
            list.remove(picture);
            result = true;
        }
        dbManager.close();
        return result;
    }

    /**
     * Never returns null: an unknown type id gets a new empty list registered under its key.
     */
    public synchronized List<Picture> getList(int typeId) {
        List<Picture> list = cache.get(String.valueOf(typeId));
        if (list == null) {
            list = new ArrayList<Picture>();
            cache.put(String.valueOf(typeId), list);
        }
        return list;
    }

    /**
     * Returns the live static map itself, so changes made through it affect every list.
     */
    public Map<String, List<Picture>> getCache() {
        return cache;
    }

    /**
     * Adds only pictures not yet stored. A successful insert puts the picture at the front of the
     * in-memory list, so the newest favorite comes first.
     */
    public boolean addFavorite(Context context, Picture picture) {
        DatabaseManager dbManager = new DatabaseManager(context);
        StoreImageTable storeImageTable = new StoreImageTable(dbManager.getDatabase());
        boolean result = false;
        if (!storeImageTable.hasId(picture.id) && storeImageTable.insertImage(picture)) {
            List<Picture> list = getDefaultList();
            list.add(0, picture);
            result = true;
        }
        dbManager.close();
        return result;
    }

    public boolean removeFavoriteId(Context context, int pictureId) {
        boolean result = false;
        DatabaseManager dbManager = new DatabaseManager(context);
        LikeImageTable likeImageTable = new LikeImageTable(dbManager.getDatabase());
        if (likeImageTable.exists(pictureId) && likeImageTable.deleteById(pictureId) > 0) {
            // Integer.valueOf makes the call use List.remove(Object), which removes the id value,
            // rather than remove(int), which would remove by position.
            favoriteIds.remove(Integer.valueOf(pictureId));
            result = true;
        }
        dbManager.close();
        return result;
    }

    /**
     * Swaps in the given list object; null is ignored and keeps the current list.
     */
    public void setDefaultList(List<Picture> defaultList) {
        if (defaultList != null) {
            cache.put(String.valueOf(AppConfig.defaultTypeId), defaultList);
        }
    }

    /**
     * Checks only the in-memory favorites list, by equals, and does not query the database.
     */
    public boolean isItemFavorite(Context context, Picture pictureItem) {
        return getDefaultList().contains(pictureItem);

    }

    /**
     * Runs on the calling thread with no connection check; returns null on ApiException.
     */
    public List<Joke> fetchRecommendations() {
        try {
            return PictureService.fetchRecommendations(AppConfig.isEnglish);
        } catch (ApiException e) {
        	e.printStackTrace();
        }
        return null;
    }

    /**
     * Empties the list but keeps it registered; an unknown type id does nothing and creates no
     * entry.
     */
    public void clearList(int typeId) {
        List<Picture> list = cache.get(String.valueOf(typeId));
        if (list != null) {
            list.clear();
        }
    }

    /**
     * Runs on the calling thread; returns null when the version data cannot be parsed.
     */
    public VersionInfo fetchInfo() {
        VersionInfo versionInfo = null;
        try {
            versionInfo = PictureService.fetchVersionInfo();
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        return versionInfo;
    }

    /**
     * Linear search of the categories; returns null when no id matches.
     */
    public synchronized Category findType(int typeId) {
        for (Category type : loadedTypes) {
            if (type.id == typeId) {
                return type;
            }
        }
        return null;
    }

    /**
     * cache.clear() drops every list from the map, so lists already held elsewhere keep their old
     * contents while getList creates new empty ones.
     */
    public void clearAll() {
        cache.clear();
        favoriteIds.clear();
        loadedTypes.clear();
        if (typeItems != null) {
            typeItems.clear();
        }
    }
}
