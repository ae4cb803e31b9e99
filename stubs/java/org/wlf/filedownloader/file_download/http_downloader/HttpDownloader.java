// Stand-in for FileDownloader's HttpDownloader: opens the HTTP connection of a download.
package org.wlf.filedownloader.file_download.http_downloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {

    private HttpDownloader() {
    }

    /** Connects to url asking for the bytes from rangeFrom on; the answer is 200 (whole file) or 206 (the rest). */
    public static HttpURLConnection open(String url, long rangeFrom, int timeout) throws IOException, HttpDownloadException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        if (rangeFrom > 0) {
            connection.setRequestProperty("Range", "bytes=" + rangeFrom + "-");
        }
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            connection.disconnect();
            throw new HttpDownloadException(code);
        }
        return connection;
    }

    public static class HttpDownloadException extends Exception {

        public static final String TYPE_RESPONSE_CODE_ERROR = "TYPE_RESPONSE_CODE_ERROR";

        private final int responseCode;

        public HttpDownloadException(int responseCode) {
            super("bad http response code: " + responseCode);
            this.responseCode = responseCode;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public String getType() {
            return TYPE_RESPONSE_CODE_ERROR;
        }
    }
}
