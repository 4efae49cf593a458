/*
 * Taps the More tab's check-version row against three server states. A newer version opens the
 * update dialog with its message, the same version gives the already-latest toast, and a stopped
 * server gives the failure toast.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.PictureServer;

/** Job 9: More › check version against the server's version record. */
public class CheckVersionTest extends AppTest {

    @Test // Job 9: a newer version (2.0 > 1) offers the update; the same one is "latest"; no server is "failed"
    public void checkVersionAnswersEachCase() throws Exception {
        MoreTab more = startTab(launch(), "5");
        View check = more.findViewById(R.id.layout_setting_check_version);
        check.performClick();
        String update = more.getString(R.string.update_content);
        // String.valueOf turns a null title into text, so the comparison cannot throw while the
        // title is unset.
        waitFor(() -> update.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version: faster loading", shadowOf(dialog).getMessage().toString());

        server.setVersion("1.0");
        check.performClick();
        String latest = more.getString(R.string.check_version_already_latest);
        waitFor(() -> latest.equals(ShadowToast.getTextOfLatestToast()));

        server.stop();
        check.performClick();
        String failed = more.getString(R.string.check_version_failed);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // A new server is started and stored in server so that the @After stop has a running
        // instance to stop.
        server = PictureServer.start(80);
    }
}
