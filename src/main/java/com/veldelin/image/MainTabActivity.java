/*
 * Hosts the app's five tabs (latest, hot, type, favourite, more) on the base tab activity and
 * manages work tied to its lifetime. On create it installs a crash handler, listens for type-list
 * broadcasts, starts UpdateService and sets the unviewed-count badge. On destroy it unregisters
 * the receiver and stops the service. The back key asks for confirmation before finishing.
 */
package com.veldelin.image;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.veldelin.image.model.Category;

import java.util.ArrayList;
import java.util.List;

public class MainTabActivity extends BaseTabActivity {

    /**
     * Both type-list actions registered in onCreate recompute the badge.
     */
    BroadcastReceiver typeRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTabBadge();
        }

    };

    /**
     * Passes the main tab layout to BaseTabActivity.
     */
    public MainTabActivity() {
        super(R.layout.main_tab);
    }

    private void startUpdateService() {
        // startService returns null when no matching service can be found, which is the case the
        // log separates.
        Intent intent = new Intent(this, UpdateService.class);
        if (startService(intent) != null)
            Log.i("MainTabActivity", "start UpdateService success!");
        else
            Log.i("MainTabActivity", "start UpdateService failed!");
    }

    /**
     * Only the Ok button finishes the activity; Cancel just closes the dialog.
     */
    private void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.confirm_exit))
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
        builder.show();
    }

    /**
     * The badge value is the count from findType(0) minus the count of the id-0 entry in
     * typeItems; if several entries have id 0, the last one wins. For example, 120 against a
     * stored 100 shows 20. With no entry, the current type is saved and unviewed stays 0, so the
     * hint is hidden. Any exception is printed and the badge is left as it was.
     */
    private void updateTabBadge() {
        try {
            Category item = null;
            for (Category category : AppConfig.getDataManager().typeItems) {
                if (category.id != 0)//所有图片分类
                    continue;
                item = category;
            }

            int totalTypeItem = AppConfig.getDataManager().findType(0).getItemCount();
            int unviewed = 0;
            if (item != null) {
                unviewed = totalTypeItem - item.getItemCount();
            } else {//首次尚无记录
                ImageTypeManager.saveType(getApplicationContext(), AppConfig.getDataManager().findType(0));
            }

            // The indicator is looked up under the key "1"; if none is registered, the badge is
            // skipped.
            TabIndicator indicator = tabViews.get("1");
            if (indicator != null) {
                // A zero or negative difference hides the hint instead of showing a count.
                if (unviewed > 0) {
                    indicator.setBadgeCount(unviewed);
                    indicator.setHintVisible(true);
                } else {
                    indicator.setHintVisible(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<TabInfo> getTabs() {
        List<TabInfo> tabs = new ArrayList<TabInfo>();
        tabs.add(new TabInfo(R.drawable.tab_item_latest, getString(R.string.tab_latest),
                LatestTab.class));
        tabs.add(new TabInfo(R.drawable.tab_item_hot, getString(R.string.tab_hot), HotTab.class));
        tabs.add(new TabInfo(R.drawable.tab_item_type, getString(R.string.tab_type),
                TypeTab.class));
        tabs.add(new TabInfo(R.drawable.tab_item_favourite, getString(R.string.tab_favorite),
                FavoriteTab.class));
        tabs.add(new TabInfo(R.drawable.tab_item_more, getString(R.string.tab_more),
                MoreTab.class));
        return tabs;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Only the press of the back key is intercepted and consumed; its release and all other
        // keys go to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                confirmExit();
                handled = true;
            } else
                handled = super.dispatchKeyEvent(event);
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Sets CrashHandler for uncaught exceptions on the thread running onCreate, which is the
        // main thread.
        Thread.currentThread().setUncaughtExceptionHandler(
                new CrashHandler());
        IntentFilter typeRefreshFilter = new IntentFilter("com.veldelin.image.type_list_refresh");
        typeRefreshFilter.addAction("com.veldelin.image.update_type_list");
        registerReceiver(typeRefreshReceiver, typeRefreshFilter);
        startUpdateService();
        // The badge is computed once at start and again on each type-list broadcast.
        updateTabBadge();
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before super.onDestroy. A failure while stopping the service is
        // printed and does not stop the rest of the teardown.
        unregisterReceiver(typeRefreshReceiver);
        try {
            stopService(new Intent(this, UpdateService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
