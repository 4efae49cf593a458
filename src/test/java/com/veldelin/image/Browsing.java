/*
 * Static helpers shared by the browsing tests. grid reaches the waterfall inside a page's
 * pull-to-refresh view, idAt reads a cell's picture id from its title, and drag sends a four-event
 * touch gesture to a view.
 */
package com.veldelin.image;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.veldelin.waterfall.WaterFallView;

/** Helpers for the browsing tests: reading waterfall cells and dragging a finger over a view. */
final class Browsing {

    static WaterFallView grid(TypeGridPage page) {
        return page.refreshView.getRefreshableView();
    }

    /** The picture id in the title of the cell at the 1-based position. */
    static int idAt(WaterFallView grid, int position) {
        TextView title = grid.itemViews.get(position).findViewById(R.id.text_title);
        // Every non-digit is stripped, so "Funny 65" gives 65; a title with no digits throws
        // NumberFormatException.
        return Integer.parseInt(title.getText().toString().replaceAll("\\D", ""));
    }

    /** Down at (x0, y0), a short move, a long move to (x1, y1), up. */
    static void drag(View view, int x0, int y0, int x1, int y1) {
        long t = SystemClock.uptimeMillis();
        // The first move goes 20 px toward the target on each axis before the jump to (x1, y1).
        // All events share the down time t and are spaced 50 ms apart.
        int[][] steps = {{MotionEvent.ACTION_DOWN, x0, y0}, {MotionEvent.ACTION_MOVE, x0 + Integer.signum(x1 - x0) * 20,
                y0 + Integer.signum(y1 - y0) * 20}, {MotionEvent.ACTION_MOVE, x1, y1}, {MotionEvent.ACTION_UP, x1, y1}};
        for (int i = 0; i < steps.length; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, steps[i][0], steps[i][1], steps[i][2], 0));
    }
}
