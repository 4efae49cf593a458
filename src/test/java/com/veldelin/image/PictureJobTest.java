/*
 * Shared helpers for the grid-cell and detail-page tests: they find a cell by its title, open the
 * Latest tab and wait for a cell, tap a cell into the detail page, and reach that page's visible
 * screen, comment list and comment adapter. A test goes latest, then openDetail, then screen or
 * comments, each step working on the activity the step before returned. row reads the app's
 * database directly to check that a row is stored.
 */
package com.veldelin.image;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.veldelin.image.a.CommentAdapter;
import com.veldelin.image.database.DatabaseManager;
import com.veldelin.image.view.pull.PullToRefreshListView;
import com.veldelin.waterfall.ImageItemView;

import org.robolectric.RuntimeEnvironment;

/** Helpers for the jobs on grid cells and the detail page (jobs 6 to 8). */
public abstract class PictureJobTest extends AppTest {

    /** The grid cell (ImageItemView) whose title reads title, or null. */
    static ImageItemView cell(View root, String title) {
        // Depth-first search in child order, so the first matching cell wins: with two cells of
        // the same title, the earlier one in the tree is returned.
        if (root instanceof ImageItemView && title.equals(text(root, R.id.text_title)))
            return (ImageItemView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ImageItemView c = cell(((ViewGroup) root).getChildAt(i), title);
                if (c != null)
                    return c;
            }
        return null;
    }

    /** The Latest tab once the cell titled title is shown. */
    static LatestTab latest(MainTabActivity main, String title) throws Exception {
        LatestTab tab = startTab(main, "1");
        // Cells are placed asynchronously, so the tab is returned only once the titled cell is in
        // the view tree.
        waitUntil(() -> cell(tab.getWindow().getDecorView(), title) != null);
        return tab;
    }

    /** Taps the cell's picture and opens the detail page the grid asks for. */
    static ViewImagePage openDetail(Activity grid, String title) {
        // Throws NullPointerException if no cell has the title, which is why callers wait for it
        // with latest first.
        cell(grid.getWindow().getDecorView(), title).getFlowView().performClick();
        return startActivity(shadowOf(grid).getNextStartedActivity());
    }

    /** The detail page's visible screen. */
    static View screen(ViewImagePage page) {
        ViewGroup slip = page.findViewById(R.id.slipPage);
        // Returns the first visible child of the slip page and fails the test if none is visible.
        for (int i = 0; i < slip.getChildCount(); i++)
            if (slip.getChildAt(i).getVisibility() == View.VISIBLE)
                return slip.getChildAt(i);
        throw new AssertionError("no screen");
    }

    static ListView commentList(ViewImagePage page) {
        return ((PullToRefreshListView) screen(page).findViewById(R.id.pullToRefreshListView_comment)).getRefreshableView();
    }

    static CommentAdapter comments(ViewImagePage page) {
        // The pull-to-refresh list adds header or footer views, so its adapter is a
        // HeaderViewListAdapter with the comment adapter wrapped inside it.
        return (CommentAdapter) ((HeaderViewListAdapter) commentList(page).getAdapter()).getWrappedAdapter();
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Whether the app's table holds a row with this _id. */
    static boolean row(String table, int id) {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        try (Cursor c = db.getDatabase().rawQuery("select _id from " + table + " where _id = ?", new String[] {String.valueOf(id)})) {
            // moveToFirst is true only when the query returned a row. Try-with-resources closes
            // the cursor before the finally block closes the manager.
            return c.moveToFirst();
        } finally {
            db.close();
        }
    }
}
