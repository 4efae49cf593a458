/*
 * Covers batch downloads of older pictures. The first test goes through the mobile-network
 * warning, the toast with the number of pictures, loading the pages, the progress notification and
 * each cell's offline flag. It holds the main looper and the test server's lock to see the states
 * in between. The other two tests call BatchDownloader and the download manager directly. One
 * restarts a batch of files already on disk to check the counts start over. The other resumes a
 * partial file from a server that ignores ranges.
 */
package com.veldelin.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.veldelin.image.download.BatchDownloader;
import com.veldelin.image.model.Picture;
import com.veldelin.waterfall.WaterFallView;
import com.veldelin.web.ImageLoader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class OfflineDownloadTest extends AppTest {

    /** Job 18: on a mobile network the Latest grid's download button asks first, loads the configured older pages, fetches their pictures with a progress notification and flags each cell. */
    @Test
    public void downloadButtonFetchesOlderPagesWithNotificationAndFlags() throws Exception {
        server.addPictures(1, 15); // 80 pictures: the newest page is full, so the grid shows one page
        LatestTab latest = startTab(launch(), "1");
        WaterFallView grid = (WaterFallView) latest.refreshView.getRefreshableView();
        idleFor(300);
        waitFor(() -> grid.lastPosition == 20);
        AppConfig.Options.downloadCountIndex = 1; // "60 pictures": three older pages
        // The mobile network type is what makes the download button ask for confirmation before it
        // starts.
        setNetwork(latest, ConnectivityManager.TYPE_MOBILE, "MOBILE");
        latest.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(0);

        latest.findViewById(R.id.btn_download).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(latest.getString(R.string.download_waring_title), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click is posted; run it alone, since an idle looper would start the picture downloads.
        String counting = String.format(latest.getString(R.string.notify_predownload_count), "60 pictures");
        // Runs at most 20 queued tasks, one at a time, and stops as soon as the expected toast
        // appears.
        for (int i = 0; i < 20 && !counting.equals(ShadowToast.getTextOfLatestToast()); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(counting, ShadowToast.getTextOfLatestToast());
        // Pages 3..1 are fetched while the main looper stands still, so no picture download starts yet;
        // then the server is held (its handler is synchronized) to see the notification before any progress.
        for (long end = System.currentTimeMillis() + 15000; AppConfig.getDataManager().getList(0).size() < 80; Thread.sleep(20))
            assertTrue("timed out", System.currentTimeMillis() < end);
        List<Picture> list = AppConfig.getDataManager().getList(0);
        ShadowNotificationManager notifications = shadowOf(latest.getSystemService(NotificationManager.class));
        String name = latest.typeInfo.getName();
        synchronized (server) {
            waitFor(() -> notifications.getNotification(0) != null);
            // The progress text is built from the category name, 0 finished and 60 in the batch,
            // since pictures 20 to 79 are the ones downloaded.
            assertEquals(String.format(latest.getString(R.string.notify_download_title_format), name, 0, 60),
                    notifications.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // All three older pages are already in the grid before any picture has finished.
            assertEquals(80, grid.lastPosition);
        }
        // The notification is removed once the whole batch is done.
        waitFor(() -> notifications.getNotification(0) == null);
        // List index i maps to itemViews i + 1; only the 60 older pictures carry the offline flag.
        for (int i = 20; i < 80; i++) {
            assertTrue(list.get(i).isCached());
            assertEquals(View.VISIBLE, grid.itemViews.get(i + 1).findViewById(R.id.image_offline_flag).getVisibility());
        }
        // itemViews 1 holds the newest picture, which was not in the batch, so its flag stays
        // hidden.
        assertEquals(View.INVISIBLE, grid.itemViews.get(1).findViewById(R.id.image_offline_flag).getVisibility());
        assertFalse(grid.loadItems(name, 0, 100)); // a start past the list's end takes the whole list
    }

    /** Job 18: a downloader started again for a new batch counts that batch from zero. */
    @Test
    public void batchStartedAgainCountsTheNewBatchOnly() throws Exception {
        // Both cache files exist before the downloads start, and the assertion right after the two
        // start calls expects all four reports to have been made already.
        List<Picture> pics = new ArrayList<>();
        for (int id = 9001; id <= 9002; id++) {
            Picture pic = new Picture();
            pic.id = id;
            pic.imageUrl = "http://api.imagefeed.example/pictures/img/" + id + ".jpg";
            File file = ImageLoader.getCacheFile(pic.imageUrl);
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
            pics.add(pic);
        }
        List<String> counts = new ArrayList<>();
        BatchDownloader downloader = new BatchDownloader();
        downloader.start(pics, (finish, failed, total, id, ok) -> counts.add(finish + "/" + total));
        downloader.start(pics, (finish, failed, total, id, ok) -> counts.add(finish + "/" + total));
        // The second run reports 1/2 and 2/2 again, not 3/2 and 4/2, so the finished count starts
        // over on each start.
        assertEquals("[1/2, 2/2, 1/2, 2/2]", counts.toString());
    }

    /** Job 18: a partial download resumed from a server that ignores the range and sends the whole file with 200 gets that file, not the file appended to its start. */
    @Test
    public void resumeFromServerWithoutRangesRewritesTheFile() throws Exception {
        byte[] image = Files.readAllBytes(new File("stubs/server/data/red.jpg").toPath());
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", ex -> {
            // Every request, whatever its Range header, gets status 200 and the whole body.
            ex.sendResponseHeaders(200, image.length);
            ex.getResponseBody().write(image);
            ex.close();
        });
        plain.start();
        String url = "http://127.0.0.1:" + plain.getAddress().getPort() + "/red.jpg";
        File file = ImageLoader.getCacheFile(url);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.copyOf(image, 100));
        // The .info file beside the partial file holds the int 100, matching the 100 bytes already
        // on disk.
        try (DataOutputStream info = new DataOutputStream(new FileOutputStream(file + ".info"))) {
            info.writeInt(100);
        }
        ImageDataManager.downloadManager.addDownload(9003, url, file.getName(), file.getName(), 0);
        // getFile stays null while the .info marker remains, so this waits until the download is
        // complete.
        waitFor(() -> ImageLoader.getFile(url) != null);
        plain.stop(0);
        // Equality with the whole image shows the file was rewritten rather than 100 bytes
        // followed by the full image.
        assertArrayEquals(image, Files.readAllBytes(file.toPath()));
    }
}
