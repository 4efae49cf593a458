/*
 * Checks the More tab's cache-size readout and the clear-cache flow. An empty cache reads 0B and
 * clearing it gives a no-images toast. After the Latest tab has cached thumbnails, clearing shows
 * a progress dialog that fills up, closes with a completion toast, deletes the cached files and
 * makes the shown size drop. clear confirms the warning dialog, cacheBytes measures the image
 * loader's cache directory on disk, and findProgress finds the dialog's bar.
 */
package com.veldelin.image;

import static com.veldelin.image.ImageLoadingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldelin.image.util.FileSizeUtil;
import com.veldelin.web.ImageLoader;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 16: cache size and clearing. */
public class CacheTest extends AppTest {

    /** Taps "clear cache" and confirms. */
    private static void clear(MoreTab more) {
        more.findViewById(R.id.layout_setting_clean_cache).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(more.getString(R.string.setting_clear_cache_warn),
                shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Moving the clock 10 ms lets the work posted by the confirm click start.
        idleFor(10);
    }

    private static long cacheBytes() {
        return FileSizeUtil.getDirectorySize(new File(ImageLoader.getCacheDirectory()));
    }

    // Job 16: the cache size is shown; clearing asks, deletes the cached files with progress, says so and the size drops; an empty cache says so.
    @Test
    public void clearCacheDeletesCachedFilesWithProgress() throws Exception {
        MoreTab fresh = Robolectric.buildActivity(MoreTab.class).setup().get();
        TextView freshSize = fresh.findViewById(R.id.text_setting_cache_size);
        waitUntil(() -> freshSize.getText().toString().equals("0B"));
        clear(fresh);
        assertEquals(fresh.getString(R.string.no_image_to_clean), ShadowToast.getTextOfLatestToast());

        MainTabActivity main = launch();
        LatestTab latest = startTab(main, "1");
        // Waiting for the 25th cell's file as well as the cell count means the first page's
        // thumbnails are on disk before the size is read.
        waitUntil(() -> cells(latest).size() == 25 && ImageLoader.getFile(cells(latest).get(24).getFileName()) != null);
        String thumb = cells(latest).get(0).getFileName();
        MoreTab more = startTab(main, "5");
        TextView size = more.findViewById(R.id.text_setting_cache_size);
        // The readout must equal formatSize of the bytes actually in the directory.
        waitUntil(() -> size.getText().toString().equals(FileSizeUtil.formatSize(cacheBytes())));
        long bytes = cacheBytes();
        // More than 10000 bytes shows that thumbnails were written.
        assertTrue(bytes > 10000);

        clear(more);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(more.getString(R.string.setting_clear_cache), shadowOf(progress).getTitle().toString());
        ProgressBar bar = findProgress(progress.getWindow().getDecorView());
        waitUntil(() -> more.getString(R.string.clear_cache_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        // Progress equal to max shows that the bar ran to the end before the dialog closed.
        assertEquals(bar.getMax(), bar.getProgress());
        assertNull(ImageLoader.getFile(thumb));
        waitUntil(() -> !size.getText().toString().equals(FileSizeUtil.formatSize(bytes)));
        // The cache must end below a tenth of its former size.
        assertTrue(cacheBytes() < bytes / 10);
    }

    /**
     * Depth-first search that returns the first ProgressBar found, or null if there is none. The
     * loop condition treats any view that is not a ViewGroup as a leaf.
     */
    private static ProgressBar findProgress(View v) {
        if (v instanceof ProgressBar) return (ProgressBar) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ProgressBar found = findProgress(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
