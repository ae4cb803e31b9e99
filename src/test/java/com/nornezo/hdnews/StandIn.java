package com.nornezo.hdnews;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server once for the whole test run, and waits on the main looper. */
public final class StandIn {
    private static HttpServer running;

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
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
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

    /** The activity the given one started last, or null. */
    public static android.content.Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
