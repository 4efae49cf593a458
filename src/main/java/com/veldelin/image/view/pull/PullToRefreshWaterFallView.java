/*
 * Puts a WaterFallView in the pull frame and judges its ends by scroll offset. The top counts as
 * reached at scrollY 0 or less, and the bottom once scrollY plus the view height reaches the first
 * child's height. setRefreshing can jump to the top before showing the refreshing header, which
 * also blocks touch pulls until onRefreshComplete.
 */
package com.veldelin.image.view.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.veldelin.waterfall.WaterFallView;

public class PullToRefreshWaterFallView extends PullToRefreshBase<WaterFallView> {

    public PullToRefreshWaterFallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected WaterFallView createRefreshableView(Context context) {
        return new WaterFallView(context, null);
    }

    @Override
    protected boolean isReadyForPullDown() {
        return getRefreshableView().getScrollY() <= 0;
    }

    @Override
    protected boolean isReadyForPullUp() {
        WaterFallView view = getRefreshableView();
        View inner = view.getChildAt(0);
        // With a 2000 px child and an 800 px view, pull-up becomes possible from scrollY 1200.
        return inner == null || view.getScrollY() + view.getHeight() >= inner.getHeight();
    }

    public void setRefreshing(boolean scrollToTop) {
        if (scrollToTop)
            getRefreshableView().scrollTo(0, 0);
        setRefreshing();
    }

    public void showRefreshingHeader() {
        setRefreshing(true);
    }

    /** head: the header's line, otherwise the footer's */
    public void setLastUpdateLabel(boolean head, String time) {
        (head ? getHeaderView() : getFootView()).setLastUpdate(time);
    }
}
