// Stand-in for FileDownloader's OnRetryableFileDownloadStatusListener: adds the retry callback.
package org.wlf.filedownloader.listener;

import org.wlf.filedownloader.DownloadFileInfo;

public interface OnRetryableFileDownloadStatusListener extends OnFileDownloadStatusListener {

    /** Called before retry number retryTimes; the record is read again afterwards, so its url may be changed here. */
    void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo, int retryTimes);
}
