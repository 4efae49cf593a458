/*
 * Fills a grid with every platform ShareSDK reports. A tap builds share params from the default
 * title, the send-from text and the app link, and shares through the tapped platform. The activity
 * then finishes at once, without waiting for the result. It is registered as the platform's
 * listener, so completion, error and cancel arrive later through the three callbacks, each of
 * which posts a toast naming the platform and built on the application context.
 */
package com.veldelin.image;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.veldelin.image.a.ShareGridAdapter;
import com.veldelin.image.util.ImageTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Share sheet for the app itself (More > share app): the ShareSDK platforms in the share grid; a
 * tap shares the app's link there and closes the sheet, and the result is toasted.
 */
public class ShareAppDialog extends TrackingActivity implements AdapterView.OnItemClickListener,
        PlatformActionListener {
    private static final String APP_URL = "http://app.sample-host.example/gxtp.htm";
    private List<Object> platforms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_all_grid);
        // The grid adapter and onItemClick index this same list, so a tapped position maps
        // straight back to its Platform through the cast.
        platforms = new ArrayList<Object>(Arrays.asList(ShareSDK.getPlatformList()));
        GridView grid = (GridView) findViewById(R.id.grid_apps);
        grid.setAdapter(new ShareGridAdapter(this, platforms));
        grid.setOnItemClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Platform platform = (Platform) platforms.get(position);
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(getString(R.string.share_default_title));
        // send_from is a format string, and the app link fills its single argument.
        sp.setText(String.format(getString(R.string.send_from), APP_URL));
        sp.setTitleUrl(APP_URL);
        sp.setUrl(APP_URL);
        sp.setShareType(1);
        platform.setPlatformActionListener(this);
        platform.share(sp);
        // The activity finishes before any result comes back, so the callbacks below must not rely
        // on this screen still being shown.
        finish();
    }

    /**
     * runOnUiThread lets the callbacks call this from any thread, and the message format receives
     * the platform's label.
     */
    private void toast(final int resId, final Platform platform) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), String.format(getString(resId),
                        ImageTools.getPlatformLabel(getApplicationContext(), platform)),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        toast(R.string.share_completed_with, platform);
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        t.printStackTrace();
        toast(R.string.share_failed_with, platform);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        toast(R.string.share_canceled_with, platform);
    }
}
