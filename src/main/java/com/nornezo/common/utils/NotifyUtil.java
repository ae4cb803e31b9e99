/*
 * Posts notifications through NotificationManager under the id fixed at construction.
 * createBuilder sets the fields shared by every post and turns the three boolean flags into a
 * defaults mask. notify_normal_singline posts that builder as it is, and notify_progress adds a
 * progress bar first. Two instances with different ids show separate notifications, while each
 * instance replaces its own earlier post.
 */
package com.nornezo.common.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

/**
 * Posts notifications under one id, so each new one replaces the last.
 */
public class NotifyUtil {
    private final Context mContext;
    private final int notifyId;
    private final NotificationManager nm;

    public NotifyUtil(Context context, int id) {
        // Keeps the application context, so the instance can outlive the calling activity.
        this.mContext = context.getApplicationContext();
        this.notifyId = id;
        this.nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private NotificationCompat.Builder createBuilder(PendingIntent pendingIntent, int smallIcon, String ticker,
                                                     String title, String content, boolean sound, boolean vibrate, boolean lights) {
        // Example: sound and lights on with vibrate off gives DEFAULT_SOUND | DEFAULT_LIGHTS; all
        // three off leaves 0, so the post makes no sound, vibration or light.
        int defaults = 0;
        if (sound) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (vibrate) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (lights) {
            defaults |= Notification.DEFAULT_LIGHTS;
        }
        // Auto-cancel removes the notification when the user taps it, and the time shown is the
        // moment of each post.
        return new NotificationCompat.Builder(mContext)
                .setContentIntent(pendingIntent)
                .setSmallIcon(smallIcon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(defaults);
    }

    public void notify_normal_singline(PendingIntent pendingIntent, int smallIcon, String ticker,
                                       String title, String content, boolean sound, boolean vibrate, boolean lights) {
        NotificationCompat.Builder builder = createBuilder(pendingIntent, smallIcon, ticker, title, content, sound, vibrate, lights);
        // Reusing the same id updates the shown notification instead of adding a new one.
        nm.notify(notifyId, builder.build());
    }

    public void notify_progress(PendingIntent pendingIntent, int smallIcon, int max, int progress, String ticker,
                                String title, String content, boolean sound, boolean vibrate, boolean lights) {
        NotificationCompat.Builder builder = createBuilder(pendingIntent, smallIcon, ticker, title, content, sound, vibrate, lights);
        // false gives a determinate bar filled to progress/max, e.g. 30 of 100 fills about a
        // third.
        builder.setProgress(max, progress, false);
        nm.notify(notifyId, builder.build());
    }
}
