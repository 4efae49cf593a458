/*
 * Checks that launching saves the category ids and totals to the "image_type_ids" preferences. It
 * then starts UpdateService from the intent the main activity sent and checks that each timer
 * refresh shows, on tab 1's badge, the total number of pictures category 0 has gained since
 * launch.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Job 1's badge on tab 1, kept up to date by UpdateService's timer. */
public class LaunchBadgeTest extends AppTest {

    @Test // Job 1: the type list is saved; each timer refresh of UpdateService shows how many pictures category 0 gained
    public void badgeCountsPicturesGainedOnEachTimerRefresh() throws Exception {
        // The timer's 3 minutes, shortened so the test need not wait them out in real time.
        ReflectionHelpers.setStaticField(UpdateService.class, "updateInterval", 500L);
        MainTabActivity main = launch();
        TextView badge = main.tabViews.get("1").findViewById(R.id.tabhint);
        assertNotEquals(View.VISIBLE, badge.getVisibility());
        SharedPreferences types = main.getSharedPreferences("image_type_ids", 0);
        assertEquals("0", types.getString("all_ids", ""));
        // The stored total of 65 is the baseline that later gains are counted from.
        assertEquals(65, types.getInt("type_totalcount_0", 0));

        server.addPictures(1, 7);
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class,
                shadowOf(main).getNextStartedService()).create();
        waitFor(() -> badge.getVisibility() == View.VISIBLE && "7".equals(badge.getText().toString()));
        server.addPictures(2, 3);
        // The badge adds gains up: 7 plus 3 shows 10, not the latest 3.
        waitFor(() -> "10".equals(badge.getText().toString()));
        service.destroy();
    }
}
