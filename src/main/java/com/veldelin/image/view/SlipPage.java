/*
 * Holds three adapter views stacked in a frame. screens[1] is always the visible one, and index is
 * the page it shows. refresh binds all three slots, while move rotates the array one slot and
 * rebinds only the view that wrapped around. A gesture counts as a swipe once it goes sideways
 * past the touch slop and further than it goes vertically. Lifting the finger then moves one page,
 * or reports the edge to the adapter when there is no page to move to.
 */
package com.veldelin.image.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Horizontal pager over three reused screens (previous, current, next). Only the current screen is
 * shown; a horizontal swipe moves one page and rebinds the screen that fell off the other side.
 */
public class SlipPage extends FrameLayout {
    private final View[] screens = new View[3];
    private final int touchSlop;
    private SlipPageAdapter adapter;
    private int index;
    private boolean cyclic;
    private boolean swiping;
    private float downX, downY;

    public SlipPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(SlipPageAdapter adapter, int index) {
        this.adapter = adapter;
        this.index = index;
        removeAllViews();
        // The three views are created once per adapter; later moves only rebind them.
        for (int i = 0; i < 3; i++) {
            screens[i] = adapter.createPage();
            addView(screens[i]);
        }
        refresh();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public View getCurrentScreenView() {
        return screens[1];
    }

    /** Binds the current screen, then its neighbours. */
    public void refresh() {
        for (int i : new int[]{1, 0, 2}) {
            // Slot i shows page index+i-1; when there is no such page the slot is not rebound.
            int page = pageAt(index + i - 1);
            if (page >= 0)
                adapter.bindPage(screens[i], page);
            screens[i].setVisibility(i == 1 ? VISIBLE : GONE);
        }
    }

    /** The page at position p, wrapped when cyclic; -1 when there is none. */
    private int pageAt(int p) {
        int count = adapter.getCount();
        if (cyclic && count > 0)
            p = (p % count + count) % count;
        return p >= 0 && p < count ? p : -1;
    }

    private void move(boolean forward) {
        int page = pageAt(index + (forward ? 1 : -1));
        if (page < 0) {
            // Moving backward from the first page reports first = true.
            adapter.onEdgeReached(!forward);
            return;
        }
        // index is stored already wrapped, so in cyclic mode it stays within 0..count-1.
        index = page;
        View recycled;
        if (forward) {
            recycled = screens[0];
            screens[0] = screens[1];
            screens[1] = screens[2];
            screens[2] = recycled;
        } else {
            recycled = screens[2];
            screens[2] = screens[1];
            screens[1] = screens[0];
            screens[0] = recycled;
        }
        // Only the recycled view needs new content: forward from page 3 to 4 rebinds it to page 5,
        // and backward from 3 to 2 rebinds it to page 1.
        int next = pageAt(index + (forward ? 1 : -1));
        if (next >= 0)
            adapter.bindPage(recycled, next);
        for (int i = 0; i < 3; i++)
            screens[i].setVisibility(i == 1 ? VISIBLE : GONE);
        adapter.onPageSelected(index);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true once swiping takes the rest of the gesture away from the child screens.
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        // Always true, so the view keeps receiving the gesture after a down that no child
        // consumed. A down tracked here after intercept only resets the same fields again.
        return true;
    }

    private boolean track(MotionEvent event) {
        // dx is computed before the switch; on ACTION_DOWN it is stale and goes unused.
        float dx = event.getX() - downX;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY))
                    swiping = true;
                break;
            case MotionEvent.ACTION_UP:
                if (swiping) {
                    swiping = false;
                    // Finger moving left shows the next page.
                    move(dx < 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                break;
        }
        return swiping;
    }

    public static abstract class SlipPageAdapter {
        public abstract int getCount();

        protected abstract View createPage();

        protected abstract void bindPage(View screen, int index);

        protected void onPageSelected(int index) {
        }

        protected abstract void onEdgeReached(boolean first);
    }
}
