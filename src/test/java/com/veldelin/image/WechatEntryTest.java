/*
 * Starts the WeChat entry activity with a request word and optional ext info as extras. It then
 * checks what the activity starts, what it toasts and that it closes.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veldelin.image.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 25: what WeChat sends to the app's WeChat entry. */
public class WechatEntryTest extends AppTest {

    private static WXEntryActivity fromWechat(String request, String extInfo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("wx_request", request);
        // Left out for null, because the handler builds an app-extend message only when this extra
        // exists.
        if (extInfo != null) intent.putExtra("wx_ext_info", extInfo);
        return startActivity(intent);
    }

    // Job 25: a request from WeChat starts the app's launcher; an app-extend message shows its extInfo.
    @Test
    public void wechatRequestStartsLauncherAndExtendMessageShows() throws Exception {
        WXEntryActivity entry = fromWechat("get", null);
        assertTrue(entry.isFinishing());
        Intent launch = shadowOf(entry).getNextStartedActivity();
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        // Starting the recorded launcher intent yields FullScreenActivity, so that is the activity
        // it names.
        assertEquals(FullScreenActivity.class, startActivity(launch).getClass());

        entry = fromWechat("show", "picture/65");
        // The toast carries the extInfo text unchanged.
        assertEquals("picture/65", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
    }
}
