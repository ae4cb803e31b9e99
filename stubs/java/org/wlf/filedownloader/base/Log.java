// Stand-in for FileDownloader's Log: forwards to android.util.Log.
package org.wlf.filedownloader.base;

public class Log {

    private Log() {
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
