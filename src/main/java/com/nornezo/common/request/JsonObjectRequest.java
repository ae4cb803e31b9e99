/*
 * A Volley request that sends an optional text body as UTF-8 JSON and hands the listener the raw
 * NetworkResponse. parseNetworkResponse runs on a Volley worker thread and only wraps the response
 * with cache data from its headers. deliverResponse then passes it on unchanged, so reading the
 * body is left to the listener.
 */
package com.nornezo.common.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * Sends an optional JSON string body and delivers the raw response (body bytes and headers) to
 * the listener.
 */
public class JsonObjectRequest extends com.android.volley.Request<NetworkResponse> {
    private static final String PROTOCOL_CHARSET = "utf-8";

    private final Response.Listener<NetworkResponse> mListener;
    private final String mRequestBody;

    public JsonObjectRequest(int method, String url, String requestBody,
                             Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mRequestBody = requestBody;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The cache entry comes from the response headers, so Volley can cache the response as the
        // server allows.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=" + PROTOCOL_CHARSET;
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body sends no body at all; the charset matches the one in getBodyContentType.
            return mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            // Not reached in practice, since UTF-8 is always supported; the request would then go
            // out with no body.
            return null;
        }
    }
}
