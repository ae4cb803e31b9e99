// Stand-in for FileDownloader's DownloadFileInfo: one download record of tb_download_file.
package org.wlf.filedownloader;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;

public class DownloadFileInfo {

    static final int STATUS_UNKNOWN = 0;
    static final int STATUS_WAITING = 1;
    static final int STATUS_PREPARING = 2;
    static final int STATUS_PREPARED = 3;
    static final int STATUS_DOWNLOADING = 4;
    static final int STATUS_COMPLETED = 5;
    static final int STATUS_PAUSED = 6;
    static final int STATUS_ERROR = 7;
    static final int STATUS_RETRYING = 8;

    Integer id;
    String url;
    String fileName;
    String tempFilePath;
    String saveDir;
    long fileSize;
    long downloadedSize;
    int status = STATUS_UNKNOWN;

    DownloadFileInfo(String url, String saveDir, String fileName) {
        this.url = url;
        this.saveDir = saveDir;
        this.fileName = fileName;
        this.tempFilePath = getFilePath() + ".temp";
    }

    DownloadFileInfo(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        fileName = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
        tempFilePath = cursor.getString(cursor.getColumnIndexOrThrow("temp_file_path"));
        saveDir = cursor.getString(cursor.getColumnIndexOrThrow("save_dir"));
        fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("file_size"));
        downloadedSize = cursor.getLong(cursor.getColumnIndexOrThrow("downloaded_size"));
        status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
    }

    DownloadFileInfo copy() {
        DownloadFileInfo copy = new DownloadFileInfo(url, saveDir, fileName);
        copy.id = id;
        copy.tempFilePath = tempFilePath;
        copy.fileSize = fileSize;
        copy.downloadedSize = downloadedSize;
        copy.status = status;
        return copy;
    }

    public Integer getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTempFilePath() {
        return tempFilePath;
    }

    /** The saved file: the download folder plus the file name. */
    public String getFilePath() {
        return new File(saveDir, fileName).getPath();
    }

    public int getStatus() {
        return status;
    }

    public long getDownloadedSizeLong() {
        return downloadedSize;
    }

    /** The whole size in bytes, or -1 while the server has not told it. */
    public long getFileSizeLong() {
        return fileSize;
    }

    /** The record's columns (all but _id). */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("file_name", fileName);
        values.put("temp_file_path", tempFilePath);
        values.put("save_dir", saveDir);
        values.put("file_size", fileSize);
        values.put("downloaded_size", downloadedSize);
        values.put("status", status);
        return values;
    }
}
