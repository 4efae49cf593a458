/*
 * On every scroll, walks the cell views at positions 1 through waterFall.lastPosition and tests
 * each against a band around the viewport. recycled remembers which cells were freed, so recycle
 * and reloadImage each run once per crossing of the band, not on every scroll.
 */
package com.veldelin.waterfall;

import android.util.SparseBooleanArray;

/**
 * Frees the images of cells more than two screens away from the visible area and loads them
 * again when they come back near it. Top and bottom are reported by ScrollHandler.
 */
public class ScrollDispatcher {
    private WaterFallView waterFall;
    private SparseBooleanArray recycled = new SparseBooleanArray();

    public ScrollDispatcher(WaterFallView waterFall) {
        this.waterFall = waterFall;
    }

    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        int height = waterFall.getHeight();
        // With height 800 and t 4000, the kept band is 2400..6400: two screens above and two below
        // the 4000..4800 viewport.
        int top = t - height * 2;
        int bottom = t + height * 3;
        for (int i = 1; i <= waterFall.lastPosition; i++) {
            ImageItemView item = waterFall.itemViews.get(i);
            if (item == null) {
                continue;
            }
            boolean near = item.getBottom() >= top && item.getTop() <= bottom;
            if (!near && !recycled.get(i)) {
                item.recycle();
                recycled.put(i, true);
            } else if (near && recycled.get(i)) {
                item.reloadImage();
                recycled.delete(i);
            }
        }
    }
}
