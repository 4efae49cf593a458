/*
 * Drives a grid cell's save button through three cases in order: an uncached picture is downloaded
 * into the cache and copied to the save folder, a cached one is copied without a download, and
 * with no external storage only a warning is shown. Each case relies on the state the one before
 * left behind, namely the cache file and the saved file.
 */
package com.veldelin.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import com.veldelin.image.model.Picture;
import com.veldelin.waterfall.WaterFallView;
import com.veldelin.web.ImageLoader;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SavePictureTest extends AppTest {

    /** Job 17: a cell's save button downloads an uncached picture into the cache and copies it to the save folder; a cached one is copied at once; no SD card says so. */
    @Test
    public void saveButtonDownloadsThenCopiesToSaveFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LatestTab latest = startTab(launch(), "1");
        WaterFallView grid = (WaterFallView) latest.refreshView.getRefreshableView();
        // Runs pending grid messages so that cells get placed before the test waits on
        // lastPosition.
        idleFor(300);
        waitFor(() -> grid.lastPosition > 0);
        Picture pic = AppConfig.getDataManager().getList(0).get(0);
        // The save button comes from the cell at itemViews index 1, and the checks below on pic's
        // cache and offline flag rely on that cell showing pic.
        View cell = grid.itemViews.get(1), save = cell.findViewById(R.id.btn_save);
        File saved = new File(ImageLoader.getSaveDir() + pic.getLocalFileName());
        String announced = latest.getString(R.string.image_save_success) + saved.getPath();
        assertFalse(pic.isCached());

        save.performClick();
        assertEquals(latest.getString(R.string.save_image_background), ShadowToast.getTextOfLatestToast());
        // The first toast only says the save runs in the background. The success toast, which
        // carries the saved path, marks the end.
        waitFor(() -> announced.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pic.isCached());
        byte[] served = new URL(pic.imageUrl).openStream().readAllBytes();
        assertArrayEquals(served, Files.readAllBytes(ImageLoader.getCacheFile(pic.imageUrl).toPath()));
        assertArrayEquals(served, Files.readAllBytes(saved.toPath()));
        // Lets the UI thread process the update that shows the offline flag.
        idleFor(0);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.image_offline_flag).getVisibility());

        // Removing the saved copy proves that the second click writes it again. The success toast
        // is checked without waiting, because a cached picture is copied at once.
        assertTrue(saved.delete());
        save.performClick();
        assertEquals(announced, ShadowToast.getTextOfLatestToast());
        assertArrayEquals(served, Files.readAllBytes(saved.toPath()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        save.performClick();
        assertEquals(latest.getString(R.string.insert_sd_card), ShadowToast.getTextOfLatestToast());
    }
}
