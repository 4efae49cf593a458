/*
 * Fills in the submit form step by step. Each empty required field is refused with its own
 * message, a picked file that no longer exists gives an error and keeps the form open, and a real
 * PNG with title, nickname, type and owner box is uploaded. The posted form is read from the
 * server stub, then the category list and the last page of type 2 are fetched to find the new
 * picture with its size.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.veldelin.image.model.Category;
import com.veldelin.image.model.Picture;
import com.veldelin.web.PictureService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SubmitPictureTest extends AppTest {

    /** Job 11: nickname, title and image each required; a picked PNG uploaded with its fields and found in its category's newest page. */
    @Test
    public void missingFieldsRefusedThenPictureUploaded() throws Exception {
        MoreTab more = startTab(launch(), "5");
        more.findViewById(R.id.layout_setting_submit).performClick();
        SubmitActivity page = startActivity(shadowOf(more).getNextStartedActivity());
        // Parallel arrays in the order the form checks them. The 0 marks the image, which has no
        // text field.
        int[] fields = {R.id.edit_nick, R.id.edit_title, 0};
        int[] messages = {R.string.msg_nick_null, R.string.msg_title_null, R.string.msg_image_null};
        for (int i = 0; i < 3; i++) {
            // Each click must be refused with message i. Filling field i afterwards moves the next
            // click on to the next check.
            page.findViewById(R.id.button_submit).performClick();
            assertEquals(page.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            if (fields[i] != 0)
                ((EditText) page.findViewById(fields[i])).setText(i == 0 ? "Tester4" : "My cat");
        }

        // A picked file that is gone by the upload gives an error, and the form stays.
        page.findViewById(R.id.layout_submit_image).performClick();
        // gone.png is never written, so the upload cannot read it.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(page.getCacheDir(), "gone.png"))));
        page.findViewById(R.id.button_submit).performClick();
        waitFor(() -> "Error!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(page.isFinishing());

        File png = new File(page.getCacheDir(), "cat.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Writes a 30 by 20 PNG, so that the stored picture's size can be checked below.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page.findViewById(R.id.layout_submit_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        page.findViewById(R.id.layout_select_type).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Pets, type 2
        page.findViewById(R.id.checkBox_is_owner).performClick();
        page.findViewById(R.id.button_submit).performClick();
        waitFor(page::isFinishing);
        assertEquals("Upload succeeded", ShadowToast.getTextOfLatestToast());
        Map<String, String> posted = server.posts("tupiansave_app.asp").get(0);
        // Joins the four form fields with spaces and compares them in one go.
        assertEquals("My cat 2 off Tester4", posted.get("biaoti") + " " + posted.get("fenlei") + " " + posted.get("yuanchuang") + " " + posted.get("zuozhe"));

        int pages = 0;
        for (Category c : PictureService.fetchCategories(true))
            if (c.id == 2)
                pages = c.getPageCount();
        // The newest picture of type 2 is the first item of the page numbered by the category's
        // page count.
        Picture newest = PictureService.fetchPictureList(2, pages, AppConfig.isEnglish, true).get(0);
        assertEquals("My cat Tester4 30x20", newest.title + " " + newest.author + " " + newest.width + "x" + newest.height);
    }
}
