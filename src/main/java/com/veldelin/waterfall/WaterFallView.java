/*
 * A vertical scroll view holding a row of fixed-width column layouts with ImageItemView cards,
 * plus the arrays that track column heights, tops, bottoms, counts and indexes. setup(), reached
 * through setLayout or reset, builds the container once and then rebuilds the columns and a
 * ScrollHandler. On each touch release, a delayed message lets ScrollHandler report bottom, top or
 * scroll to the listener. loadItems() downloads a list's uncached pictures in the background,
 * updating a notification and each card's offline flag as each file finishes.
 */
package com.veldelin.waterfall;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.veldelin.image.R;
import com.veldelin.image.AppConfig;
import com.veldelin.image.download.BatchDownloader;
import com.veldelin.image.model.Picture;
import com.veldelin.image.util.DownloadNotifier;

import java.util.ArrayList;
import java.util.List;

public class WaterFallView extends ScrollView {
    public int columnCount = 3;
    public int itemWidth;
    public int pageSize = 10;
    public int scrollOffset = 0;
    public int pageIndex = 0;
    public int maxItems = 1000;
    /**
     * initColumns resets this to 0; the loops below scan itemViews only up to this position.
     */
    public int lastPosition = 0;
    public SparseArray<String> fileNames;
    public SparseArray<ImageItemView> itemViews;
    /**
     * Each of these arrays is sized to columnCount by initColumns, and tops and bottoms start at
     * -1.
     */
    public int[] columnHeights;
    public int[] columnBottoms;
    public int[] columnTops;
    public int[] columnCounts;
    public SparseIntArray[] columnIndexes;
    public View contentView;
    public ArrayList<LinearLayout> columns;
    public ViewGroup rootLayout;
    public Handler handler;
    public ScrollDispatcher dispatcher;
    protected ScrollListener scrollListener;
    private boolean loading;

