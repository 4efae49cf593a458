/*
 * Opens a picture's detail page from the Latest tab's grid and swipes its pager both ways. It
 * checks the title, header texts and toasts at the first and last pictures.
 */
package com.veldelin.image;

import static com.veldelin.image.Browsing.drag;
import static com.veldelin.image.Browsing.grid;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.veldelin.image.view.SlipPage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the detail page of a picture opened from a grid. */
public class ViewPictureTest extends AppTest {

    static ViewImagePage open(LatestTab latest, int position) {
        // Taps the cell's flow view, then starts the intent the tab recorded, since Robolectric
        // does not launch started activities itself.
        grid(latest).itemViews.get(position).getFlowView().performClick();
        return startActivity(shadowOf(latest).getNextStartedActivity());
    }

    /** Moves a finger across the pager: leftwards for the next picture, rightwards for the previous. */
    static SlipPage swipe(ViewImagePage page, boolean next) {
        SlipPage pager = page.findViewById(R.id.slipPage);
        // Keeps y at 300 so the move is purely horizontal, 300 pixels long either way.
        drag(pager, next ? 400 : 100, 300, next ? 100 : 400, 300);
        return pager;
    }

    @Test // Job 5: title, author, date and counts of the tapped picture; swipes to the next one; toasts at both ends
    public void detailPageShowsPictureAndSwipes() throws Exception {
        LatestTab latest = startTab(launch(), "1");
        idleFor(300);
        // Waits until the grid's cells reach position 25, the cell opened at the end of the test.
        waitFor(() -> grid(latest).lastPosition == 25);

        ViewImagePage page = open(latest, 1);
        // Cell 1 has no earlier picture, so swiping back leaves picture 65 in place and shows the
        // first-item toast.
        View header = swipe(page, false).getCurrentScreenView();
        assertEquals(page.getString(R.string.got_first_item), ShadowToast.getTextOfLatestToast());
        assertEquals("Funny 65", text(page.getWindow().getDecorView(), R.id.text_title));
        assertEquals("Anna 2013-02-05 14:00:00 77 (12)", text(header, R.id.text_author) + " " + text(header, R.id.text_time)
                + " " + text(header, R.id.text_like_count) + " " + text(header, R.id.text_comment_count));

        // The picture after 65 is 64, whose title then shows in both the page title and the
        // pager's header.
        header = swipe(page, true).getCurrentScreenView();
        assertEquals("Sunset 64", text(page.getWindow().getDecorView(), R.id.text_title));
        assertEquals("Sunset 64 (2)", text(header, R.id.text_title) + " " + text(header, R.id.text_comment_count));

        // The last cell: no picture after it.
        page = open(latest, 25);
        swipe(page, true);
        assertEquals(page.getString(R.string.got_last_item), ShadowToast.getTextOfLatestToast());
    }
}
