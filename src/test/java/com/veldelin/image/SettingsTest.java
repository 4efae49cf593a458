/*
 * Toggles each settings check box and picks a download count on More, then checks that both
 * preferences and the static AppConfig.Options follow. It then resets Options to the old values
 * and starts a new launch, so the values can only come back from preferences. BOXES, KEYS and
 * options() are parallel: index i names the same setting in all three.
 */
package com.veldelin.image;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 15: settings kept in preferences and AppConfig.Options. */
public class SettingsTest extends AppTest {

    private static final int[] BOXES = {R.id.checkBox_setting_show_comment, R.id.checkBox_setting_show_hot_comment,
            R.id.checkBox_setting_save_share, R.id.checkBox_setting_comment_share};
    private static final String[] KEYS = {"setting_auto_show_comment", "setting_show_hot_comment",
            "setting_share_while_save", "setting_share_while_comment"};

    private static boolean[] options() {
        return new boolean[] {AppConfig.Options.autoShowComment, AppConfig.Options.showHotComment, AppConfig.Options.shareWhileSave,
                AppConfig.Options.shareWhileComment};
    }

    // Job 15: each check box and the download count go to preferences and Options and come back on the next launch; the version name is shown.
    @Test
    public void settingsAreStoredAndReadBackOnTheNextLaunch() throws Exception {
        MoreTab more = startTab(launch(), "5");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(more);
        boolean[] before = options();
        for (int i = 0; i < BOXES.length; i++) {
            CheckBox box = more.findViewById(BOXES[i]);
            assertEquals(before[i], box.isChecked());
            box.performClick();
            // The default passed here is the old value, so a missing key fails the check instead
            // of passing it.
            assertEquals(!before[i], prefs.getBoolean(KEYS[i], before[i]));
            assertEquals(!before[i], options()[i]);
        }
        more.findViewById(R.id.layout_setting_download_count).performClick();
        // Picks item 2 of the dialog: the hint must then show entry 2 of the download_counts
        // array, and the stored index must be 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        String count = more.getResources().getStringArray(R.array.download_counts)[2];
        assertEquals(count, ((TextView) more.findViewById(R.id.text_setting_download_count_hint)).getText().toString());
        assertEquals(2, prefs.getInt("setting_download_count", 0));
        assertEquals(2, AppConfig.Options.downloadCountIndex);
        assertEquals("Version 1.0", ((TextView) more.findViewById(R.id.text_setting_version)).getText().toString());

        // Next launch: Options hold the old values until read back from preferences.
        AppConfig.Options.autoShowComment = before[0];
        // Statics outlive the activity within the same test process, so they are put back to
        // imitate a fresh start. Without this, the checks below would pass even if nothing were
        // read from preferences.
        AppConfig.Options.showHotComment = before[1];
        AppConfig.Options.shareWhileSave = before[2];
        AppConfig.Options.shareWhileComment = before[3];
        AppConfig.Options.downloadCountIndex = 0;
        MoreTab next = startTab(launch(), "5");
        for (int i = 0; i < BOXES.length; i++) {
            assertEquals(!before[i], options()[i]);
            assertEquals(!before[i], ((CheckBox) next.findViewById(BOXES[i])).isChecked());
        }
        assertEquals(2, AppConfig.Options.downloadCountIndex);
        assertEquals(count, ((TextView) next.findViewById(R.id.text_setting_download_count_hint)).getText().toString());
    }
}
