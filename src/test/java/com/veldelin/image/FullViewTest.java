/*
 * Exercises the full-screen viewer opened from a detail page: how a still picture is fitted, how
 * it answers pinch, drag and tap, and the GIF and undecodable-file paths. openDetail waits for the
 * Latest grid to hold 25 items, clicks the cell of a given picture id and returns once that
 * picture is cached. tapImage then clicks the image on the SlipPage's current screen to start the
 * full view. touch builds multi-pointer MotionEvents by hand, and every image check reads the nine
 * values of the ImageView's matrix.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.veldelin.image.model.Picture;
import com.veldelin.image.view.SlipPage;
import com.veldelin.waterfall.ImageItemView;
import com.veldelin.waterfall.WaterFallView;
import com.veldelin.web.ImageLoader;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FullViewTest extends AppTest {

    /**
     * Searches category 0's list from the data manager; an unknown id fails the test at once
     * instead of returning null.
     */
    private static Picture picture(int id) {
        for (Picture p : AppConfig.getDataManager().getList(0))
            if (p.id == id) return p;
        throw new AssertionError("no picture " + id);
    }

    /** Opens picture id from the Latest grid's detail page; returns that page once its image is cached. */
    private static ViewImagePage openDetail(LatestTab latest, int id) throws Exception {
        WaterFallView grid = (WaterFallView) latest.refreshView.getRefreshableView();
        idleFor(300);
        waitFor(() -> grid.lastPosition == 25);
        Picture pic = picture(id);
        ((ImageItemView) grid.itemViews.get(AppConfig.getDataManager().getList(0).indexOf(pic) + 1)).getFlowView().performClick();
        ViewImagePage detail = startActivity(shadowOf(latest).getNextStartedActivity());
        // The later steps read the picture from the disk cache, so the page is returned only once
        // the file is there.
        waitFor(pic::isCached);
        return detail;
    }

    private static ViewSingleImageActivity tapImage(ViewImagePage detail) {
        View screen = ((SlipPage) detail.findViewById(R.id.slipPage)).getCurrentScreenView();
        screen.findViewById(R.id.image_content).performClick();
        return startActivity(shadowOf(detail).getNextStartedActivity());
    }

    /** Sends a touch event with one pointer per (x, y) pair. */
    private static void touch(View v, int action, float... xy) {
        // Values are read as x, y pairs, and n rounds down, so five values give two pointers and
        // the last value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Each pointer's id equals its index, so the same finger keeps its id across the down,
            // move and up events built by separate calls.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time, event time, meta state and button state are zero, x and y precision are 1,
        // and the device, edge flags, source and flags are all zero.
        MotionEvent e = MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static float[] matrix(ImageView image) {
        float[] f = new float[9];
        // The values come in Matrix's order, so callers index them with Matrix.MSCALE_X,
        // Matrix.MTRANS_X and so on.
        image.getImageMatrix().getValues(f);
        return f;
    }

    /** Job 19: a cached still picture opens fitted to the screen; pinch and drag move it within its bounds; a tap toggles the title bar. */
    @Test
    public void stillPictureFitsAndFollowsPinchDragAndTap() throws Exception {
        LatestTab latest = startTab(launch(), "1");
        ViewSingleImageActivity full = tapImage(openDetail(latest, 61)); // 400 x 300, wider than the screen
        ImageView image = full.findViewById(R.id.image);
        View title = full.findViewById(R.id.layout_title);
        DisplayMetrics dm = new DisplayMetrics();
        full.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The smaller axis ratio makes the whole picture fit. On a 320 x 480 screen, for example,
        // fit is min(0.8, 1.6) = 0.8, the picture shows at 320 x 240, and (480 - 240) / 2 = 120
        // pixels are left above it.
        float fit = Math.min(dm.widthPixels / 400f, dm.heightPixels / 300f);
        float[] m = matrix(image);
        assertEquals(fit, m[Matrix.MSCALE_X], 1e-4);
        assertEquals((dm.heightPixels - 300 * fit) / 2, m[Matrix.MTRANS_Y], 1e-3);

        // Pointer index 1 is shifted into the action's pointer-index bits, so these two actions
        // are the second finger going down and lifting.
        int down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(image, MotionEvent.ACTION_DOWN, 100, 200);
        touch(image, down, 100, 200, 200, 200);
        // The spacing grows from 100 to 200 pixels, which is why the expected scale is 2 * fit.
        touch(image, MotionEvent.ACTION_MOVE, 40, 200, 240, 200); // fingers twice as far apart
        touch(image, up, 40, 200, 240, 200);
        touch(image, MotionEvent.ACTION_UP, 40, 200);
        m = matrix(image);
        assertEquals(2 * fit, m[Matrix.MSCALE_X], 1e-4);
        float left = m[Matrix.MTRANS_X];
        // The picture is wider than the screen, so 400 * fit equals the screen width. Doubled to
        // 800 * fit, it must hang past both edges: its left edge is negative and its right edge is
        // beyond the screen.
        assertTrue(left < 0 && left + 800 * fit > dm.widthPixels);

        touch(image, MotionEvent.ACTION_DOWN, 150, 200);
        touch(image, MotionEvent.ACTION_MOVE, 90, 200);
        touch(image, MotionEvent.ACTION_UP, 90, 200);
        // A 60-pixel drag to the left stays within bounds, so the translation moves by exactly 60.
        assertEquals(left - 60, matrix(image)[Matrix.MTRANS_X], 1e-3);
        touch(image, MotionEvent.ACTION_DOWN, 100, 200);
        touch(image, MotionEvent.ACTION_MOVE, 1100, 200); // far past the left edge: stops at it
        // The translation is clamped at zero, so the picture's left edge never comes inside the
        // screen's left edge.
        assertEquals(0, matrix(image)[Matrix.MTRANS_X], 1e-3);
        touch(image, MotionEvent.ACTION_UP, 1100, 200);

        touch(image, MotionEvent.ACTION_DOWN, 100, 200);
        touch(image, down, 100, 200, 300, 200);
        // The spacing shrinks from 200 to 20 pixels, a tenth, which would take the scale to 0.2 *
        // fit before the lower clamp applies.
        touch(image, MotionEvent.ACTION_MOVE, 190, 200, 210, 200); // pinched far below the fitted size
        touch(image, up, 190, 200, 210, 200);
        touch(image, MotionEvent.ACTION_UP, 190, 200);
        // The scale is clamped back to the fitted size, never below it.
        assertEquals(fit, matrix(image)[Matrix.MSCALE_X], 1e-4);

        // The title bar starts hidden. A down and an up at the same point with no move between
        // them counts as a tap, and each tap flips the bar.
        assertEquals(View.INVISIBLE, title.getVisibility());
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(View.VISIBLE, title.getVisibility());
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(View.INVISIBLE, title.getVisibility());
    }

    /** Job 19: the GIF opens in the full view's WebView; a cached file that does not decode shows its toast and closes. */
    @Test
    public void gifShowsInWebViewAndUndecodableFileCloses() throws Exception {
        LatestTab latest = startTab(launch(), "1");
        ViewImagePage detail = openDetail(latest, 63);
        ViewSingleImageActivity gif = tapImage(detail);
        // For a GIF the ImageView is GONE and the WebView shows it; the HTML loaded into the
        // WebView must refer to the cached file by its file URI.
        assertEquals(View.GONE, gif.findViewById(R.id.image).getVisibility());
        WebView web = gif.findViewById(R.id.webView_image);
        assertEquals(View.VISIBLE, web.getVisibility());
        String file = Uri.fromFile(ImageLoader.getFile(picture(63).imageUrl)).toString();
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(file));

        detail = openDetail(latest, 65);
        // The detail page has already cached picture 65. Overwriting that file with text leaves a
        // cache file that exists but cannot be decoded.
        try (FileOutputStream out = new FileOutputStream(ImageLoader.getCacheFile(picture(65).imageUrl))) {
            out.write("not a picture".getBytes());
        }
        ViewSingleImageActivity broken = tapImage(detail);
        assertEquals(broken.getString(R.string.decode_image_error), ShadowToast.getTextOfLatestToast());
        // After the decode-error toast the activity finishes itself instead of showing an empty
        // view.
        assertTrue(broken.isFinishing());
    }
}
