/*
 * Tests search from More: the keyword dialog, the result page and the refused cases. search opens
 * the dialog, types the keyword and taps OK. The first test builds the expected titles from the
 * data manager's cached lists and compares them with the result page's cells; the second checks a
 * blank keyword and one with no match.
 */
package com.veldelin.image;

import static com.veldelin.image.ImageLoadingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.veldelin.image.model.Picture;
import com.veldelin.waterfall.ImageItemView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: search over the pictures already loaded. */
public class SearchTest extends AppTest {

    /** More › search: types the keyword into the dialog and taps its search button. */
    private static void search(MoreTab more, String keyword) throws Exception {
        more.findViewById(R.id.btn_search).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Runs pending messages so the dialog is laid out before the screenshot.
        idleFor(0);
        screenshot(dialog.getWindow().getDecorView(), "search-dialog");
        ((EditText) dialog.findViewById(R.id.serach_keyword)).setText(keyword);
        dialog.findViewById(R.id.search_ok).performClick();
    }

    // Job 14: a keyword finds the matching loaded pictures whatever the case, once each, in a waterfall.
    @Test
    public void keywordFindsLoadedPicturesOnceEach() throws Exception {
        MainTabActivity main = launch();
        LatestTab latest = startTab(main, "1");
        HotTab hot = startTab(main, "2");
        // Both tabs must finish loading so that the cache holds both lists before the expected set
        // is built.
        waitUntil(() -> cells(latest).size() == 25 && cells(hot).size() == 20);
        Set<String> expected = new HashSet<>();
        int seen = 0;
        for (List<Picture> list : AppConfig.getDataManager().getCache().values())
            for (Picture p : list)
                if (p.title.toLowerCase().contains("funny") && !expected.add(p.title)) seen++;
        assertTrue("a match is in both lists", seen > 0);

        MoreTab more = startTab(main, "5");
        // The padding and mixed case matter: the expected set was built with trimmed lower-case
        // matching, so the search must trim and ignore case to pass.
        search(more, " fUNNy ");
        SearchResultActivity result = startActivity(shadowOf(more).getNextStartedActivity());
        waitUntil(() -> !cells(result).isEmpty());
        List<String> titles = new ArrayList<>();
        for (ImageItemView cell : cells(result)) titles.add(title(cell));
        assertEquals(expected.size(), titles.size());
        assertEquals(expected, new HashSet<>(titles));
    }

    // Job 14: an empty keyword is refused in the dialog; a keyword with no match shows its toast and closes the results.
    @Test
    public void emptyKeywordIsRefusedAndNoMatchCloses() throws Exception {
        MoreTab more = startTab(launch(), "5");
        // A keyword of only spaces counts as empty, so no result page starts and the dialog stays
        // open.
        search(more, "   ");
        assertEquals(more.getString(R.string.input_null), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(more).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        search(more, "no such picture");
        SearchResultActivity result = startActivity(shadowOf(more).getNextStartedActivity());
        waitUntil(result::isFinishing);
        assertEquals(more.getString(R.string.search_result_null), ShadowToast.getTextOfLatestToast());
        assertTrue(cells(result).isEmpty());
    }
}
