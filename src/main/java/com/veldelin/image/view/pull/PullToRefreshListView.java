/*
 * Wraps a plain ListView and answers both readiness checks from its child views. Pull-down is
 * allowed only at the very top, and pull-up only when the last item is fully in view; an empty
 * list allows both.
 */
package com.veldelin.image.view.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        return new ListView(context);
    }

    @Override
    protected boolean isReadyForPullDown() {
        ListView list = getRefreshableView();
        View first = list.getChildAt(0);
        // first.getTop() >= 0 rules out the first row being partly scrolled off.
        return first == null || list.getFirstVisiblePosition() == 0 && first.getTop() >= 0;
    }

    @Override
    protected boolean isReadyForPullUp() {
        ListView list = getRefreshableView();
        View last = list.getChildAt(list.getChildCount() - 1);
        // For example, with 20 items this needs last visible position 19 and that row's bottom
        // within the list's height.
        return last == null || list.getLastVisiblePosition() == list.getCount() - 1
                && last.getBottom() <= list.getHeight();
    }

    /** head: the header's line, otherwise the footer's */
    public void setLastUpdated(boolean head, String time) {
        (head ? getHeaderView() : getFootView()).setLastUpdate(time);
    }
}
