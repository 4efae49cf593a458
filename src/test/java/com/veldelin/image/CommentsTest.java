/*
 * Checks the comment list on the picture detail page. The first ten comments load by themselves
 * and the cached page returns after swiping away and back. Load-more reaches twelve, then gives
 * the no-more toast, and refresh reloads. Liking and unliking a comment keeps the local table and
 * the server count in step. With the show-comments setting off, comments load by button, and a
 * picture without comments shows the no-comment image. row finds a comment's list row through the
 * Comment object stored as the like button's tag.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.veldelin.image.database.LikeCommentTable;
import com.veldelin.image.model.Comment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CommentsTest extends PictureJobTest {

    /** The row of the comment list showing comment c, once the list has laid it out. */
    static View row(ViewImagePage page, Comment c) {
        ListView list = commentList(page);
        for (int i = 0; i < list.getChildCount(); i++) {
            View like = list.getChildAt(i).findViewById(R.id.btn_like);
            // This is an identity comparison, so the row must hold the same Comment instance the
            // adapter returns. Only rows currently laid out are searched, so null means the
            // comment is not on screen.
            if (like != null && like.getTag() == c)
                return list.getChildAt(i);
        }
        return null;
    }

    /** Job 6: comments auto-loaded, shown again once after swiping away and back, the next page, "no more" at the end, refresh, like and unlike one; from the button when the setting is off; the no-comment image. */
    @Test
    public void commentPagesRefreshAndLikes() throws Exception {
        MainTabActivity main = launch();
        LatestTab grid = latest(main, "Funny 65");
        ViewImagePage page = openDetail(grid, "Funny 65");
        waitFor(() -> comments(page).getCount() == 10);
        // Two pictures on and back, so its screen is rebound: the cached page 1 again, then page 2 added once.
        for (boolean next : new boolean[] {true, true, false, false})
            ViewPictureTest.swipe(page, next);
        View screen = screen(page);
        assertEquals("Again!", comments(page).getItem(0).content);
        assertEquals("(12)", text(screen, R.id.text_comment_count));
        View more = (View) screen.findViewById(R.id.layout_load_more).getParent();
        more.performClick();
        waitFor(() -> comments(page).getCount() > 10);
        assertEquals(12, comments(page).getCount());
        assertEquals("太好笑了", comments(page).getItem(11).content);
        // All 12 comments are already shown, so a second tap only toasts and the count stays 12.
        more.performClick();
        assertEquals(page.getString(R.string.no_more_comment), ShadowToast.getTextOfLatestToast());
        assertEquals(12, comments(page).getCount());
        page.findViewById(R.id.btn_refresh).performClick();
        // Refresh replaces the list with the first page of 10 instead of appending to it.
        waitFor(() -> comments(page).getCount() == 10);

        Comment first = comments(page).getItem(0);
        commentList(page).setSelection(1);
        // The row is found only after the list has laid out again following setSelection.
        waitUntil(() -> row(page, first) != null);
        View row = row(page, first);
        row.findViewById(R.id.btn_like).performClick();
        // A like raises the count from 6 to 7 at once and stores the id in LikeCommentTable; the
        // server's count follows in the background, hence the wait.
        assertEquals("7", text(row, R.id.text_like_count));
        assertTrue(row(LikeCommentTable.TABLE, first.id));
        waitFor(() -> server.commentLikeCount(first.id) == 7);
        row.findViewById(R.id.btn_like).performClick();
        assertEquals("6", text(row, R.id.text_like_count));
        assertFalse(row(LikeCommentTable.TABLE, first.id));
        waitFor(() -> server.commentLikeCount(first.id) == 6);

        // "Show comments" off: the button loads them.
        startTab(main, "5").findViewById(R.id.checkBox_setting_show_comment).performClick();
        ViewImagePage byButton = openDetail(grid, "Sunset 64");
        assertTrue(shown(screen(byButton), R.id.btn_show_comment));
        assertEquals(0, comments(byButton).getCount());
        screen(byButton).findViewById(R.id.btn_show_comment).performClick();
        waitFor(() -> comments(byButton).getCount() == 2);
        // Pet 62 has no comments, so the no-comment image shows and the button does not.
        ViewImagePage none = openDetail(grid, "Pet 62");
        assertTrue(shown(screen(none), R.id.image_no_comment));
        assertFalse(shown(screen(none), R.id.btn_show_comment));
    }
}
