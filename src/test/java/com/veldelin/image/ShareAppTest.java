/*
 * Opens the share-app dialog from More, checks its six platforms and shares to QQ at position 2.
 * The dialog finishes at once while the share completes later, which is reported by a toast and by
 * the last ShareSDK log line.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Job 23: More > share app. */
public class ShareAppTest extends AppTest {

    /** Job 23: More > share app opens ShareAppDialog with the platforms; QQ gets the app's link, the sheet closes and the result is toasted. */
    @Test
    public void shareAppLinkToQQ() throws Exception {
        MoreTab more = startTab(launch(), "5");
        more.findViewById(R.id.layout_setting_share_app).performClick();
        ShareAppDialog dialog = startActivity(shadowOf(more).getNextStartedActivity());
        screenshot(dialog.getWindow().getDecorView(), "share-app");
        GridView grid = dialog.findViewById(R.id.grid_apps);
        assertEquals(6, grid.getAdapter().getCount());
        grid.performItemClick(null, 2, 2);
        assertTrue(dialog.isFinishing());
        // Only the toast shows that the share completed, so the test waits for it before reading
        // the log.
        waitFor(() -> "Shared to QQ".equals(ShadowToast.getTextOfLatestToast()));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ShareSDK");
        // Takes the latest ShareSDK log line, which is the one this share wrote.
        String shared = logs.get(logs.size() - 1).msg;
        assertTrue(shared, shared.startsWith("QQ share ") && shared.contains("url=http://app.sample-host.example/gxtp.htm"));
    }
}
