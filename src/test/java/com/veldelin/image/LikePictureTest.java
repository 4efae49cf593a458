/*
 * Likes a picture from its Latest grid cell and then takes the like back on its detail page. Each
 * step is checked in four places: the count and icon on screen, a row in LikeImageTable, the
 * server's count, and the last like broadcast. The PictureJobTest helpers find the cell titled
 * "Funny 65" and open its detail page.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.veldelin.image.database.LikeImageTable;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LikePictureTest extends PictureJobTest {

    static int icon(View root) {
        // The like state is read from the resource the button's drawable was created from, through
        // Robolectric's shadow.
        return shadowOf(((ImageButton) root.findViewById(R.id.btn_like)).getDrawable()).getCreatedFromResId();
    }

    /** The last like broadcast as "id liked". */
    static String lastLike() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Scans from the newest broadcast backwards, so only the latest like action counts; if
        // none was sent, the result is null.
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("com.veldelin.image.like_image".equals(sent.get(i).getAction()))
                return sent.get(i).getIntExtra("id", 0) + " " + sent.get(i).getBooleanExtra("com.veldelin.image.like_image", false);
        return null;
    }

    /** Job 7: like a picture from its grid cell, then take the like back on the detail page. */
    @Test
    public void likeFromCellAndUnlikeOnDetailPage() throws Exception {
        LatestTab grid = latest(launch(), "Funny 65");
        View cell = cell(grid.getWindow().getDecorView(), "Funny 65");
        assertEquals(R.drawable.ico_like_gray, icon(cell));
        cell.findViewById(R.id.btn_like).performClick();
        assertEquals("78", text(cell, R.id.text_like_count));
        assertEquals(R.drawable.ico_like_blue, icon(cell));
        assertTrue(row(LikeImageTable.TABLE, 65));
        // The server count and the broadcast are waited for because they arrive after the click
        // returns, while the on-screen count, icon and table row are checked straight away.
        waitFor(() -> server.likeCount(65) == 78 && "65 true".equals(lastLike()));

        ViewImagePage page = openDetail(grid, "Funny 65");
        View header = screen(page);
        assertEquals("78", text(header, R.id.text_like_count));
        assertEquals(R.drawable.ico_like_blue, icon(header));
        header.findViewById(R.id.btn_like).performClick();
        assertEquals("77", text(header, R.id.text_like_count));
        assertEquals(R.drawable.ico_like_gray, icon(header));
        assertFalse(row(LikeImageTable.TABLE, 65));
        waitFor(() -> server.likeCount(65) == 77 && "65 false".equals(lastLike()));
    }
}
