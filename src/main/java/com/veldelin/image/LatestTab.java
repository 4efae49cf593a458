/*
 * Shows the latest pictures through the TypeGridPage base, with AppConfig.defaultMode as the type
 * id and the latest-page title. On creation it hides the return button and shows the random
 * button. When no type info exists, it reloads the type list if online, or builds one from the
 * stored total if offline. A refresh_latest broadcast refreshes the type list, and two seconds
 * after start the shared types are refreshed.
 */
package com.veldelin.image;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.veldelin.image.model.Category;
import com.veldelin.image.util.ImageTools;

/**
 * 最新图片
 */
public class LatestTab extends TypeGridPage {

    private BroadcastReceiver refreshLatestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTypeList();
        }
    };

    @Override
    protected int getTypeIdExtra() {
        return AppConfig.defaultMode;
    }

    @Override
    protected String getTypeTitle() {
        return getString(R.string.latest_page_title);
    }

    @Override
    protected void onDataReady() {
        super.onDataReady();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.findViewById(R.id.btn_return).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.btn_random).setVisibility(View.VISIBLE);
        // typeInfo is checked only after super.onCreate; an existing value is left untouched.
        if (typeInfo == null) {
            if (VeldelinApplication.isNetworkConnected()) {
                refreshView.showRefreshingHeader();
                reloadTypeList();
            } else {
                // Offline, the total stored for the default mode becomes the item count of a new
                // Category, so the page has a count without a request.
                int total = ImageTypeManager.getTotalPage(this, AppConfig.defaultMode);
                typeInfo = new Category(AppConfig.defaultMode);
                typeInfo.setItemCount(total);
            }
        }
        IntentFilter filter = new IntentFilter("com.veldelin.image.refresh_latest");
        // Unregistered again in onDestroy, after super.onDestroy.
        this.registerReceiver(refreshLatestReceiver, filter);
        ImageTools.checkUpdate(this, false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppConfig.getDataManager().refreshTypes(
                        getApplicationContext(), true, null);
            }
        }, 2000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(refreshLatestReceiver);
    }
}
