/*
 * Drives the feedback form reached from the More tab through three submits: all fields blank,
 * content without any contact, then content with an email. The first two must only show a toast
 * and leave the page open, which the test checks by the server's feedback list staying empty and
 * isFinishing staying false. The third must reach the server and close the page. The sent fields
 * are then read back by key from the form map the server recorded.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FeedbackTest extends AppTest {

    /** Job 12: feedback from More; empty content and missing contact refused, then posted and the reply shown. */
    @Test
    public void feedbackRefusedThenPosted() throws Exception {
        MoreTab more = startTab(launch(), "5");
        more.findViewById(R.id.layout_setting_feedback).performClick();
        FeedbackActivity page = startActivity(shadowOf(more).getNextStartedActivity());
        EditText content = page.findViewById(R.id.edit_content);
        // With every field blank the content check is met first, so the content toast is the one
        // expected.
        page.findViewById(R.id.button_submit).performClick();
        assertEquals(page.getString(R.string.feed_content), ShadowToast.getTextOfLatestToast());
        content.setText("Please add more pets");
        page.findViewById(R.id.button_submit).performClick();
        assertEquals(page.getString(R.string.feed_contact_null), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.feedback().size());
        assertFalse(page.isFinishing());

        ((EditText) page.findViewById(R.id.edit_contacts_email)).setText("me@mail.example");
        page.findViewById(R.id.button_submit).performClick();
        waitFor(page::isFinishing);
        assertEquals("Thanks for your feedback", ShadowToast.getTextOfLatestToast());
        Map<String, String> posted = server.feedback().get(0);
        assertEquals("Please add more pets", posted.get("neirong"));
        assertEquals("me@mail.example", posted.get("email"));
        // The contact field left untouched is still posted, as an empty string rather than a
        // missing key.
        assertEquals("", posted.get("qq"));
    }
}
