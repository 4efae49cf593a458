/*
 * Base class for the app's Robolectric tests. A fresh picture server is started on port 80 before
 * each test and stopped after it. Each test runs against an App subclass that marks the device as
 * connected to WiFi before the real application starts. Subclasses open screens with launch,
 * startTab and startActivity, then poll with waitFor, waitUntil or settle, which mix main-looper
 * idling with real sleeps so that background threads and the looper work they post both move
 * forward. screenshot saves any view tree as a PNG.
 */
package com.veldelin.image;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.PictureServer;

/** Runs the app in Robolectric against the picture service stand-in started on port 80. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTest.App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /** The app's own Application, on a connected WiFi network as a device reports it (Robolectric's default has no type name). */
    public static class App extends VeldelinApplication {
        @Override
        public void onCreate() {
            // The network is set before super.onCreate, so anything the parent's start-up reads
            // from the ConnectivityManager already sees the WiFi network.
            setNetwork(this, ConnectivityManager.TYPE_WIFI, "WIFI");
            super.onCreate();
        }
    }

    protected PictureServer server;

    @Before
    public void startServer() throws Exception {
        // Robolectric's native graphics fill their JNI class table on first use, racily when the
        // image pool's threads come first together (process abort): decode once here first.
        BitmapFactory.decodeFile("stubs/server/data/red.jpg");
        server = PictureServer.start(80);
    }

    @After
    public void stopServer() {
        // A test that stops the server itself, as CheckVersionTest does, starts a new one and
        // assigns it to this field, so this call stops the running instance.
        server.stop();
    }

    /**
     * Builds a connected NetworkInfo of the given type and makes it the active network on the
     * context's shadow ConnectivityManager. The shadow factory takes no type name, so mTypeName is
     * written by reflection and getTypeName then returns name.
     */
    static void setNetwork(android.content.Context context, int type, String name) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 30 seconds. The assert runs before each idle round, so a condition that
        // never holds fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs only main-looper tasks that are already due; the 20 ms sleep gives worker
            // threads real time to finish and post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Like waitFor, but also moves the clock, for work the app posts with a delay. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each poll first moves the paused looper clock 50 ms so delayed posts become due.
        // Together with waitFor's 20 ms sleep, each round moves looper time 50 ms for about 20 ms
        // of real time.
        waitFor(() -> {
            idleFor(50);
            return condition.call();
        });
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets background work and what it posts run for about the given real time. */
    protected static void settle(long millis) throws Exception {
        // Rounds up to whole 50 ms steps: settle(120) runs three rounds (t = 0, 50, 100), each
        // with 50 ms of looper time and a 50 ms sleep.
        for (long t = 0; t < millis; t += 50) {
            idleFor(50);
            Thread.sleep(50);
        }
    }

    /** Starts the launcher, waits out the splash and returns the MainTabActivity it opens. */
    protected static MainTabActivity launch() throws Exception {
        // The splash is ready to move on once the data manager holds category 0.
        FullScreenActivity splash = Robolectric.buildActivity(FullScreenActivity.class).setup().get();
        waitFor(() -> AppConfig.getDataManager().findType(0) != null);
        // Moving the clock 2 s lets the splash's delayed work run, after which the shadow has
        // recorded the Intent it started.
        idleFor(2000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Robolectric does not start activities from startActivity by itself, so the recorded
        // Intent is built into a MainTabActivity here.
        return Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
    }

    /** Starts the activity of tab tag ("1".."5") from its tab spec, as the TabHost would. */
    protected static <T extends Activity> T startTab(TabActivity main, String tag) {
        // The tab spec's content Intent is read and its activity is built directly, without the
        // TabHost.
        Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        return startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startActivity(Intent intent) {
        try {
            // The class comes from the Intent's component name. The unchecked cast lets callers
            // assign the result to the type they expect; a wrong expectation fails at the call
            // site with a ClassCastException.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // An Intent that names a class not on the test classpath fails the test.
            throw new AssertionError(e);
        }
    }

    /** Draws a window's decor view into target/screens/name.png. */
    protected static void screenshot(View root, String name) throws Exception {
        // Both sizes are clamped to at least 1 because createBitmap rejects zero, which a view
        // that has not been laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result of mkdirs is ignored: it returns false when the directory already exists.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
