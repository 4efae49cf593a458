/*
 * Robolectric tests that drive the account page from the More tab and from a picture's
 * send-comment button. choose replays the OptionDialog the page started for a result: it picks an
 * option or backs out, waits for the dialog to close, and feeds its result code and intent back to
 * the page. The tests then check the shown name and logo, the login_user_ preferences, and whether
 * the page stays open or finishes.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 20: the account page, its login option dialog and logout. */
public class AccountTest extends AppTest {

    /** Opens the OptionDialog the activity asked for, clicks option n (0 = Back) and hands its result back. */
    static void choose(Activity from, int n) {
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        OptionDialog dialog = startActivity(asked.intent);
        if (n > 0) {
            // n goes straight to findViewById, so it must be the id of an option view in the
            // dialog.
            dialog.findViewById(n).performClick();
        } else {
            dialog.onBackPressed();
        }
        idleFor(500); // the slide-out, then the real finish
        assertTrue(dialog.isFinishing());
        // receiveResult delivers the dialog's code and intent to the page's result handling for
        // the intent it asked with.
        shadowOf(from).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /** Job 20: More > account > log in with Sina Weibo shows and stores the user; log out asks and clears it. */
    @Test
    public void loginWithSinaWeiboThenLogout() throws Exception {
        MoreTab more = startTab(launch(), "5");
        more.findViewById(R.id.layout_setting_sns).performClick();
        AccountActivity account = startActivity(shadowOf(more).getNextStartedActivity());
        account.findViewById(R.id.layout_setting_login).performClick();
        // Option 2 is the one this test logs in with; the user name fills in afterwards, which is
        // why waitFor polls for it.
        choose(account, 2);
        TextView name = account.findViewById(R.id.text_login_username);
        waitFor(() -> name.getText().length() > 0);
        PlatformDb db = ShareSDK.getPlatform(SinaWeibo.NAME).getDb();
        assertEquals(db.getUserName(), name.getText().toString());
        ImageView logo = account.findViewById(R.id.image_login_icon);
        assertEquals(R.drawable.logo_sinaweibo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(account);
        assertEquals(SinaWeibo.NAME, prefs.getString("login_user_platform", null));
        assertEquals(db.getUserName(), prefs.getString("login_user_name", null));
        assertEquals(db.getUserId(), prefs.getString("login_user_id", null));
        assertEquals("2", prefs.getString("login_user_sex", null));
        assertEquals(db.getUserIcon(), prefs.getString("login_user_avatar", null));

        // Once logged in, the same row starts logout, and the positive button of the confirmation
        // dialog accepts it.
        account.findViewById(R.id.layout_setting_login).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        // Every login_user_ key must be gone and the name cleared, while the page stays open.
        assertTrue(prefs.getAll().keySet().stream().noneMatch(k -> k.startsWith("login_user_")));
        assertEquals(0, name.getText().length());
        assertFalse(account.isFinishing());
    }

    /** Job 20 from "send comment": the page opens its dialog at once and closes when it is backed out of, or once logged in with QZone. */
    @Test
    public void sendCommentLoginClosesThePage() throws Exception {
        ViewImagePage detail = SharePictureTest.openFirstPicture(launch());
        // The loop runs twice: n 0 backs out and n 1 picks the option that logs in; the page must
        // finish either way.
        for (int n : new int[] {0, 1}) {
            detail.findViewById(R.id.btn_send_comment).performClick();
            AccountActivity account = startActivity(shadowOf(detail).getNextStartedActivity());
            choose(account, n);
            waitFor(account::isFinishing);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(detail);
        // Only the second round logs in, so the stored platform is the one option 1 uses.
        assertEquals("QZone", prefs.getString("login_user_platform", null));
    }
}
