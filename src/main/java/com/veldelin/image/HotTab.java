/*
 * Shows the hot-picture list as a pull-to-refresh waterfall of image cards, in columns sized from
 * the screen width. loadData asks the shared data manager for a page, or reuses a non-empty cached
 * list. Its callbacks post message 1000 to the handler, which reports the result and calls
 * populateFromCache to rebuild the cards through addCard. Broadcasts, the refresh button and the
 * pull gesture all lead to loadData(true). Rotation and option changes rebuild the layout from the
 * cached list. The loading flag keeps at most one request in flight.
 */
package com.veldelin.image;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.veldelin.image.model.Picture;
import com.veldelin.image.util.ImageTools;
import com.veldelin.image.util.Logger;
import com.veldelin.image.util.UpdateTimeStore;
import com.veldelin.image.view.pull.PullListener;
import com.veldelin.image.view.pull.PullToRefreshWaterFallView;
import com.veldelin.waterfall.FlowView;
import com.veldelin.waterfall.ImageItemView;
import com.veldelin.waterfall.WaterFallView;
import com.veldelin.waterfall.WaterfallConfig;

import java.util.List;

/**
 * 热门图片
 */
public class HotTab extends TrackingActivity implements
        View.OnClickListener, PullListener.OnRefreshListener {
    private WaterFallView waterfallView;
    private PullToRefreshWaterFallView refreshView;
    /**
     * Orientation the layout was last built for; onResume compares it with the current one to
     * decide whether to rebuild.
     */
    private int orientation;
    /**
     * Value of the hot-comment option at the last layout; a mismatch on resume forces a relayout
     * that keeps the scroll position.
     */
    private boolean lastShowHotComment = AppConfig.Options.showHotComment;
    /**
     * Next page number passed to the data manager; starts at 1 and only increases after a
     * successful load.
     */
    private int page = 1;
    /**
     * Set while a request is in flight so that loadData ignores further calls until a callback
     * clears it.
     */
    private boolean loading = false;
    /**
     * Both column values are recomputed by updateColumns in onCreate before any view uses them.
     */
    private int columnWidth = 0;
    private int columnCount = 2;

    /**
     * Message 1000 carries the load result in arg1, 0 for success and 1 for failure. Message 1001
     * asks the waterfall to refresh its existing items. Built as a field, it runs its messages on
     * the main thread that created the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    // The pull header is closed for both outcomes before the result is reported.
                    refreshView.onRefreshComplete();
                    if (msg.arg1 == 0) {
                        Toast.makeText(getApplicationContext(), R.string.load_success, Toast.LENGTH_SHORT).show();
                        // The time saved under the "HotTab" key is passed on as the header's
                        // last-update label.
                        refreshView.setLastUpdateLabel(true, UpdateTimeStore.saveUpdateTime(getApplicationContext(), "HotTab", System.currentTimeMillis()));
                        // Rebuilds the cards from the manager's list, which the load has just
                        // filled.
                        populateFromCache();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.load_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1001:
                    if (waterfallView != null)
                        waterfallView.refreshItems();
                    break;
            }
        }

    };

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // refresh_uistate only redraws existing items through message 1001, while refresh_hot
            // starts a full reload.
            if ("com.veldelin.image.refresh_uistate".equals(action)) {
                handler.sendEmptyMessage(1001);
            } else if ("com.veldelin.image.refresh_hot".equals(action)) {
                refresh();
            }
        }
    };

    /**
     * Uses wide columns only when the screen is wider than maxWidth and narrow ones otherwise,
     * then splits the width evenly. For example, with minColumnWidth 480, columnWidth 630 and
     * maxWidth 1800 pixels, a 1080 px screen gives 1080 / 480 = 2 columns of 540 px. A 2560 px
     * screen gives 2560 / 630 = 4 columns of 640 px.
     */
    private void updateColumns() {
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        columnCount = screenWidth
                / (screenWidth > VeldelinApplication.maxWidth ? VeldelinApplication.columnWidth
                : VeldelinApplication.minColumnWidth);
        columnWidth = screenWidth / columnCount;
    }

    /**
     * Builds one card, appends it to the chosen column and updates the waterfall's per-column
     * bookkeeping. columnTops[idx] holds the number of cards already in that column, so it is this
     * card's slot. The slot is recorded as the column's bottom slot and as the key for the
     * column's new total height, then advanced.
     */
    private void addCard(Picture pic, int row, int id) {
        final ImageItemView itemView = new ImageItemView(this, row, id,
                columnWidth, pic);
        itemView.getFlowView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Card ids start at 1, because populateFromCache increments lastPosition before
                // passing it, so subtracting 1 gives the position in the hot list.
                int idx = ((FlowView) v).getIndexID() - 1;
                List<Picture> list = AppConfig.getDataManager().getList(
                        AppConfig.allTypeId);
                ViewImagePage.launch(HotTab.this, list, idx);
            }
        });

        // FlowView.indexOfMin chooses the column from the running heights in columnCounts.
        int idx = FlowView.indexOfMin(waterfallView.columnCounts);
        itemView.setColumnIndex(idx);
        waterfallView.columns.get(idx).addView(itemView);
        // The card's height is read once it is in its column and added to that column's running
        // total.
        int height = itemView.getItemHeight();
        waterfallView.columnCounts[idx] += height;
        waterfallView.columnIndexes[idx].put(
                waterfallView.columnTops[idx],
                waterfallView.columnCounts[idx]);
        waterfallView.columnBottoms[idx] = waterfallView.columnTops[idx];
        waterfallView.fileNames.put(id, itemView.getFileName());
        waterfallView.itemViews.put(id, itemView);
        waterfallView.columnTops[idx]++;
    }

    /**
     * Starts a network load when a refresh is requested or the cached list is empty. Otherwise it
     * posts a success message at once so the cached list is shown. Calls made while a load is
     * running are ignored.
     */
    private void loadData(boolean refresh) {
        if (!loading) {
            if (refresh
                    || AppConfig.getDataManager().getList(AppConfig.allTypeId)
                    .size() <= 0) {
                loading = true;
                AppConfig.getDataManager().loadPage(
                        getApplicationContext(),
                        AppConfig.allTypeId,
                        page,
                        false,
                        refresh,
                        new ImageDataManager.LoadCallback() {
                            @Override
                            public void onSuccess(Object resultInfo) {
                                // Both callbacks clear the flag and only post message 1000,
                                // leaving all view work to the handler.
                                loading = false;
                                // page advances only on success, so after a failure the same page
                                // is requested again.
                                page++;
                                handler.obtainMessage(
                                        1000,
                                        0, 0).sendToTarget();
                            }

                            @Override
                            public void onFailure() {
                                loading = false;
                                handler.obtainMessage(
                                        1000,
                                        1, 0).sendToTarget();
                            }
                        });
            } else
                handler.obtainMessage(
                        1000,
                        0, 0).sendToTarget();

        }
    }

    /**
     * Recomputes the columns for the current width, resets the waterfall layout and refills it
     * from the cached list; the scroll position is not kept.
     */
    private void relayout() {
        updateColumns();
        waterfallView.setLayout(columnWidth, columnCount);
        populateFromCache();
    }

    /**
     * Works like relayout, but reads the scroll offset first and restores it once the cards are
     * rebuilt.
     */
    private void relayoutKeepScroll() {
        int x = waterfallView.getScrollX();
        int y = waterfallView.getScrollY();
        updateColumns();
        waterfallView.setLayout(columnWidth, columnCount);
        populateFromCache();
        waterfallView.scrollTo(x, y);
    }

    /**
     * Must run after updateColumns, since the waterfall config is built from columnWidth and
     * columnCount.
     */
    private void initViews() {
        refreshView = (PullToRefreshWaterFallView) findViewById(R.id.waterfall_scroll);
        refreshView.setPullToRefreshEnabled(true);
        refreshView.setOnRefreshListener(this);
        // Shows the update time last saved under the "HotTab" key, the same key the handler saves
        // under after a successful load.
        refreshView.setLastUpdateLabel(true, UpdateTimeStore.getUpdateTime(this, "HotTab"));
        waterfallView = refreshView.getRefreshableView();
        WaterfallConfig config = new WaterfallConfig(columnWidth, columnCount);
        waterfallView.setup(config, waterfallView);
        findViewById(R.id.btn_download).setOnClickListener(this);
        findViewById(R.id.btn_refresh).setOnClickListener(this);
    }

    /**
     * Adds a card for each list entry from waterfallView.lastPosition to the end of the manager's
     * list. reset is called only when the list has items, so an empty list leaves the current
     * cards. Rows count from 1: with 2 columns, cards 1 to 4 get rows ceil(1/2)=1, 1, 2, 2.
     */
    private void populateFromCache() {
        List<Picture> list = AppConfig.getDataManager().getList(
                AppConfig.allTypeId);
        int size = list.size();
        Logger.info("HotTab", "Got hot image count:" + size);
        if (size > 0) {
            waterfallView.reset();
        }
        for (int i = waterfallView.lastPosition; i < size; i++) {
            waterfallView.lastPosition = waterfallView.lastPosition + 1;
            Picture pic = list.get(i);
            int row = (int) Math.ceil((double) waterfallView.lastPosition
                    / columnCount);
            addCard(pic, row, waterfallView.lastPosition);
        }
        // Layout is requested once, after all cards are added.
        waterfallView.requestLayout();
    }

    /**
     * Asks for confirmation before a bulk download off WiFi. Ok starts the same loadItems call
     * that the WiFi path makes directly, and Cancel does nothing.
     */
    private void showDownloadWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.download_waring_title)
                .setMessage(R.string.download_waring_content)
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                waterfallView.loadItems(
                                        getString(R.string.hot_page_title),
                                        AppConfig.allTypeId, 0);
                            }
                        });
        builder.show();
    }

    /**
     * Puts the header into its refreshing display, then forces a reload; used by the refresh
     * button and the refresh_hot broadcast.
     */
    private void refresh() {
        refreshView.setRefreshing(false);
        loadData(true);
    }

    @Override
    public void onRefresh(int direction) {
        loadData(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_download: {
                // Without a connection only a toast appears; on WiFi the download starts directly,
                // otherwise the warning dialog decides.
                if (!VeldelinApplication.isNetworkConnected())
                    Toast.makeText(getApplicationContext(),
                            R.string.network_error, Toast.LENGTH_SHORT)
                            .show();
                else {
                    if (VeldelinApplication.isWifi)// 当前是wifi网络环境
                        waterfallView.loadItems(
                                getString(R.string.hot_page_title),
                                AppConfig.allTypeId, 0);
                    else {// 非wifi时先弹出提示
                        this.showDownloadWarning();
                    }
                }
            }
            break;
            case R.id.btn_refresh: {
                ImageTools.rotateView(view);
                refresh();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Recording the new orientation here means onResume sees no change and does not rebuild a
        // second time.
        orientation = config.orientation;
        relayout();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.hot_tab);

        // Stored before the first layout so onResume can detect a later rotation.
        orientation = ImageTools.getScreenOrientation(this);
        updateColumns();
        initViews();
        // Registered after initViews, since both broadcasts act on the views.
        IntentFilter filter = new IntentFilter("com.veldelin.image.refresh_hot");
        filter.addAction("com.veldelin.image.refresh_uistate");
        registerReceiver(refreshReceiver, filter);
        // The first load runs 300 ms after onCreate, showing the header and calling
        // loadData(false), which reuses a cached list when there is one.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshView.showRefreshingHeader();
                loadData(false);
            }
        }, 300L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        int currentOrientation = ImageTools.getScreenOrientation(this);
        // A changed hot-comment option takes priority over a rotation and keeps the scroll position.
        // When nothing changed, only recycling is requested.
        if (lastShowHotComment != AppConfig.Options.showHotComment) {
            relayoutKeepScroll();
            // Stored after the relayout so the next resume compares against the option just
            // applied.
            lastShowHotComment = AppConfig.Options.showHotComment;
        } else if (currentOrientation != orientation) {
            relayout();
            orientation = currentOrientation;
        } else {
            handler.sendEmptyMessage(1001);
        }

    }
}
