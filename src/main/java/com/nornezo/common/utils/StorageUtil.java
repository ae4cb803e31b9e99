/*
 * Checks the external storage state, reports free space and total size, and formats byte counts
 * for display.
 */
package com.nornezo.common.utils;

import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

public class StorageUtil {

    public static boolean externalMemoryAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Space left for downloads in MB: on external storage when it is mounted, else on the data
     * partition.
     */
    public static long getAvailableStoreValue() {
        File dir = externalMemoryAvailable() ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        // Bytes divided down to whole MB, rounding down: 1.5 GB usable gives 1536.
        return dir.getUsableSpace() / (1024L * 1024L);
    }

    public static long getStoreSize(File file) {
        return file.getTotalSpace();
    }

    public static String readableFileSize(long size) {
        // Zero or negative sizes give "0" with no unit; this also keeps log10 away from 0.
        if (size <= 0) {
            return "0";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // Example: 1,500,000 bytes gives 6.18 / 3.01 = 2.05, so group 2 (MB) and 1500000 / 1048576
        // = 1.43, formatted as "1.4MB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        if (digitGroups >= units.length) {
            digitGroups = units.length - 1;
        }
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + units[digitGroups];
    }
}
