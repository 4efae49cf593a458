/*
 * Tests a grid cell's share sheet. Mail and MMS handlers are registered with the package manager
 * first, so the sheet lists them after the six platforms. The first share goes to Sina Weibo,
 * whose listener is swapped for one that records the result and forwards every callback to the
 * sheet. The second share opens Email with the cached file, and the third cancels. The picture
 * comes from the sheet's starting intent, so the expected cache path is built from the same object
 * the sheet uses.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.ShareAllGird;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.veldelin.image.model.Picture;
import com.veldelin.waterfall.ImageItemView;
import com.veldelin.web.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 22: sharing a picture through ShareAllGird. */
public class SharePictureTest extends AppTest {

    /**
     * Depth-first search that returns the first ImageItemView in child order, or null if there is
     * none.
     */
    static ImageItemView find(View v) {
        if (v instanceof ImageItemView) {
            return (ImageItemView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageItemView cell = find(((ViewGroup) v).getChildAt(i));
            if (cell != null) {
                return cell;
            }
        }
        return null;
    }

    /** Waits for the Latest tab's first waterfall cell (the grid places cells after delays). */
    static ImageItemView firstCell(Activity tab) throws Exception {
        // Each poll first runs 50 ms of queued messages, since the waterfall places its cells
        // through delayed posts.
        waitFor(() -> {
            idleFor(50);
            return find(tab.getWindow().getDecorView()) != null;
        });
        return find(tab.getWindow().getDecorView());
    }

    /** Opens the detail page by tapping the first picture of the Latest tab. */
    static ViewImagePage openFirstPicture(MainTabActivity main) throws Exception {
        LatestTab tab = startTab(main, "1");
        firstCell(tab).getFlowView().performClick();
        return startActivity(shadowOf(tab).getNextStartedActivity());
    }

    static String notificationText() {
        List<Notification> all = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
        // Returns the text of the most recently posted notification, or null when none has been
        // posted.
        return all.isEmpty() ? null : all.get(all.size() - 1).extras.getString(Notification.EXTRA_TEXT);
    }

    /** Job 22: a cell's share sheet lists the platforms and mail/MMS apps; Sina Weibo gets the picture downloaded first, Email its cached file; Cancel closes. */
    @Test
    public void shareFromGridCell() throws Exception {
        // Registers each package as a handler of image sends. The sheet adds them as Email, Gmail
        // and SMS, in this order.
        for (String app : new String[] {"com.android.email", "com.google.android.gm", "com.android.mms"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".Send";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), info);
        }
        LatestTab tab = startTab(launch(), "1");
        View share = firstCell(tab).findViewById(R.id.btn_share);
        share.performClick();
        ShareAllGird sheet = startActivity(shadowOf(tab).getNextStartedActivity());
        screenshot(sheet.getWindow().getDecorView(), "share-picture");
        Picture pic = sheet.getIntent().getParcelableExtra("picture");
        GridView grid = sheet.findViewById(R.id.grid_apps);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.text_weibo_name)).getText().toString());
        }
        assertEquals(Arrays.asList("Sina Weibo", "QZone", "QQ", "WeChat", "WeChat Moments", "Twitter", "Email", "Gmail", "SMS"), labels);

        // Position 0 is Sina Weibo. The picture is not cached yet, so the sheet first downloads it
        // in the background and says so.
        grid.performItemClick(null, 0, 0);
        assertEquals(sheet.getString(R.string.download_share_image_background), ShadowToast.getTextOfLatestToast());
        List<HashMap<String, Object>> shared = new ArrayList<HashMap<String, Object>>();
        // The listener is set after the tap. It is in place in time for the result only because
        // the share starts once the download finishes. Forwarding to the sheet keeps the sheet's
        // own completion handling, which posts the notification awaited below.
        ShareSDK.getPlatform(SinaWeibo.NAME).setPlatformActionListener(new PlatformActionListener() {
            public void onComplete(Platform p, int action, HashMap<String, Object> res) {
                shared.add(res);
                sheet.onComplete(p, action, res);
            }
            public void onError(Platform p, int action, Throwable t) {
                sheet.onError(p, action, t);
            }
            public void onCancel(Platform p, int action) {
                sheet.onCancel(p, action);
            }
        });
        waitFor(() -> "Shared to Sina Weibo".equals(notificationText()));
        String path = ImageLoader.getCacheDir() + pic.getLocalFileName();
        assertEquals(pic.title, shared.get(0).get("text"));
        assertEquals(path, shared.get(0).get("imagePath"));
        // A non-empty file shows that the download landed in the cache before the share.
        assertTrue(new File(path).length() > 0);

        share.performClick();
        ShareAllGird mailSheet = startActivity(shadowOf(tab).getNextStartedActivity());
        ((GridView) mailSheet.findViewById(R.id.grid_apps)).performItemClick(null, 6, 6);
        // Position 6 is Email, the first registered app. Its intent must target that package and
        // attach the cached file.
        Intent mail = shadowOf(mailSheet).getNextStartedActivity();
        assertEquals("com.android.email", mail.getComponent().getPackageName());
        assertEquals(pic.title, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(path, ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        share.performClick();
        ShareAllGird cancelSheet = startActivity(shadowOf(tab).getNextStartedActivity());
        cancelSheet.findViewById(R.id.btn_cancel).performClick();
        // Runs queued messages so the sheet's close goes through before the check.
        idleFor(500);
        assertTrue(cancelSheet.isFinishing());
    }
}
