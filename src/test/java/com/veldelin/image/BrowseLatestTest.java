/*
 * Drives the Latest tab against the picture server. The grid first loads pages newest first, pull
 * gestures load older or newer pages, and the refresh, random and title controls jump to other
 * pages. A category refresh from the data manager updates the new-picture count. The second test
 * removes category 0 and checks that a Latest tab then closes itself.
 */
package com.veldelin.image;

import static com.veldelin.image.Browsing.drag;
import static com.veldelin.image.Browsing.grid;
import static com.veldelin.image.Browsing.idAt;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.veldelin.image.view.pull.PullToRefreshWaterFallView;
import com.veldelin.web.PictureService;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 2: the Latest tab (category 0) pages through the server's pictures. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the second test leaves a cached category list without category 0
public class BrowseLatestTest extends AppTest {

    /**
     * lastPosition is compared with count. Cells are numbered from 1, so a value of 25 means 25
     * cells. Each round also moves the looper clock 20 ms so delayed layout posts run.
     */
    static void waitForCells(TypeGridPage page, int count) throws Exception {
        waitFor(() -> {
            idleFor(20);
            return grid(page).lastPosition == count;
        });
    }

    /** Pulls the header down, or scrolls to the end and pulls the footer up. */
    static void pull(PullToRefreshWaterFallView view, boolean up) {
        // Pulling up needs the list at its end, so the view first scrolls down by the height of
        // its first child, the content.
        if (up)
            view.getRefreshableView().scrollTo(0, view.getRefreshableView().getChildAt(0).getHeight());
        // Up drags the finger from y 400 to 100 to pull the footer; down drags from 100 to 400 to
        // pull the header. x stays at 200 both ways.
        drag(view, 200, up ? 400 : 100, 200, up ? 100 : 400);
    }

    @Test // Job 2: newest page, older pages, refresh with the count hint, newer pages, random page, page picker
    public void latestTabPagesThroughPictures() throws Exception {
        LatestTab latest = startTab(launch(), "1");
        idleFor(300);
        // Page 4 (5 pictures) is short, so page 3 follows: 65 down to 41.
        waitForCells(latest, 25);
        // The title holds the picture id: with 65 pictures, cell 1 is 65 and cell 25 is 41,
        // counting down by one.
        assertEquals(65, idAt(grid(latest), 1));
        assertEquals(41, idAt(grid(latest), 25));

        // Pulling the footer appends the next older page of 20 pictures: 45 cells, ending at 21.
        pull(latest.refreshView, true);
        waitForCells(latest, 45);
        assertEquals(21, idAt(grid(latest), 45));

        // Three new pictures: the refresh button shows their count and reloads from the newest page.
        server.addPictures(1, 3);
        latest.findViewById(R.id.btn_refresh).performClick();
        waitFor(() -> "3".equals(latest.countHintView.getText().toString()));
        // 68 pictures put 61..68 on page 4, so the reload shows those 8 plus page 3's 20: 28
        // cells, with 68 first.
        waitForCells(latest, 28);
        assertEquals(68, idAt(grid(latest), 1));

        // Past the newest page the category is fetched again; once it has been, nothing is newer.
        pull(latest.refreshView, false);
        // Waiting for the header to hide lets the category fetch finish before the second pull,
        // which then finds nothing newer.
        waitFor(() -> !latest.refreshView.getHeaderView().isShown());
        pull(latest.refreshView, false);
        assertEquals(latest.getString(R.string.no_latest_data), ShadowToast.getTextOfLatestToast());

        // Random page (made to pick the first) and, past its oldest end, "no older pictures".
        ReflectionHelpers.setField(latest, "random", new Random() {
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        });
        latest.findViewById(R.id.btn_random).performClick();
        waitForCells(latest, 20);
        assertEquals(20, idAt(grid(latest), 1));
        // Page 1 holds the oldest pictures, so pulling up for older ones only toasts.
        pull(latest.refreshView, true);
        assertEquals(latest.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());

        // 20 more pictures make page 4 (cached with 8) a full page: picking it reloads it.
        server.addPictures(2, 20);
        // 88 pictures make page 4 hold 61..80 and add page 5 with 81..88; the count hint shows the
        // 20 new ones.
        AppConfig.getDataManager().refreshTypes(latest, true, null); // as UpdateService's timer does
        waitFor(() -> latest.countHintView.getVisibility() == View.VISIBLE);
        assertEquals("20", latest.countHintView.getText().toString());
        screenshot(latest.getWindow().getDecorView(), "latest-count-hint");
        latest.findViewById(R.id.text_layout_title).performClick();
        ListView pages = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(5, pages.getCount());
        // Item position 3 is the fourth entry, page 4, which now starts at 80 and holds 20 cells,
        // 80 down to 61.
        pages.performItemClick(null, 3, 3);
        waitFor(() -> { // the grid showed 20 cells of page 1 before: wait for the reload
            idleFor(20);
            return grid(latest).lastPosition == 20 && idAt(grid(latest), 1) != 20;
        });
        assertEquals(80, idAt(grid(latest), 1));

        // A cached short page of a category that has grown since is still given when the server can't be reached.
        PictureService.fetchPictureList(0, 5, AppConfig.isEnglish, true); // page 5 with 8 pictures
        // 108 pictures give the category 6 pages, so page 5 is a full page of 20 on the server.
        server.addPictures(1, 20);
        AppConfig.getDataManager().refreshTypes(latest, true, null);
        waitFor(() -> AppConfig.getDataManager().findType(0).getPageCount() == 6);
        server.stop();
        assertEquals(8, PictureService.fetchPictureList(0, 5, AppConfig.isEnglish, false).size());
    }

    @Test // Job 2: a category list without the page's category says so and closes the page
    public void unlistedCategoryClosesThePage() throws Exception {
        // The server drops category 0 and the data manager refreshes. A LatestTab built afterwards
        // finds no category 0, toasts load_type_fail and finishes.
        server.removeCategory(0);
        AppConfig.getDataManager().refreshTypes(RuntimeEnvironment.getApplication(), true, null);
        waitFor(() -> AppConfig.getDataManager().findType(0) == null);
        LatestTab latest = Robolectric.buildActivity(LatestTab.class).setup().get();
        waitFor(latest::isFinishing);
        assertEquals(latest.getString(R.string.load_type_fail), ShadowToast.getTextOfLatestToast());
    }
}
