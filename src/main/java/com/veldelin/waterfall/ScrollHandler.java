/*
 * Runs after a touch ends and tells the waterfall's scroll listener whether the content has
 * reached its bottom, is at the top, or lies in between. Only message code 1 is handled.
 */
package com.veldelin.waterfall;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.veldelin.image.util.Logger;

public class ScrollHandler extends Handler {
    private WaterFallView waterFall;
    private View view;
    
    public ScrollHandler(View view, WaterFallView waterFall) {
        this.view=view;
        this.waterFall = waterFall;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                // The bottom counts as reached when the visible bottom edge is within 20 pixels of
                // the content height. For content 2000, view 800 and scroll 1185: 1985 >= 1980.
                if (view.getMeasuredHeight() - 20 <= waterFall.getScrollY() + waterFall.getHeight()) {
                    if (waterFall.scrollListener != null) {
                        waterFall.scrollListener.onBottom();
                    }
                }else{
                    if (waterFall.getScrollY() <= 0){
                        if(waterFall.scrollListener!=null) {
                            Logger.info("WaterFallView","onTop->"+waterFall.getScrollY());
                            waterFall.scrollListener.onTop();
                        }
                    } else 
                        if(waterFall.scrollListener!=null) {
                            Logger.info("WaterFallView","onScroll");
                        waterFall.scrollListener.onScroll();
                    }
                }
                break;
        }
    }

}
