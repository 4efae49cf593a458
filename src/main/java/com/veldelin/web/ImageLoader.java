/*
 * load checks the LRU memory cache, then a finished file in the cache folder, and returns a
 * drawable at once on a hit. On a miss it queues the request under its URL and starts one fetch
 * per URL on a three-thread pool. fetch streams into a .tmp file and posts percent updates. It
 * then renames the file into place, decodes it into the memory cache and posts a single completion
 * that empties the URL's queue. Every callback runs on the main looper, and only for views whose
 * latest requested URL is still this one.
 */
package com.veldelin.web;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.veldelin.image.download.DownloadManager;
import com.veldelin.image.util.ImageTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews through a memory cache, a file cache on external storage and the
 * network. The app folder is the parent of DownloadManager's cache folder, so both write the same
 * files. pending and viewUrls are touched on the main thread only.
 */
public class ImageLoader {

    public static abstract class ImageLoadCallback {
        public abstract void onImageLoaded(Drawable drawable, ImageView imageView, String url);

        public void onProgress(int id, ImageView imageView, String url, int progress) {
        }

        public void onLoadError(int id, ImageView imageView, String url, int code) {
        }
    }

    private static class Request {
        int id;
        ImageView view;
        ImageLoadCallback callback;
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * The budget is an eighth of the heap in bytes, with each bitmap weighed by getByteCount: a
     * 256 MB heap allows 32 MB of bitmaps.
     */
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Maps each URL to the requests waiting on its single fetch; an entry exists exactly while
     * that fetch has not yet delivered.
     */
    private static final HashMap<String, ArrayList<Request>> pending = new HashMap<String, ArrayList<Request>>();
    // The last URL asked for each view, so a reused view is never given an older image.
    private static final WeakHashMap<ImageView, String> viewUrls = new WeakHashMap<ImageView, String>();

    /** App folder; text caches live here. */
    public static String getRootDir() {
        return getCacheDirectory() + "/";
    }

    /** Everything cached (text and images); what "clear cache" empties. */
    public static String getCacheDirectory() {
        return new File(getCacheDir()).getParent();
    }

    /** Image files, named by imageCacheKey. */
    public static String getCacheDir() {
        return DownloadManager.defaultSaveDir;
    }

    public static String getImageDirectory() {
        return getCacheDir();
    }

    /** Saved pictures stay outside the cache, so clearing it keeps them. */
    public static String getSaveDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + Environment.DIRECTORY_PICTURES + "/" + new File(getCacheDirectory()).getName() + "/";
    }

    public static String imageCacheKey(String url) {
        try {
            // The key is the hex of the MD5 digest. BigInteger drops leading zeros, so keys can be
            // shorter than 32 characters. The hashCode fallback is used only if MD5 or UTF-8
            // throws.
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))).toString(16);
        } catch (Exception e) {
            return String.valueOf(url.hashCode());
        }
    }

    public static String getFileName(String url) {
        return imageCacheKey(url);
    }

    public static File getCacheFile(String url) {
        return new File(getCacheDir(), imageCacheKey(url));
    }

    /** The cached file, or null while it is missing or still partial (".info" beside it). */
    public static File getFile(String url) {
        File file = getCacheFile(url);
        return file.exists() && !new File(file.getPath() + ".info").exists() ? file : null;
    }

    public static void clearMemoryCache() {
        memoryCache.evictAll();
    }

    public static Drawable loadDrawable(String url, ImageView imageView, ImageLoadCallback callback) {
        return load(0, url, imageView, callback);
    }

    /**
     * Returns the drawable at once when it is in memory or on disk. Otherwise returns null, fetches
     * it, and calls back on the main thread with the given id.
     */
    public static Drawable load(int id, final String url, ImageView imageView, ImageLoadCallback callback) {
        // The URL is recorded before any return, so a cache hit also overrides a fetch still
        // pending for this view.
        viewUrls.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap == null) {
            File file = getFile(url);
            if (file != null) {
                // A disk hit is decoded on the calling thread and put in memory for the next
                // request.
                bitmap = decode(url, file);
            }
        }
        if (bitmap != null) {
            return new BitmapDrawable(imageView.getResources(), bitmap);
        }
        Request request = new Request();
        request.id = id;
        request.view = imageView;
        request.callback = callback;
        ArrayList<Request> waiting = pending.get(url);
        // Only the first request for a URL starts a fetch; later ones join its list and share the
        // result.
        if (waiting == null) {
            waiting = new ArrayList<Request>();
            pending.put(url, waiting);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    fetch(url);
                }
            });
        }
        // Adding after execute still reaches the callbacks: the fetch only reads the list through
        // posts to the main thread, which cannot run until this method returns.
        waiting.add(request);
        return null;
    }

    private static Bitmap decode(String url, File file) {
        Bitmap bitmap = ImageTools.decodeSampledBitmap(file.getPath(), 1, true);
        if (bitmap != null) {
            memoryCache.put(url, bitmap);
        }
        return bitmap;
    }

    /** Runs on a pool thread: downloads to a temp file, renames it into the cache and decodes it. */
    private static void fetch(final String url) {
        Bitmap bitmap = null;
        // Stays -1 when the connection fails before a response code, and that is what onLoadError
        // then reports.
        int code = -1;
        HttpURLConnection conn = null;
        try {
            File file = getCacheFile(url);
            // Writing to .tmp keeps a half-written file from ever carrying the cache name that
            // getFile accepts.
            File tmp = new File(file.getPath() + ".tmp");
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(DownloadManager.encodeUrl(url)).openConnection();
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);
            code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                int length = conn.getContentLength();
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(tmp);
                byte[] buffer = new byte[4096];
                int n, done = 0, percent = 0;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // getContentLength is -1 when the length is unknown, and progress is then
                    // skipped. The long arithmetic avoids int overflow, and a post goes out only
                    // when the percent rises, so at most 100 per download: 5000 of 20000 bytes
                    // gives 25.
                    if (length > 0 && done * 100L / length > percent) {
                        percent = (int) (done * 100L / length);
                        postProgress(url, percent);
                    }
                }
                out.close();
                in.close();
                // If the rename fails, the bitmap stays null and the requests get onLoadError with
                // the response code.
                if (tmp.renameTo(file)) {
                    bitmap = decode(url, file);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        final Bitmap result = bitmap;
        final int status = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the entry lets the next load of this URL start a fresh fetch. A request
                // whose view has since asked for another URL gets no callback.
                for (Request r : pending.remove(url)) {
                    if (!url.equals(viewUrls.get(r.view))) {
                        continue;
                    }
                    if (result != null) {
                        // Each view gets its own drawable over the shared bitmap.
                        r.callback.onImageLoaded(new BitmapDrawable(r.view.getResources(), result), r.view, url);
                    } else {
                        r.callback.onLoadError(r.id, r.view, url, status);
                    }
                }
            }
        });
    }

    private static void postProgress(final String url, final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Progress posts are queued ahead of the completion post, so the URL's list is
                // still present when this runs.
                for (Request r : pending.get(url)) {
                    if (url.equals(viewUrls.get(r.view))) {
                        r.callback.onProgress(r.id, r.view, url, progress);
                    }
                }
            }
        });
    }
}
