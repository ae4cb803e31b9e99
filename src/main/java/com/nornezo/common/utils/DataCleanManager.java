/*
 * Deletes everything under the app's cache folders but keeps the folders themselves.
 */
package com.nornezo.common.utils;

import android.content.Context;

import java.io.File;

public class DataCleanManager {

    /**
     * Empties the app's internal and external cache folders.
     */
    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        // The external cache is touched only while external storage is mounted.
        if (StorageUtil.externalMemoryAvailable()) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    /**
     * Works depth first: each subfolder is emptied before its delete, because a non-empty folder
     * can't be removed; a failed delete is ignored.
     */
    private static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteContents(child);
            child.delete();
        }
    }
}
