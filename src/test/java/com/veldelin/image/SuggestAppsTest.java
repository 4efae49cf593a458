/*
 * Opens recommended apps from More, waits for the two rows from the server, and checks that
 * tapping one asks first and then starts a view intent for its URL. It then runs a refresh and
 * checks that the fetched list reaches the adapter only when the UI thread handles the posted
 * message.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.veldelin.image.view.pull.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 10: recommended apps from the server. */
public class SuggestAppsTest extends AppTest {

    @Test // Job 10: More › recommended apps lists the server's two apps; a tap asks, then opens the app's URL
    public void recommendedAppsOpenTheirUrl() throws Exception {
        MoreTab more = startTab(launch(), "5");
        more.findViewById(R.id.layout_setting_app_suggest).performClick();
        SuggestAppActivity apps = startActivity(shadowOf(more).getNextStartedActivity());
        ListView list = ((PullToRefreshListView) apps.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Builds row 1 directly from the adapter rather than from the laid-out list.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("壁纸精选 高清手机壁纸", text(row, R.id.app_title) + " " + text(row, R.id.app_feature));

        list.performItemClick(row, 1, 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(apps.getString(R.string.down_load_app), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs queued messages so that the start of the view intent is recorded.
        idleFor(10);
        Intent open = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.photoupload.example/apps/wallpapers.apk", open.getDataString());

        // A refresh fetches on its own thread; the list that the rows show changes only on the UI thread.
        Object shown = list.getAdapter().getItem(0);
        apps.loadApps(true);
        // Polls in real time instead of idling, because the message must be queued but not yet
        // handled so the adapter can be checked before and after. Fails after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !apps.handler.hasMessages(10000); Thread.sleep(20))
            assertTrue("timed out", System.currentTimeMillis() < end);
        assertSame(shown, list.getAdapter().getItem(0));
        // Handling the message swaps the adapter's items, so item 0 becomes a new object while the
        // count stays 2.
        idleFor(0);
        assertNotSame(shown, list.getAdapter().getItem(0));
        assertEquals(2, list.getAdapter().getCount());
    }
}
