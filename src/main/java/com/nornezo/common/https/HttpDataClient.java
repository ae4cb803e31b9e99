/*
 * Wraps one shared asynchronous HTTP client used for GET and POST calls. A static initializer sets
 * timeouts, retries, the connection limit and default headers once. Every method then uses that
 * same client, so a header or user agent set by one call stays in effect for later calls. JSON
 * POSTs serialize an object with Gson, can DES-encrypt the text, and send it as a UTF-8 byte body
 * with the JSON content type.
 */
package com.nornezo.common.https;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nornezo.authcode.DES;
import com.nornezo.common.utils.LogUtil;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.ByteArrayEntity;

public class HttpDataClient {

    private static final String CONTENT_TYPE_NAME = "application/json; charset=UTF-8";
    // also used as the DES key for encoded request bodies
    private static final String DEFAULT_USERAGENT = "YOUR_KEY";
    /**
     * Shared by every caller; the static block configures it before its first use.
     */
    private static AsyncHttpClient mClient;

    static {
        mClient = new AsyncHttpClient();
        mClient.setTimeout(30 * 1000);
        mClient.addHeader("Content-Type", CONTENT_TYPE_NAME);
        mClient.addHeader("Cache-Control", "no-cache");
        mClient.addHeader("Connection", "close");
        mClient.addHeader("z-c", "1");
        mClient.addHeader("z-d", "1");
        // Failed requests are retried up to 3 times.
        mClient.setMaxRetriesAndTimeout(3, 30 * 1000);
        mClient.setMaxConnections(5);
    }

    public static void cancel(Context context) {
        // Cancels all requests started with this Context; the true flag also interrupts requests
        // that are already running.
        mClient.cancelRequests(context, true);
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        LogUtil.e("url=" + url);
        mClient.get(url, params, responseHandler);
    }

    public static void get(String url, RequestParams params, String ua, AsyncHttpResponseHandler responseHandler) {
        LogUtil.e("url=" + url);
        // The user agent is set on the shared client, so it stays in effect for every later
        // request, not only this one.
        mClient.setUserAgent(ua);
        mClient.get(url, params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        mClient.post(url, params, responseHandler);
    }

    public static void post(Context c, String url, int zmCode, boolean isEnCode, Object params, AsyncHttpResponseHandler responseHandler) {

        // Serializes params with a new Gson instance and hands the JSON text to the String
        // overload.
        post(c, url, zmCode, isEnCode, new Gson().toJson(params), responseHandler);
    }

    public static void post(Context c, String url, int zmCode, boolean isEnCode, String jsonStr, AsyncHttpResponseHandler responseHandler) {
        if (isEnCode) {
            try {
                // If encryption throws, the exception is printed and the plain JSON is sent
                // instead.
                jsonStr = DES.encryptDES(DEFAULT_USERAGENT, jsonStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ByteArrayEntity entity = null;
        try {
            // UTF-8 is always available in Java, so this catch does not run in practice; if it
            // did, entity would stay null.
            entity = new ByteArrayEntity(jsonStr.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The z-m header is put on the shared client, so it replaces any earlier value and is also
        // sent with later requests through this client.
        mClient.addHeader("z-m", zmCode + "");
        mClient.post(c, url, entity, CONTENT_TYPE_NAME, responseHandler);

    }

    /**
     * Unlike the String overload, this one always encrypts with the caller's key, does not catch
     * encryption failures and does not set z-m.
     */
    public static void post(String url, Context c, Object params, String key, AsyncHttpResponseHandler responseHandler) {

        Gson gson = new Gson();
        String jsonStr = gson.toJson(params);
        // Logs the URL and the request body both before and after encryption.
        Log.e("@", "url=" + url);
        Log.e("@", "req=" + jsonStr);
        jsonStr = DES.encryptDES(key, jsonStr);
        Log.e("@", "req=" + jsonStr);
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonStr.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mClient.post(c, url, entity, CONTENT_TYPE_NAME, responseHandler);
    }
}
