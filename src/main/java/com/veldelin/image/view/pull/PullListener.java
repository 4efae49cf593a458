/*
 * Direction codes, plus the callback a pull-to-refresh view fires once a release starts
 * refreshing.
 */
package com.veldelin.image.view.pull;

public interface PullListener {
    int PULL_DOWN = 0;
    int PULL_UP = 1;

    interface OnRefreshListener {
        /** direction: PULL_DOWN from the header, PULL_UP from the footer */
        void onRefresh(int direction);
    }
}
