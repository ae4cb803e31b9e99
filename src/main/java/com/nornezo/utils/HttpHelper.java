/*
 * Blocking HTTP GET that returns the response body decoded as UTF-8 text. It returns null when the
 * status is not 200 or an IOException occurs, so callers get one null case for both failures.
 */
package com.nornezo.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {
    /**
     * Connect and read timeouts in milliseconds, 15 s each.
     */
    private static final int TIMEOUT = 15000;

    /**
     * GETs url on the calling thread; the body as text, or null when the request fails.
     */
    public String getResponse(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any status other than 200, such as 404 or 500, yields null and the body is not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Copies the stream in 4 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                return out.toString("UTF-8");
            } finally {
                // The stream is closed first, and the outer finally then disconnects on every
                // path, including the early null return.
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
