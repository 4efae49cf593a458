/*
 * Follows pictures from the server into ImageLoader's disk cache and back. The static helpers here
 * are also used by other tests in the package: they walk the decor view tree for ImageItemView
 * cells, open a detail page from the intent a cell's click sends, and rebuild the header row of
 * the detail page's current comment list. The test loads the Latest grid and opens a still picture
 * and then the GIF. It then stops the server and clears the memory cache to show both still load
 * from disk. Last, it plants an ".info" file beside a cached picture to show a partial file no
 * longer counts as cached.
 */
package com.veldelin.image;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.veldelin.image.model.Picture;
import com.veldelin.image.view.SlipPage;
import com.veldelin.image.view.pull.PullToRefreshListView;
import com.veldelin.waterfall.ImageItemView;
import com.veldelin.web.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Image loading through ImageLoader's disk cache; also holds the view helpers of the local-job tests. */
public class ImageLoadingTest extends AppTest {

    /** The waterfall cells shown by the activity, column by column. */
    static List<ImageItemView> cells(Activity activity) {
        List<ImageItemView> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Searches depth first in child order and stops at each cell, so views nested inside a cell
     * are never visited.
     */
    private static void collect(View v, List<ImageItemView> out) {
        if (v instanceof ImageItemView)
            out.add((ImageItemView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    static String title(View cell) {
        return ((android.widget.TextView) cell.findViewById(R.id.text_title)).getText().toString();
    }

    /** Taps a cell's picture and builds the detail page from the intent the grid sends. */
    static ViewImagePage open(Activity grid, ImageItemView cell) {
        cell.getFlowView().performClick();
        return startActivity(shadowOf(grid).getNextStartedActivity());
    }

    /** The picture a detail page was opened at. */
    static Picture shown(ViewImagePage page) {
        // The index comes from the "extra_start_index" extra into the static imageList. Without
        // that extra the index is -1, and get throws.
        return ViewImagePage.imageList.get(page.getIntent().getIntExtra("extra_start_index", -1));
    }

    /** The header (image, buttons) of the detail page's current screen. */
    static View header(Activity page) {
        SlipPage slip = page.findViewById(R.id.slipPage);
        ListView list = ((PullToRefreshListView) slip.getCurrentScreenView()
                .findViewById(R.id.pullToRefreshListView_comment)).getRefreshableView();
        // Position 0 of the comment list's adapter is taken as the header row, and no convertView
        // is passed in.
        return list.getAdapter().getView(0, null, list);
    }

    // Image loading: grid thumbnails and detail images (progress, GIF in the WebView) are fetched into the disk cache and read back from it; a partial file is not cached.
    @Test
    public void gridAndDetailImagesComeFromTheServerOnceThenFromTheDiskCache() throws Exception {
        LatestTab latest = startTab(launch(), "1");
        // Waits for all 25 cells and the first cell's drawable, so that thumbnail is in place
        // before its disk file is checked.
        waitUntil(() -> cells(latest).size() == 25 && cells(latest).get(0).getFlowView().getDrawable() != null);
        ImageItemView cell = cells(latest).get(0), gifCell = null;
        for (ImageItemView c : cells(latest))
            if (c.findViewById(R.id.image_gif).getVisibility() == View.VISIBLE) gifCell = c;
        assertNotNull(ImageLoader.getFile(cell.getFileName()));

        ViewImagePage page = open(latest, cell);
        Picture pic = shown(page);
        assertEquals(title(cell), pic.title);
        View head = header(page);
        ImageView image = head.findViewById(R.id.image_content);
        View bar = head.findViewById(R.id.loadingProgress);
        waitUntil(() -> image.getDrawable() != null);
        // progress is read by reflection from the bar's field; 100 means the download completed.
        assertEquals(100, (int) ReflectionHelpers.getField(bar, "progress"));
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(pic.isCached());
        page.finish();

        ViewImagePage gifPage = open(latest, gifCell);
        Picture gif = shown(gifPage);
        assertEquals(63, gif.id);
        WebView web = header(gifPage).findViewById(R.id.image_content_webview);
        // The WebView turns visible only once the GIF has been handed to it.
        waitUntil(() -> web.getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data
                .contains(Uri.fromFile(ImageLoader.getFile(gif.imageUrl)).toString()));
        assertEquals(View.INVISIBLE, header(gifPage).findViewById(R.id.image_content).getVisibility());
        gifPage.finish();

        // With the server gone and the memory cache emptied, both come back at once from the disk.
        server.stop();
        ImageLoader.clearMemoryCache();
        // The server is stopped and the memory cache is empty, so a drawable returned at once here
        // can only come from the disk file.
        assertNotNull(ImageLoader.loadDrawable(cell.getFileName(), new ImageView(latest), null));
        List<Picture> all = AppConfig.getDataManager().getList(0);
        // Opens the same picture's detail page directly by its index in the list, without a click
        // on the grid.
        ViewImagePage.launch(latest, all, all.indexOf(pic));
        ViewImagePage again = startActivity(shadowOf(latest).getNextStartedActivity());
        assertNotNull(((ImageView) header(again).findViewById(R.id.image_content)).getDrawable());
        // No download is needed this time, so the progress bar stays hidden.
        assertEquals(View.GONE, header(again).findViewById(R.id.loadingProgress).getVisibility());

        // DownloadManager's ".info" beside the file marks a partial download.
        assertTrue(new File(ImageLoader.getCacheFile(pic.imageUrl) + ".info").createNewFile());
        // The file itself is untouched; only the marker beside it makes isCached and getFile treat
        // it as absent.
        assertFalse(pic.isCached());
        assertNull(ImageLoader.getFile(pic.imageUrl));
    }
}
