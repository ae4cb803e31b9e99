/*
 * Maps each key to a file under a "data" folder in the app's cache folder. saveDataToCache writes
 * the whole text as UTF-8, and getDataFromCache reads it back. DataCleanManager.clearAllCache
 * empties the cache folder and so removes these entries as well. I/O errors are printed, not
 * thrown, and a failed read returns null just like a missing entry.
 */
package com.nornezo.common.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps reply texts in the cache folder, one file per key named by the key's MD5.
 */
public class DiskCacheHelper {
    private static DiskCacheHelper instance;
    private final File cacheDir;

    private DiskCacheHelper(Context context) {
        cacheDir = new File(context.getApplicationContext().getCacheDir(), "data");
    }

    public static synchronized DiskCacheHelper getInstatnce(Context context) {
        if (instance == null) {
            instance = new DiskCacheHelper(context);
        }
        return instance;
    }

    public void saveDataToCache(String key, String data) {
        // Null data writes nothing and keeps any earlier file for the key.
        if (data == null) {
            return;
        }
        if (!cacheDir.exists()) {
            // Created again on save, since clearing the cache may have removed the folder.
            cacheDir.mkdirs();
        }
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so new text replaces the old entry
            // rather than adding to it.
            out = new FileOutputStream(new File(cacheDir, MD5Helper.MD5(key)));
            out.write(data.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    /**
     * The cached text, or null when there is none.
     */
    public String getDataFromCache(String key) {
        File file = new File(cacheDir, MD5Helper.MD5(key));
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Reads 4096-byte chunks until read returns -1, then decodes all the bytes at once, so
            // a multi-byte character split across chunks still decodes correctly.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Shared by both methods; a stream that never opened is null and is skipped.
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
