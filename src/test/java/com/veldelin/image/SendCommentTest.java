/*
 * Walks the comment flow on a picture's detail page. A send tap while signed out leads to the
 * account page, whose login option dialog has its result passed back by hand. The write page then
 * checks its counter and the empty case, re-signs and unticks a saved platform, posts the comment
 * and shares it. The server stub, preferences, the ShareSDK log and the notification list are each
 * read back to prove what was sent, and a refresh of the detail page shows the new comment first.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.twitter.Twitter;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SendCommentTest extends PictureJobTest {

    /**
     * String.valueOf turns a missing text into "null", so a notification without text never
     * matches.
     */
    static boolean notified(android.content.Context context, String text) {
        for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications())
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                return true;
        return false;
    }

    /** Job 8: login asked first, the counter, an empty comment refused, the comment posted, shown and shared to the ticked platform (one saved as ticked signs in again, then is unticked). */
    @Test
    public void loginThenCommentPostedAndShared() throws Exception {
        ViewImagePage page = openDetail(latest(launch(), "Funny 65"), "Funny 65");
        View send = screen(page).findViewById(R.id.btn_send_comment);
        send.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        AccountActivity account = startActivity(next);
        ShadowActivity.IntentForResult login = shadowOf(account).getNextStartedActivityForResult();
        OptionDialog options = startActivity(login.intent);
        options.findViewById(2).performClick(); // Sina Weibo
        // Robolectric does not deliver activity results itself, so the dialog's result code and
        // data are fed back to the account page.
        shadowOf(account).receiveResult(login.intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        waitFor(account::isFinishing);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page);
        // The posted user name is expected to be the first 12 characters of the saved login name.
        String name = prefs.getString("login_user_name", null).substring(0, 12);

        // Twitter is saved as ticked last time, but its sign-in is gone: a tap signs in again, a second unticks it.
        prefs.edit().putString("share_weibos_in_comment", "SinaWeibo,Twitter").commit();
        send.performClick();
        SendCommentActivity write = startActivity(shadowOf(page).getNextStartedActivity());
        EditText edit = write.findViewById(R.id.edit_comment);
        TextView counter = write.findViewById(R.id.text_word_counter);
        edit.setText("Lovely red");
        // The counter shows 140 minus the length. Ten characters leave 130; 150 characters leave
        // -10, which is shown in red.
        assertEquals("130", counter.getText().toString());
        edit.setText("x".repeat(150));
        assertEquals("-10", counter.getText().toString());
        assertEquals(0xffff0000, counter.getCurrentTextColor());
        edit.setText("   ");
        write.findViewById(R.id.button_send_comment).performClick();
        assertEquals(write.getString(R.string.comment_invalid_null), ShadowToast.getTextOfLatestToast());
        assertFalse(write.isFinishing());

        ViewGroup platforms = write.findViewById(R.id.layout_scroll_container);
        waitFor(() -> platforms.getChildCount() > 0);
        // Child 1 is Twitter, which is saved as ticked but signed out. The first tap signs in,
        // idleFor lets that update land, and only the second tap unticks it.
        platforms.getChildAt(1).performClick();
        waitFor(() -> ShareSDK.getPlatform(Twitter.NAME).isAuthValid());
        idleFor(0);
        platforms.getChildAt(1).performClick();
        edit.setText("Lovely red");
        write.findViewById(R.id.button_send_comment).performClick();
        waitFor(write::isFinishing);
        // Only the platform still ticked is saved back, and only it is shared.
        assertEquals("SinaWeibo", prefs.getString("share_weibos_in_comment", null));
        assertEquals("Comment sent", ShadowToast.getTextOfLatestToast());
        assertEquals("Lovely red", server.comments(65).get(12));
        Map<String, String> posted = server.posts("pinglun_save.asp").get(0);
        // The form fields id, yonghu and weiboid must carry the picture id, the shortened name and
        // the login user id.
        assertEquals("65 " + name + " " + prefs.getString("login_user_id", null), posted.get("id") + " " + posted.get("yonghu") + " " + posted.get("weiboid"));
        waitFor(() -> notified(write, "Shared to Sina Weibo"));
        assertTrue(ShadowLog.getLogsForTag("ShareSDK").get(0).msg.matches("SinaWeibo share \\{.*text=Lovely red\\b.*"));

        page.findViewById(R.id.btn_refresh).performClick();
        waitFor(() -> "Lovely red".equals(comments(page).getItem(0).content));
        assertEquals(name, comments(page).getItem(0).user);
    }
}
