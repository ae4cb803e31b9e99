/*
 * Singleton that holds one Volley queue for requests built elsewhere. startRequest gives each
 * request a 2.5 second timeout with no retries and then queues it. cancelAll drops pending
 * requests that match a tag. The first Context passed to getInstance is kept, and Contexts passed
 * later are ignored.
 */
package com.nornezo.common.request;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 功能：数据请求封装部分
 */
public class RequestManager {

    private final String TAG = RequestManager.class.getName();

    private static RequestManager mInstance;
    private Context mContext;
    private RequestQueue mQueue;

    private RequestManager(Context con) {
        mContext = con;
        getQueue();
        // Clears the queue's cache once, when the singleton is created.
        mQueue.getCache().clear();
    }

    /**
     * 初始化方法
     */
    public static RequestManager getInstance(Context con) {
        if (mInstance == null) {
            mInstance = new RequestManager(con);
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
        // Sets a 2500 ms timeout, 0 retries and a backoff multiplier of 1.0, which replaces any
        // retry policy the caller had set.
        req.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
        mQueue.add(req);
    }

    /**
     * Returns false only when cancellation throws; when no queue exists it still returns true.
     */
    public boolean cancelAll(Object tag) {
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
