/*
 * Checks that a content Uri decodes as a picture, and copies its bytes into the app's cache on a
 * worker thread. isValidImage reads only the image header, so even a large picture costs no bitmap
 * memory. uploadImage streams the content in 4 KB chunks and sends the handler message only after
 * the copy succeeds. Both methods close their streams through close, which accepts the null left
 * by a failed open.
 */
package com.nornezo.common.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Feedback pictures. No upload service is at hand: the picture is kept in the cache folder under
 * its reply id, and the handler then gets that reply id as msg.obj.
 */
public class UMengB {

    /**
     * Returns false when the stream cannot be opened or the data does not decode as an image,
     * since then the reported width and height are not positive.
     */
    public static boolean isValidImage(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With bounds-only decoding, decodeStream returns no bitmap and only fills outWidth
            // and outHeight.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            return options.outWidth > 0 && options.outHeight > 0;
        } catch (IOException e) {
            return false;
        } finally {
            close(in);
        }
    }

    /**
     * Returns at once and runs the copy on a new thread, so the result reaches the handler's
     * Looper. When an open or a write fails, only the trace is printed and no message is sent.
     */
    public static void uploadImage(final Context context, final Uri uri, final String replyId, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                OutputStream out = null;
                try {
                    File dir = new File(context.getCacheDir(), "feedback");
                    // The result of mkdirs is ignored: if the folder cannot be made, the
                    // FileOutputStream below throws and the copy ends without a message.
                    dir.mkdirs();
                    in = context.getContentResolver().openInputStream(uri);
                    // A file already stored under the same reply id is overwritten.
                    out = new FileOutputStream(new File(dir, replyId));
                    byte[] buffer = new byte[4096];
                    int len;
                    // read returns -1 only at end of stream, and after a short read only len bytes
                    // are written.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A return inside try still runs finally, so both streams are closed before
                    // the thread ends.
                    return;
                } finally {
                    close(in);
                    close(out);
                }
                // Reached only after a complete copy; the message's what is 0.
                handler.obtainMessage(0, replyId).sendToTarget();
            }
        }).start();
    }

    /**
     * Closes only non-null streams. A failing close is printed, not thrown, so close(out) still
     * runs after close(in).
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
