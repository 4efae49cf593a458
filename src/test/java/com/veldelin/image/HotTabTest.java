/*
 * Checks that the Hot tab's waterfall holds the server's twenty most liked pictures in descending
 * order of likes, and that its refresh button fetches the order again after likes change on the
 * server.
 */
package com.veldelin.image;

import static com.veldelin.image.Browsing.idAt;
import static org.junit.Assert.assertEquals;

import com.veldelin.image.view.pull.PullToRefreshWaterFallView;
import com.veldelin.waterfall.WaterFallView;
import com.veldelin.web.PictureService;

import org.junit.Test;

/** Job 3: the Hot tab shows the server's hot list. */
public class HotTabTest extends AppTest {

    @Test // Job 3: the 20 most liked pictures, most liked first; the refresh button fetches the list again
    public void hotTabShowsAndReloadsMostLiked() throws Exception {
        HotTab hot = startTab(launch(), "2");
        WaterFallView grid = ((PullToRefreshWaterFallView) hot.findViewById(R.id.waterfall_scroll)).getRefreshableView();
        idleFor(300);
        // lastPosition reaching 20 means the whole hot list is placed in the grid.
        waitFor(() -> grid.lastPosition == 20);
        assertEquals(55, idAt(grid, 1)); // 95 likes
        assertEquals(49, idAt(grid, 20)); // 67 likes; picture 28 has 66

        // Someone likes picture 28 twice, so it takes the last place.
        PictureService.likePicture(28, true);
        PictureService.likePicture(28, true);
        // Two likes lift picture 28 from 66 to 68, above picture 49's 67. After the refresh,
        // picture 49 falls off the list and picture 28 becomes the 20th.
        hot.findViewById(R.id.btn_refresh).performClick();
        waitFor(() -> idAt(grid, 20) == 28);
        assertEquals("68", text(grid.itemViews.get(20), R.id.text_like_count));
    }
}
