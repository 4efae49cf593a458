/*
 * Starts the app as the launcher would. It first checks that the splash screen does not go on to
 * the main screen when left early, then walks the main activity's five tabs and saves a screenshot
 * of each. Finally a test content provider under the "telephony" authority supplies a proxy host.
 * After each connectivity broadcast the test checks which proxy applyProxy sets on an HTTP client.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 1, and the app's start command: launcher to the main screen and its five tabs, with screenshots. */
public class LaunchTest extends AppTest {

    /** The preferred APN, as the telephony provider gives it. */
    public static class Apn extends ContentProvider {
        /**
         * This field is static, so the test can set it before each broadcast and query reads
         * whatever value is current.
         */
        static String proxy;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Returns one row with a single "proxy" column, whatever the URI, projection or
            // selection; the provider's other operations do nothing.
            MatrixCursor cursor = new MatrixCursor(new String[] {"proxy"});
            cursor.addRow(new Object[] {proxy});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void launcherOpensMainTabsWithFiveTabs() throws Exception {
        // Back on the splash before its 2 s are up: the main screen does not open.
        ActivityController<FullScreenActivity> left = Robolectric.buildActivity(FullScreenActivity.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // Idling past the splash's 2 seconds means any delayed start would already have been
        // recorded when the check runs.
        idleFor(2000);
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        MainTabActivity main = launch();
        assertEquals(5, main.tabs.size());
        screenshot(main.getWindow().getDecorView(), "0-main");
        Class<?>[] tabs = {LatestTab.class, HotTab.class, TypeTab.class, FavoriteTab.class, MoreTab.class};
        for (int i = 0; i < 5; i++) {
            // The tab tags are "1" to "5", in the same order as the classes in tabs.
            Activity tab = startTab(main, String.valueOf(i + 1));
            assertEquals(tabs[i], tab.getClass());
            settle(2000);
            screenshot(tab.getWindow().getDecorView(), (i + 1) + "-" + tabs[i].getSimpleName());
        }
        assertNotNull(AppConfig.getDataManager().typeItems);

        // On a mobile network the preferred APN's proxy is used, and dropped on an APN without one.
        Robolectric.setupContentProvider(Apn.class, "telephony");
        setNetwork(main, ConnectivityManager.TYPE_MOBILE, "MOBILE");
        for (String proxy : new String[] {"proxy.example", ""}) {
            Apn.proxy = proxy;
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Runs the queued connectivity handling before the client is built, so the proxy it
            // reads is current.
            idleFor(0);
            DefaultHttpClient client = new DefaultHttpClient();
            VeldelinApplication.applyProxy(client);
            // A proxy host is expected on port 80, while an APN with an empty proxy must leave no
            // default proxy on the client.
            assertEquals(proxy.isEmpty() ? null : new HttpHost(proxy, 80), client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));
        }
    }
}
