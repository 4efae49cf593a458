/*
 * Checks favouriting from a grid cell and from the detail page, persistence across a simulated
 * restart, and toggling on the Favorite tab. toggle makes one tap and then checks the toast, the
 * button's drawable, the store_image row read through a fresh DatabaseManager, and the last
 * favourite broadcast with its boolean extra. The restart clears the data manager's in-memory
 * lists and runs AppConfig.init again, so the favourites must come back from SQLite.
 */
package com.veldelin.image;

import static com.veldelin.image.ImageLoadingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageButton;

import com.veldelin.image.database.DatabaseManager;
import com.veldelin.image.database.StoreImageTable;
import com.veldelin.image.model.Picture;
import com.veldelin.waterfall.ImageItemView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 13: favourites. */
public class FavouritesTest extends AppTest {

    /** Taps a favourite button and checks the toast, icon, store_image row and broadcast. */
    private static void toggle(ImageButton button, Picture pic, boolean added) {
        button.performClick();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(added ? R.string.add_favorite_success : R.string.delete_favorite_success),
                ShadowToast.getTextOfLatestToast());
        assertEquals(added ? R.drawable.ico_favourite_orange : R.drawable.ico_favourite_gray,
                shadowOf(button.getDrawable()).getCreatedFromResId());
        // A separate DatabaseManager reads the table itself, so the check is on what was written,
        // not on in-memory state; it is closed after the read.
        DatabaseManager db = new DatabaseManager(app);
        assertEquals(added, new StoreImageTable(db.getDatabase()).hasId(pic.id));
        db.close();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.veldelin.image.favourite_image", last.getAction());
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(added, last.getBooleanExtra("com.veldelin.image.favourite_image", !added));
    }

    // Job 13: add and remove favourites from a grid cell and from the detail page; the Favorite tab shows them after a restart, and its detail page toggles the picture it shows.
    @Test
    public void favouritesFromCellAndDetailPageSurviveARestart() throws Exception {
        LatestTab latest = startTab(launch(), "1");
        waitUntil(() -> cells(latest).size() == 25);
        ImageItemView cellA = cells(latest).get(0), cellB = cells(latest).get(1);
        // The first picture of list 0 is matched to the first cell by its title.
        Picture a = AppConfig.getDataManager().getList(0).get(0);
        assertEquals(a.title, title(cellA));
        ImageButton cellButton = cellA.findViewById(R.id.btn_favourite);
        // Add, remove, add: the picture ends as a favourite, and every step must produce its own
        // toast, icon, row and broadcast.
        toggle(cellButton, a, true);
        toggle(cellButton, a, false);
        toggle(cellButton, a, true);

        ViewImagePage page = open(latest, cellB);
        Picture b = shown(page);
        assertEquals(title(cellB), b.title);
        ImageButton pageButton = header(page).findViewById(R.id.btn_favourite);
        toggle(pageButton, b, true);
        toggle(pageButton, b, false);
        toggle(pageButton, b, true);

        // Restart: the in-memory lists go, the app init reads them back from SQLite.
        AppConfig.getDataManager().clearAll();
        AppConfig.init(RuntimeEnvironment.getApplication());
        FavoriteTab favourites = startTab(launch(), "4");
        waitUntil(() -> cells(favourites).size() == 2);
        Set<String> titles = new HashSet<>();
        for (ImageItemView cell : cells(favourites)) {
            titles.add(title(cell));
            assertEquals(R.drawable.ico_favourite_orange,
                    shadowOf(((ImageButton) cell.findViewById(R.id.btn_favourite)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(Set.of(a.title, b.title), titles);

        // The last favourite's page, opened from the Favorite tab: removed, stored again, then Back.
        Picture last = AppConfig.getDataManager().getList(AppConfig.defaultTypeId).get(1);
        ViewImagePage fromFavourites = open(favourites, PictureJobTest.cell(favourites.getWindow().getDecorView(), last.title));
        ImageButton button = header(fromFavourites).findViewById(R.id.btn_favourite);
        toggle(button, last, false);
        toggle(button, last, true);
        fromFavourites.findViewById(R.id.btn_back).performClick();
        assertTrue(fromFavourites.isFinishing());

        // Un-favourite the first cell on the tab itself: the second cell still opens its own picture.
        List<ImageItemView> onTab = cells(favourites);
        // Cells are sorted by their flow view's index id, so position 0 is the first cell in the
        // waterfall's own order.
        onTab.sort((x, y) -> x.getFlowView().getIndexID() - y.getFlowView().getIndexID());
        // The Picture is looked up by title because the list order need not match the cells'
        // order.
        Picture first = AppConfig.getDataManager().getList(AppConfig.defaultTypeId).stream()
                .filter(p -> p.title.equals(title(onTab.get(0)))).findFirst().get();
        toggle(onTab.get(0).findViewById(R.id.btn_favourite), first, false);
        // After the first favourite is removed, the remaining cell must still open its own
        // picture, not one shifted from another position.
        assertEquals(title(onTab.get(1)), shown(open(favourites, onTab.get(1))).title);
    }
}
