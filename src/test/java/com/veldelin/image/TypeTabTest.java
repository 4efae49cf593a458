/*
 * Drives the Type tab through the app's test harness. It reads the category rows from the
 * pull-to-refresh list's adapter, then refreshes after the server gains pictures. Last, it taps a
 * row and follows the started intent into the category page.
 */
package com.veldelin.image;

import static com.veldelin.image.Browsing.grid;
import static com.veldelin.image.Browsing.idAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.veldelin.image.view.pull.PullToRefreshListView;

import org.junit.Test;

/** Job 4: the Type tab lists the categories and opens one. */
public class TypeTabTest extends AppTest {

    /**
     * Builds a fresh row view each time, since a null convertView makes the adapter inflate one,
     * and joins the name and count texts, e.g. "Funny (41)".
     */
    static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return text(row, R.id.text_type_name) + " " + text(row, R.id.text_type_item_count);
    }

    @Test // Job 4: categories but "All" with their counts; the button refreshes them; a tap opens the category's page
    public void typeTabListsCategoriesAndOpensOne() throws Exception {
        TypeTab types = startTab(launch(), "3");
        ListView list = ((PullToRefreshListView) types.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Funny (41)", row(list, 0));
        assertEquals("Comics (4)", row(list, 3));

        server.addPictures(2, 4);
        types.findViewById(R.id.btn_refresh).performClick();
        // Polled rather than asserted at once, as the new count may land after the click returns.
        waitFor(() -> row(list, 1).equals("Pets (17)"));

        list.performItemClick(null, 0, 0);
        // Robolectric only records the intent the tab starts, so the test starts it itself.
        TypeGridPage page = startActivity(shadowOf(types).getNextStartedActivity());
        assertEquals("Funny", text(page.getWindow().getDecorView(), R.id.text_layout_title));
        // Page 3 holds only the newest picture, so page 2 follows.
        idleFor(300);
        // 41 pictures with just one on page 3 means pages of 20, so page 3 plus page 2 fill 21
        // cells, the last at position 21.
        waitFor(() -> grid(page).lastPosition == 21);
        assertEquals(65, idAt(grid(page), 1));
        assertEquals(31, idAt(grid(page), 21));
        View back = page.findViewById(R.id.btn_return);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(page.isFinishing());
    }
}
