/*
 * Singleton wrapper around a Volley request queue that sends JSON requests on behalf of a
 * BaseBuild. The build supplies the URL. Responses are decoded as UTF-8 and passed to build.parse,
 * while Volley errors or a missing network are reported through build.RequestError. Each request
 * is tagged with the build's hashCode, the value cancelAll takes. The ad variant also sends
 * authentication and signature headers.
 */
package com.nornezo.common.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.nornezo.common.utils.net.TANetWorkUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 功能：数据请求封装部分
 */
public class Request {

    private final String TAG = Request.class.getName();

    /**
     * Created on first use by getInstance; the first caller's Context is kept, and Contexts passed
     * later are ignored.
     */
    private static Request mInstance;
    private Context mContext;
    private RequestQueue mQueue;

    private Request(Context con) {
        mContext = con;
        getQueue();
        // Clears the queue's cache when the singleton is created, so responses cached before that
        // are not served.
        mQueue.getCache().clear();
    }

    /**
     * 初始化方法
     */
    public static Request getInstance(Context con) {
        if (mInstance == null) {
            mInstance = new Request(con);
        }
        return mInstance;
    }

    private RequestQueue getQueue() {
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(mContext);
        }

        return mQueue;
    }

    public void startRequest(com.android.volley.Request req) {
        mQueue.add(req);
        // start is called after each add, which restarts the queue's dispatchers.
        mQueue.start();
    }

    /**
     * 请求数据
     */
    public void reuqstData(Map<String, Object> map, int method, String request, BaseBuild build) {
        // When offline, only the build is told and no request is queued.
        if (!TANetWorkUtil.isNetworkAvailable(mContext)) {
            if (build != null) {
                build.RequestError("网络出错");
            }
        } else {
            // On this branch build must be non-null; only the offline branch allows null.
            String url = build.getRequestUrl(map);
            // The listener receives the raw NetworkResponse, so the bytes and headers reach
            // build.parse without any change.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(method, url, request, new MyListener(build), new MyErrorListener(build));
            jsonRequest.setTag(build.hashCode());
            // Unlike startRequest, this path does not restart the queue.
            mQueue.add(jsonRequest);
        }
    }

    public void reuqstAdData(Map<String, Object> map, int method, String request, BaseBuild build, final String signature) {
        if (!TANetWorkUtil.isNetworkAvailable(mContext)) {
            if (build != null) {
                build.RequestError("网络出错");
            }
        } else {
            String url = build.getRequestUrl(map);

            // The anonymous subclass overrides getHeaders so that the request sends exactly these
            // two header entries.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(method, url, request, new MyListener(build), new MyErrorListener(build)) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("MOGO_API_AUTHKEY", "YOUR_AUTH_KEY");
                    // signature is final so the anonymous class can capture it.
                    params.put("MOGO_API_SIGNATURE", signature);
                    return params;
                }
            };
            jsonRequest.setTag(build.hashCode());
            mQueue.add(jsonRequest);
        }
    }

    class MyErrorListener implements Response.ErrorListener {

        private BaseBuild build;

        public MyErrorListener(BaseBuild build) {
            this.build = build;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (build != null) {
                // The VolleyError details are discarded; the build gets only a fixed message,
                // reported as Request_NetWork_Error.
                build.RequestError("链接出错！");
            }
        }

    }

    class MyListener implements Response.Listener<NetworkResponse> {

        private BaseBuild build;

        public MyListener(BaseBuild build) {
            this.build = build;
        }

        @Override
        public void onResponse(NetworkResponse response) {
            String jsonString;
            try {
                // Bytes are decoded as UTF-8 whatever charset the response declares.
                jsonString = new String(response.data, "utf-8");
                // Unlike the error listener, this assumes build is non-null.
                build.parse(jsonString, response.headers);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns false only if cancelling threw; it returns true otherwise, including when no queue
     * exists.
     */
    public boolean cancelAll(int tag) {
        boolean result;
        try {
            if (mQueue != null) {
                mQueue.cancelAll(tag);
            }
            result = true;

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

}
