/*
 * A tab screen whose subclass supplies its tabs through getTabs; onCreate builds one tab per
 * entry, each with a TabIndicator view that sends its clicks back to this activity. Tabs are
 * tagged with 1-based index strings, and tabViews maps each tag to its indicator. lastSelectedTag
 * and currentTabIndex follow the selection. On each change, the previous indicator is reset to the
 * normal colour with no background, and the new one is highlighted through a message posted to
 * uiHandler. Clicking the tab that is already selected sends a refresh broadcast for tabs 1 and 2.
 * Clicking any other tab switches to it.
 */
package com.veldelin.image;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseTabActivity extends TabActivity implements OnClickListener {
    private static String logTag = BaseTabActivity.class.getSimpleName();
    private TabHost tabHost;
    private Drawable tabBackground;
    private int normalTextColor = Color.GRAY;
    private int selectedTextColor = Color.WHITE;
    protected List<TabInfo> tabs;
    protected Map<String, TabIndicator> tabViews = new HashMap<String, TabIndicator>();
    /**
     * Tag of the indicator that is currently highlighted, so the next tab change knows which view
     * to reset; null until the first tab is selected.
     */
    private String lastSelectedTag = null;
    private int tabHeightPx =0;
    /**
     * 1-based index of the selected tab. It starts at 1 to match the first tab, because no
     * tab-change callback fires for the initial selection.
     */
    private int currentTabIndex = 1;
    private int drawableId;
    private int layoutId;

    /**
     * Bound to the thread that constructs the activity. Message 1000 carries the indicator to
     * highlight in obj, and a null obj is ignored.
     */
    protected Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // highlight the newly selected tab
            case 1000:
                TabIndicator tabView = (TabIndicator) msg.obj;
                if (tabView != null) {
                    if (tabBackground != null) {
                        tabView.setBackgroundDrawable(tabBackground);
                    }
                    tabView.nameView.setTextColor(selectedTextColor);
                }
                break;
            }
        }
    };

    /**
     * A drawableId of 0 means selected tabs get no background, since setupTabs only loads the
     * drawable when the id is positive.
     */
    public BaseTabActivity(int layoutId) {
        this.layoutId = layoutId;
        this.drawableId = 0;
    }
    public BaseTabActivity(int layoutId, int drawableId) {
        this.layoutId = layoutId;
        this.drawableId = drawableId;
    }
    private void setupTabs() {
        TabIndicator selectTabView = null;
        String selectTag = null;
        if (drawableId > 0) tabBackground = getResources().getDrawable(drawableId);
        // Called once per setup. An empty list adds no tabs and leaves selectTag null, so nothing
        // is highlighted.
        this.tabs = this.getTabs();
        int tabIndex = 0;
        for (TabInfo tab : this.tabs) {
            tabIndex ++;
            // Tags are the 1-based position: the third TabInfo gets "3" but sits at TabHost index
            // 2, which is why onClick subtracts one.
            String tag = Integer.toString(tabIndex);

            TabIndicator tabView = new TabIndicator(this, tab.iconRes, tab.label);
            TabSpec spec = tabHost.newTabSpec(tag).setIndicator(tabView)
                    .setContent(new Intent(this, tab.targetActivity));
            this.tabViews.put(tag, tabView);
            this.tabHost.addTab(spec);

            // Only the first tab is remembered, and it is highlighted directly at the end of this
            // method.
            if (selectTag == null) {
                selectTag = tag;
                selectTabView = tabView;
            }
            // onClick parses this same tag string back into the tab index.
            tabView.setTag(tag);
            tabView.setOnClickListener(this);
        }

        // Registered after every tab is added, so adding tabs does not trigger it, and the first
        // tab's highlight is applied by hand below.
        this.tabHost.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                TabIndicator tabView = tabViews.get(tabId);
                currentTabIndex = Integer.valueOf(tabId);
                // The previous tab's text colour and background are reset.
                if (lastSelectedTag != null) {
                    TabIndicator lastSelectedView = tabViews.get(lastSelectedTag);
                    if (lastSelectedView != null) {
                        lastSelectedView.nameView.setTextColor(normalTextColor);
                        lastSelectedView.setBackgroundDrawable(null);
                    }
                }
                // Cancels a highlight still queued for an earlier switch, so after quick switching
                // only the newest tab ends up coloured rather than one that was already reset.
                uiHandler.removeMessages(1000);
                Message msg = uiHandler.obtainMessage(
                        1000, tabView);
                uiHandler.sendMessageDelayed(msg, 0);
                lastSelectedTag = tabId;
            }
        });

        if (selectTag != null) {
            if (tabBackground != null) {
                selectTabView.setBackgroundDrawable(tabBackground);
                
            }
            selectTabView.nameView.setTextColor(selectedTextColor);
            this.lastSelectedTag = selectTag;
        }
    }

    public abstract List<TabInfo> getTabs();

    public class TabInfo {
        private int iconRes;
        private String label;
        private Class<? extends Activity> targetActivity;

        public TabInfo(int iconRes, String label,
                Class<? extends Activity> targetActivity) {
            this.iconRes = iconRes;
            this.label = label;
            this.targetActivity = targetActivity;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the tab indicators use this listener, and each carries its numeric tag string.
        int tabIndex = Integer.valueOf((String) v.getTag());
        // For example, with tab 2 selected, clicking "2" broadcasts refresh_hot. Re-clicking tab 3
        // or later does nothing.
        if (tabIndex == currentTabIndex) {
            // 如果点击的是当前标签，则执行刷新操作
            switch (currentTabIndex) {
                case 1:
                    this.sendBroadcast(new Intent("com.veldelin.image.refresh_latest"));
                    break;
                case 2:
                    this.sendBroadcast(new Intent("com.veldelin.image.refresh_hot"));
                    break;
            }
        } else {
            // Clicking tag "3" selects TabHost index 2, which then fires onTabChanged with "3".
            this.tabHost.setCurrentTab(tabIndex-1);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(layoutId);
        // tabHost has to be assigned before setupTabs, which adds every tab through it.
        tabHost = this.getTabHost();
        tabHost.setBackgroundColor(Color.WHITE);
        tabHost.getTabWidget().setBackgroundResource(R.drawable.menu_bg);
        setupTabs();
        //init tab height
        float density = this.getResources().getDisplayMetrics().density;
        // A density of 1.5 gives 37.5, which is rounded up to 38 px.
        this.tabHeightPx =(int) Math.ceil(25 * density);
    }

    /**
     * An inner class, so it reads the enclosing activity's normalTextColor when it builds itself.
     */
    class TabIndicator extends LinearLayout {
        private TextView nameView;
        private TextView hintView;
        private ImageView icon;

        public TabIndicator(Context context, int iconRes, String name) {
            super(context);
            // Inflated without a parent and then added as this layout's only child.
            View contentView = LayoutInflater.from(context).inflate(R.layout.tabview, null);
            this.setOrientation(LinearLayout.VERTICAL);
            this.setGravity(Gravity.CENTER);

            icon = (ImageView) contentView.findViewById(R.id.icon);
            icon.setImageResource(iconRes);

            nameView = (TextView) contentView.findViewById(R.id.tabname);
            nameView.setText(name);
            nameView.setTextColor(normalTextColor);
            nameView.setGravity(Gravity.CENTER);

            hintView = (TextView) contentView.findViewById(R.id.tabhint);
            this.addView(contentView);
        }

        /**
         * A positive count shows the number. Zero or less clears the text and hides the hint view
         * so it takes no space.
         */
        public void setBadgeCount(int count) {
            if(count > 0){
                hintView.setText(String.valueOf(count));
            } else {
                hintView.setText("");
                hintView.setVisibility(View.GONE);
            }
        }

        /**
         * INVISIBLE hides the hint but keeps its space in the layout, unlike the GONE used above.
         */
        public void setHintVisible(boolean visible) {
        	hintView.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
        }
    }
}
