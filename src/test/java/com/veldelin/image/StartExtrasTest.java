/*
 * Checks two main-screen behaviours: tapping the tab that is already current reloads its list from
 * the server, and Back opens a confirm dialog that closes the screen only on OK. shows reads the
 * data manager's list for a type, and likeOnServer posts to the server stub to change the Hot
 * order before the reload.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.veldelin.image.model.Picture;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 1, the main screen's extras: tapping the current tab refreshes it; Back asks before closing. */
public class StartExtrasTest extends AppTest {

    private static boolean shows(int typeId, int pictureId) {
        for (Picture p : AppConfig.getDataManager().getList(typeId)) if (p.id == pictureId) return true;
        return false;
    }

    /** Someone else likes the picture on the server. */
    private static void likeOnServer(int id) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.imagefeed.example/pictures/xihuan_nr.asp").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("id=" + id).getBytes());
        }
        // Reading the response makes each like request complete before the next one is sent.
        c.getInputStream().readAllBytes();
    }

    // Job 1: tapping the current Latest or Hot tab reloads it from the server; Back asks to confirm and OK closes the main screen.
    @Test
    public void currentTabTapRefreshesAndBackConfirmsExit() throws Exception {
        MainTabActivity main = launch();
        LatestTab latest = startTab(main, "1");
        HotTab hot = startTab(main, "2");
        settle(3000);
        waitFor(() -> AppConfig.getDataManager().getList(AppConfig.allTypeId).size() == 20);

        // Adds 25 pictures to type 0 and returns the newest id, which the reload must bring in.
        int newest = server.addPictures(0, 25);
        // Resets the toasts so that showedToast sees only the toasts from this reload.
        ShadowToast.reset();
        main.tabViews.get("1").performClick();
        waitFor(() -> shows(0, newest));
        assertTrue(ShadowToast.showedToast(latest.getString(R.string.refresh_list_success)));

        // Picture 62 (63 likes) ties picture 49 (67 likes), the last of the 20 hottest, and wins on its newer id.
        for (int i = 0; i < 4; i++) likeOnServer(62);
        ShadowToast.reset();
        // Latest is current after the tap above, so this first tap only switches to Hot and does
        // not reload. The second tap, on the now-current tab, does reload.
        main.tabViews.get("2").performClick();
        assertFalse(shows(AppConfig.allTypeId, 62));
        main.tabViews.get("2").performClick();
        waitFor(() -> shows(AppConfig.allTypeId, 62));
        assertFalse(shows(AppConfig.allTypeId, 49));
        waitFor(() -> ShadowToast.showedToast(hot.getString(R.string.load_success)));

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.confirm_exit), shadowOf(confirm).getTitle());
        assertFalse(main.isFinishing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
    }
}
