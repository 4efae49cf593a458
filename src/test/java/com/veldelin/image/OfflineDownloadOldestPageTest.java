/*
 * Asks for three older pages when only two exist beyond the two shown, and checks that the
 * download stops after those two. The grid must reach all 65 pictures, every picture past the
 * first 25 must end up cached, and a further pull for older pictures must show the no-more-data
 * toast.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;

import com.veldelin.image.model.Picture;
import com.veldelin.waterfall.WaterFallView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 18 in its own JVM: the download state of OfflineDownloadTest stays in static fields. */
public class OfflineDownloadOldestPageTest extends AppTest {

    /** Job 18 with fewer older pages than the setting asks for: only pages 2 and 1 exist and are fetched, then nothing is older. */
    @Test
    public void downloadStopsAtTheOldestPage() throws Exception {
        LatestTab latest = startTab(launch(), "1");
        WaterFallView grid = Browsing.grid(latest);
        idleFor(300);
        waitFor(() -> grid.lastPosition == 25); // pages 4 and 3
        AppConfig.Options.downloadCountIndex = 1; // "60 pictures": three older pages
        latest.findViewById(R.id.btn_download).performClick();
        waitFor(() -> grid.lastPosition == 65);
        List<Picture> list = AppConfig.getDataManager().getList(0);
        // Skipping the 25 shown pictures leaves the 40 of the two fetched pages.
        waitFor(() -> list.stream().skip(25).allMatch(Picture::isCached));
        BrowseLatestTest.pull(latest.refreshView, true);
        assertEquals(latest.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
    }
}
