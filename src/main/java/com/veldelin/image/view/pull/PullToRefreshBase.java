/*
 * Once a gesture is claimed as a pull, the header or footer grows with the finger and shows
 * RELEASE when it reaches threshold. Lifting at that height pins the panel at threshold in
 * REFRESHING and calls the listener; anything else hides it. While refreshing, all touches pass
 * through to the content until onRefreshComplete hides both panels.
 */
package com.veldelin.image.view.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A header, the scrolling content and a footer stacked vertically. Dragging down while the content
 * is at its top (or up while at its bottom) opens the header (footer); releasing it past its full
 * height starts a refresh and tells the listener which way it was pulled.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    private final PullStateView header;
    private final PullStateView footer;
    private final T content;
    /**
     * This is the full panel height, 60 dp. On a density-2 screen it is 120 px, which takes 240 px
     * of finger travel.
     */
    private final int threshold;
    private final int touchSlop;
    private PullListener.OnRefreshListener listener;
    private boolean pullEnabled = true;
    private boolean refreshing;
    /**
     * -1 while no pull is under way; otherwise PULL_DOWN or PULL_UP.
     */
    private int direction = -1;
    private float downX, downY;

    PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new PullStateView(context, true);
        footer = new PullStateView(context, false);
        // This runs inside this constructor, before the subclass constructor body, so
        // implementations must not rely on their own fields.
        content = createRefreshableView(context);
        addView(header, LayoutParams.MATCH_PARENT, threshold);
        // Height 0 with weight 1 gives the content all the space the visible panels leave.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footer, LayoutParams.MATCH_PARENT, threshold);
        header.setVisibility(GONE);
        footer.setVisibility(GONE);
    }

    protected abstract T createRefreshableView(Context context);

    protected abstract boolean isReadyForPullDown();

    protected abstract boolean isReadyForPullUp();

    public T getRefreshableView() {
        return content;
    }

    public PullStateView getHeaderView() {
        return header;
    }

    public PullStateView getFootView() {
        return footer;
    }

    public void setOnRefreshListener(PullListener.OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        pullEnabled = enabled;
    }

    /** Shows the header in its refreshing state without calling the listener. */
    public void setRefreshing() {
        // This also sets refreshing, so touch pulls are ignored until onRefreshComplete.
        refreshing = true;
        show(header, threshold, PullStateView.REFRESHING);
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
        footer.setVisibility(GONE);
    }

    private void show(PullStateView view, int height, int state) {
        // The height is changed in place on the existing layout params; requestLayout then applies
        // it.
        view.getLayoutParams().height = height;
        view.setState(state);
        view.setVisibility(VISIBLE);
        view.requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returns true once a direction is set, which takes the gesture away from the content and
        // sends the content a cancel.
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        // Keeps the gesture coming while pulls are enabled, even when nothing below took the down.
        return pullEnabled;
    }

    private boolean track(MotionEvent event) {
        if (!pullEnabled || refreshing)
            return false;
        float dy = event.getY() - downY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                direction = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // This test runs on every move until a direction is set, and the direction then
                // stays fixed for the gesture. The move must pass the slop, be more vertical than
                // horizontal, and the content must be at that end.
                if (direction < 0 && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(event.getX() - downX)) {
                    if (dy > 0 && isReadyForPullDown())
                        direction = PullListener.PULL_DOWN;
                    else if (dy < 0 && isReadyForPullUp())
                        direction = PullListener.PULL_UP;
                }
                if (direction >= 0) {
                    // The panel opens at half the finger's travel.
                    int height = (int) Math.max(0, (direction == PullListener.PULL_DOWN ? dy : -dy) / 2);
                    show(direction == PullListener.PULL_DOWN ? header : footer, height,
                            height >= threshold ? PullStateView.RELEASE : PullStateView.PULL);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (direction >= 0) {
                    int pulled = direction;
                    direction = -1;
                    PullStateView view = pulled == PullListener.PULL_DOWN ? header : footer;
                    // CANCEL never refreshes; only a lift with the panel at threshold or taller
                    // does.
                    if (event.getAction() == MotionEvent.ACTION_UP && view.getLayoutParams().height >= threshold) {
                        refreshing = true;
                        show(view, threshold, PullStateView.REFRESHING);
                        listener.onRefresh(pulled);
                    } else {
                        view.setVisibility(GONE);
                    }
                    // Consuming the lift here means the content gets a cancel instead of the up.
                    return true;
                }
                break;
        }
        return direction >= 0;
    }
}
