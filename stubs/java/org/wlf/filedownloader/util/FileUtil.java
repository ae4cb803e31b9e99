// Stand-in for FileDownloader's FileUtil: file checks.
package org.wlf.filedownloader.util;

import java.io.File;

public class FileUtil {

    private FileUtil() {
    }

    public static boolean isFileExist(String filePath) {
        return filePath != null && new File(filePath).isFile();
    }
}
