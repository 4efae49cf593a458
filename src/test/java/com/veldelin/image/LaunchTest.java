package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;

/** Job 1, and the app's start command: launcher to the main screen and its five tabs, with screenshots. */
public class LaunchTest extends AppTest {

    @Test
    public void launcherOpensMainTabsWithFiveTabs() throws Exception {
        MainTabActivity main = launch();
        assertEquals(5, main.tabs.size());
        screenshot(main.getWindow().getDecorView(), "0-main");
        Class<?>[] tabs = {LatestTab.class, HotTab.class, TypeTab.class, FavoriteTab.class, MoreTab.class};
        for (int i = 0; i < 5; i++) {
            Activity tab = startTab(main, String.valueOf(i + 1));
            assertEquals(tabs[i], tab.getClass());
            settle(2000);
            screenshot(tab.getWindow().getDecorView(), (i + 1) + "-" + tabs[i].getSimpleName());
        }
        assertNotNull(AppConfig.getDataManager().typeItems);
    }
}
