/*
 * Holds process-wide state in static fields: column widths converted from dp at start-up, whether
 * a network is connected, whether it is WiFi, and the carrier proxy host. onCreate sets the sizes
 * and reads the network state once with updateNetworkState. It then registers a connectivity
 * receiver that keeps that state current, before initialising AppConfig and the SDK. applyProxy
 * routes an HttpClient through the proxy based on this state, and it requires the receiver to be
 * registered first.
 */
package com.veldelin.image;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.veldelin.image.util.ImageTools;
import com.mob.MobSDK;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;

public class VeldelinApplication extends Application {

    /**
     * Pixel sizes set in onCreate from 160, 210 and 600 dp. HotTab compares the screen width with
     * maxWidth and divides it by one of the other two to choose its column count.
     */
    public static int minColumnWidth;
    public static int columnWidth;
    public static int maxWidth;
    /**
     * Written only by the connectivity receiver, and only on non-WiFi networks; an empty value
     * means no proxy.
     */
    protected static String proxyHost = "";
    protected static boolean isWifi; //判断是否是无线局域网
    private static VeldelinApplication instance;
    private static Boolean networkConnected = false;
    /**
     * Prevents registering the receiver twice and lets applyProxy check that it is running.
     */
    private static boolean monitorRegistered = false;
    protected String networkTypeName;


    /**
     * Network connectivity listener, registered at runtime by
     * {@link #registerNetworkMonitor()}.
     */
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the network state on every connectivity change. On non-WiFi networks it also
            // reads the preferred APN's proxy. A blank or missing proxy clears proxyHost.
            if (intent.getAction().equals(
                    ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean isNetworkAvailable = false;
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null) {
                    networkTypeName = info.getTypeName();
                    if (networkTypeName
                            .equalsIgnoreCase("WIFI"))
                        isWifi = true;
                    else {
                        isWifi = false;
                        proxyHost = "";
                        try {
                            Uri preferAPNUri = Uri.parse("content://telephony/carriers/preferapn");
                            // 获取用户设置的接入点的代理
                            Cursor cursor = context.getContentResolver().query(
                                    preferAPNUri, null, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                String pro = cursor.getString(cursor.getColumnIndex("proxy"));
                                if (pro != null && pro.trim().length() > 0)
                                    proxyHost = pro;
                                cursor.close();
                            } else if (cursor != null) {
                                cursor.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A network can be active without being connected; only isConnected makes it
                    // count as available.
                    if (info.isConnected()) {
                        isNetworkAvailable = true;
                    }
                } else {
                    // With no active network, the type name is cleared and the connected state
                    // becomes false.
                    networkTypeName = "";
                }
                setNetworkConnected(isNetworkAvailable);
            }
        }
    };

    /**
     * The proxy is set, always on port 80, only for a non-WiFi network with a non-empty proxy
     * host; otherwise the client is left unchanged. Throws IllegalStateException when called
     * before registerNetworkMonitor.
     */
    public static void applyProxy(HttpClient client) {
        ensureMonitorStarted();
        if (!isWifi && proxyHost != null && proxyHost.length() > 0) {
            HttpHost proxy = new HttpHost(proxyHost, 80);
            client.getParams().setParameter(
                    org.apache.http.conn.params.ConnRoutePNames.DEFAULT_PROXY,
                    proxy);
        }
    }

    public static void setNetworkConnected(boolean networkConnected) {
        VeldelinApplication.networkConnected = networkConnected;
    }

    public static VeldelinApplication getInstance() {
        return instance;
    }

    public static boolean isNetworkConnected() {
        return VeldelinApplication.networkConnected;
    }

    private static void ensureMonitorStarted() {
        if (!monitorRegistered)
            throw new IllegalStateException(
                    "Network monitor not started, call registerNetWorkMonitor first");
    }

    /**
     * A second call while registered does nothing; unregisterNetworkMonitor clears the flag.
     */
    public void registerNetworkMonitor() {
        if (!monitorRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            this.registerReceiver(networkReceiver, filter);
            monitorRegistered = true;
        }

    }

    /**
     * Makes the same WiFi and connection checks as the receiver but does not read the APN proxy,
     * so proxyHost keeps its value. Returns true only when the active network is connected.
     */
    public boolean updateNetworkState(Context context) {
        boolean isNetworkAvailable = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            networkTypeName = info.getTypeName();
            if (networkTypeName.equalsIgnoreCase("WIFI"))
                isWifi = true;
            else {
                isWifi = false;
            }

            if (info.isConnected()) {
                isNetworkAvailable = true;
                setNetworkConnected(true);
            } else {
                setNetworkConnected(false);
            }
        } else {
            networkTypeName = "";
            setNetworkConnected(false);
        }

        return isNetworkAvailable;
    }

    /**
     * Clearing the flag makes applyProxy throw again until the receiver is registered anew.
     */
    public void unregisterNetworkMonitor() {
        this.unregisterReceiver(networkReceiver);
        monitorRegistered = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The sizes are set first, before any screen reads them.
        minColumnWidth = ImageTools.dpToPx(this, 160.0F);
        columnWidth = ImageTools.dpToPx(this, 210.0F);
        maxWidth = ImageTools.dpToPx(this, 600.0F);

        // Reads the state once synchronously, so isNetworkConnected has a value before the first
        // connectivity broadcast.
        updateNetworkState(this);
        registerNetworkMonitor();

        // 初始化系统参数
        AppConfig.init(this);
        
        MobSDK.init(this, "YOUR_MOB_APP_KEY", "YOUR_MOB_APP_SECRET");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onTerminate() {
        // The receiver registered in onCreate is removed before the application shuts down.
        unregisterNetworkMonitor();
        super.onTerminate();
    }
}
