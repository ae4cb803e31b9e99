package com.nornezo.hdnews;

import android.app.Activity;
import android.os.Looper;

import com.nornezo.common.request.Request;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.SharedPreferencesUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: starts the stand-in server for each test class and resets the app's singletons before
 * each test's Application is made; its helpers wait on the main looper.
 */
public class StandIn {
    private static HttpServer running;

    @BeforeClass
    public static void startServer() throws Exception {
        start();
        forgetSingletons();
    }

    @AfterClass
    public static void stopServer() {
        stop();
    }

    @After
    public void freshSingletons() throws Exception {
        forgetSingletons();
    }

    public static synchronized HttpServer start() throws Exception {
        if (running == null) {
            running = server.StandInServer.start(80, Paths.get("stubs/server/catalogue.json"));
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.stop(0);
            running = null;
        }
    }

    /** Idles the main looper until the condition holds (replies come from worker threads). */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }

    /**
     * Each test gets a new Application and data folder, but the app's database, preferences and request
     * singletons are static: forgotten between tests so that they are made again from the next one's context.
     */
    public static void forgetSingletons() throws Exception {
        for (Field field : new Field[]{DataBaseHelper.class.getDeclaredField("dbUtils"),
                SharedPreferencesUtils.class.getDeclaredField("instance"), Request.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Pulls the frame to refresh. Its header moves by the clock, so the main looper runs one task at a
     * time with the clock going on, until the refresh is over and the reply is shown. True if it refreshed.
     */
    public static boolean pull(in.srain.cube.views.ptr.PtrFrameLayout frame, Callable<Boolean> loaded) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        frame.autoRefresh(true);
        boolean refreshed = false;
        long end = System.currentTimeMillis() + 10000;
        while (!(refreshed && loaded.call() && !frame.isRefreshing() && looper.isIdle()) && System.currentTimeMillis() < end) {
            refreshed |= frame.isRefreshing();
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        return refreshed && !frame.isRefreshing();
    }

    /** The activity the given one started last, or null. */
    public static android.content.Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