    OnTouchListener onTouch = new OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (contentView != null && scrollListener != null) {
                        // The 200 ms delay makes ScrollHandler read the scroll position some time
                        // after the release rather than at the release itself.
                        handler.sendMessageDelayed(handler.obtainMessage(1), 200);
                    }
                    break;
            }
            // Returning false leaves the event to ScrollView, so normal scrolling still happens.
            return false;
        }
    };

    public WaterFallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalFadingEdgeEnabled(true);
    }

    public static void logMessage(String msg) {
    }

    private void initColumns() {
        // Each call discards all card maps and column views and builds columnCount empty vertical
        // columns, each itemWidth wide.
        setOnTouchListener(onTouch);
        lastPosition = 0;
        columnCounts = new int[columnCount];
        itemViews = new SparseArray<ImageItemView>();
        fileNames = new SparseArray<String>();
        columnIndexes = new SparseIntArray[columnCount];
        columnBottoms = new int[columnCount];
        columnTops = new int[columnCount];
        columnHeights = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            columnTops[i] = -1;
            columnBottoms[i] = -1;
        }

        columns = new ArrayList<LinearLayout>();
        rootLayout.removeAllViews();
        LinearLayout columnLayout;

        for (int i = 0; i < columnCount; ++i) {
            columnLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            columnLayout.setPadding(0, 0, 0, 0);
            columnLayout.setOrientation(LinearLayout.VERTICAL);
            columnLayout.setLayoutParams(layoutParams);
            columns.add(columnLayout);
            rootLayout.addView(columnLayout);
            columnIndexes[i] = new SparseIntArray();
        }
    }

    public void reset() {
        // Rebuilds with the current width and column count. This also resets pageSize to 30 and
        // maxItems to 10000, the config defaults.
        setup(new WaterfallConfig(itemWidth, columnCount), this);
        scrollTo(0, 0);
    }

    public void setLayout(int itemWidth, int columnCount) {
        setup(new WaterfallConfig(itemWidth, columnCount), this);
    }

    public void setup(WaterfallConfig config, WaterFallView owner) {
        // The container is created only on the first call; later calls reuse it and replace only
        // the columns and handlers.
        if (rootLayout == null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            LinearLayout container = new LinearLayout(getContext());
            container.setId(R.id.waterfall_container);
            container.setBackgroundResource(R.color.white);
            container.setLayoutParams(layoutParams);
            this.addView(container);
            rootLayout = container;
            contentView = container;
        }

        this.columnCount = config.columnCount;
        this.itemWidth = config.itemWidth;
        this.pageSize = config.pageSize;
        this.maxItems = config.maxItems;

        dispatcher = new ScrollDispatcher(owner);
        if (contentView != null) {
            handler = new ScrollHandler(contentView, this);
            initColumns();
        }
    }
    
    /**
     * Returns true only when a download is already running; otherwise it returns false, whether or
     * not a download was started.
     */
    public boolean loadItems(final String notificationText, final int notificationID, final int startIndex) {
        if (!loading) {
            loading = true;
            
            final DownloadNotifier notifier = new DownloadNotifier(getContext(), notificationText, notificationID);
            // Created on the calling thread, so download callbacks are handled there. msg.what
            // carries the picture id, arg1 the finished count, arg2 the total and obj the success
            // flag.
            final Handler handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    int id = msg.what;
                    notifier.updateProgress(msg.arg1, msg.arg2);
                    boolean success = (Boolean)msg.obj;
                    if(success) {
                        for(int i=startIndex;i<=lastPosition;i++){
                            ImageItemView item = itemViews.get(i);
                            if(item!=null && item.item.id==id){
                                item.findViewById(R.id.image_offline_flag).setVisibility(VISIBLE);
                            }
                        }
                    }
                }
            };

            // notificationID also serves as the key of the picture list.
            List<Picture> pictures = AppConfig.getDataManager().getList(notificationID);
            final int size = pictures.size();
            
            List<Picture> uncached = new ArrayList<Picture>(size);
            
            // A startIndex outside 1 to size-1 takes the whole list; a startIndex of 5 in a list
            // of 20 takes items 5 to 19.
            if(startIndex>0 && startIndex<size){
                uncached.addAll(pictures.subList(startIndex,size));
            } else {
                uncached.addAll(pictures);
            }

            // Cards whose pictures are already cached get their flag and are removed from the
            // download list. The scan starts at position 1.
            for (int i = 1; i <= lastPosition; i++) {
                ImageItemView item = itemViews.get(i);
                if (item != null && item.item.isCached()) {
                    item.findViewById(R.id.image_offline_flag).setVisibility(VISIBLE);
                    uncached.remove(item.item);
                }
            }
            
            // With nothing left to fetch, the notification is cancelled, loading is cleared and no
            // download starts.
            if (uncached.size() == 0) {
                notifier.cancel();
                loading = false;
                return false;
            }
            
            notifier.updateProgress(0,uncached.size());
            BatchDownloader downloader = new BatchDownloader();
            downloader.start(uncached, new BatchDownloader.BatchListener() {
               
                @Override
                public void onTaskFinish(int success,int fail,int count,int pictureId,boolean isSuccess) {
                    int total = success+fail;
                    handler.obtainMessage(pictureId, total, count, isSuccess).sendToTarget();
                    if(total==count){
                        loading = false;
                    }
                }
            });
            return false;
        }

        // a load is already running
        return true;
    }
    
    public boolean isLoading(){
        return loading;
    }

    public void refreshItems() {
        for (int i = 0; i <= lastPosition; i++) {
            ImageItemView item = itemViews.get(i);
            if (item != null)
                item.refresh();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // The listener hears each change before the dispatcher does. The dispatcher exists
            // only after setup(), so setup() has to run before the first scroll.
            scrollListener.onScrollChanged2(l, t, oldl, oldt);
        }
        dispatcher.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void fling(int velocity) {
        // Fling speed is divided by 1.6, so 3200 px/s becomes 2000 px/s.
        super.fling((int) (velocity / 1.6f));
    }

    public interface ScrollListener {
        void onBottom();

        void onTop();

        void onScrollChanged2(int l, int t, int oldl, int oldt);

        void onScroll();
    }

    public void setOnScrollListener(ScrollListener l) {
        this.scrollListener = l;
    }
}
