/*
 * Walks from the More tab through the account screen to the bound-accounts page and checks how it
 * shows, removes and adds platform authorizations. Before the page opens, Sina Weibo is authorized
 * through ShareSDK and a QZone token is written to QZone's shared preferences, so the page starts
 * with two checked entries and Twitter unchecked.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.CheckedTextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.twitter.Twitter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 21: the bound accounts page (OAuthSettingPage). */
public class BoundAccountsTest extends AppTest {

    /** Job 21: authorized platforms show checked with their nickname (QZone's asked for with showUser); a tap removes one, another authorizes one, with toasts. */
    @Test
    public void authorizeAndRemovePlatforms() throws Exception {
        MainTabActivity main = launch();
        Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        weibo.authorize();
        // a QZone sign-in that has its token but no profile yet, as the stand-in keeps it
        main.getSharedPreferences("sharesdk_QZone", Context.MODE_PRIVATE).edit().putString("token", "t").commit();
        MoreTab more = startTab(main, "5");
        more.findViewById(R.id.layout_setting_sns).performClick();
        AccountActivity account = startActivity(shadowOf(more).getNextStartedActivity());
        account.findViewById(R.id.layout_setting_bind_account).performClick();
        OAuthSettingPage page = startActivity(shadowOf(account).getNextStartedActivity());

        CheckedTextView sw = page.findViewById(R.id.ctvSw), qz = page.findViewById(R.id.ctvQz), tw = page.findViewById(R.id.ctvTw);
        assertTrue(sw.isChecked());
        assertEquals(weibo.getDb().getUserName(), sw.getText().toString());
        assertTrue(qz.isChecked());
        // The QZone nickname arrives only after the page asks for the profile, so the toast is
        // awaited before the label is compared.
        waitFor(() -> "QZone authorized".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("QZone", qz.getText().toString());
        assertFalse(tw.isChecked());

        // Tapping a checked entry removes that authorization: the check clears, the label falls
        // back to the not-yet-authorized string and ShareSDK no longer reports a valid token.
        sw.performClick();
        assertFalse(sw.isChecked());
        assertEquals(page.getString(R.string.not_yet_authorized), sw.getText().toString());
        assertFalse(weibo.isAuthValid());

        // The page's cancel callback is called directly with the Twitter platform; it must toast a
        // failure and leave the entry unchecked.
        page.onCancel(ShareSDK.getPlatform(Twitter.NAME), 8); // a sign-in the user cancelled
        waitFor(() -> "Twitter authorization failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(tw.isChecked());
        // Tapping the unchecked entry starts authorization; once it succeeds, the label shows the
        // nickname ShareSDK stored for Twitter.
        tw.performClick();
        waitFor(() -> "Twitter authorized".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(tw.isChecked());
        assertEquals(ShareSDK.getPlatform(Twitter.NAME).getDb().getUserName(), tw.getText().toString());
    }
}
