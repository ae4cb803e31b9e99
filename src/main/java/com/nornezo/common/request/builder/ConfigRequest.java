/*
 * Wraps a Volley request whose body is the JSON of a RequestBean, DES-encrypted and sent as UTF-8
 * form-urlencoded text, and whose response body is parsed by Gson into the target type. The
 * constructor serializes and encrypts the body once and stores it. Volley then calls getBody for
 * each send, parseNetworkResponse on the raw reply, and deliverResponse with the parsed object.
 * Both legacy post-body methods delegate to the current body methods, so either path sends the
 * same bytes and content type.
 */
package com.nornezo.common.request.builder;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.nornezo.authcode.DES;
import com.nornezo.common.utils.LogUtil;
import com.nornezo.models.req.RequestBean;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

public class ConfigRequest<T> extends Request<T> {
    /**
     * 编码
     */
    private static final String PROTOCOL_CHARSET = "utf-8";

    /** Content type for request. */
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/x-www-form-urlencoded; charset=%s", PROTOCOL_CHARSET);

    private final Response.Listener<T> mListener;
    private Gson mGson;
    /**
     * A Type rather than a Class, so generic targets built with a Gson TypeToken can be parsed as
     * well as plain classes.
     */
    private Type mClass;
    /**
     * Holds the encrypted text, fixed at construction, so every retry resends identical content.
     */
    private final String mRequestBody;


    public ConfigRequest(int method, String url, RequestBean requestBean, Type clazz, Response.Listener<T> listener,
                         Response.ErrorListener errorListener)
    {
        super(method, url, errorListener);
        LogUtil.i("request url : " + url);
        mGson=new Gson();
        mClass=clazz;
        mListener = listener;
        // Encryption runs here, so requestBean and its header must be non-null, and the header
        // timestamp must already be set because it feeds the key.
        mRequestBody = encryptString(requestBean);
    }


    public ConfigRequest(String url, RequestBean requestBean, Type clazz, Response.Listener<T> listener,
                         Response.ErrorListener errorListener)
    {
        // Convenience form that always uses POST.
        this(Method.POST, url, requestBean, clazz, listener, errorListener);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the response headers, falling back to Volley's
            // default when the headers name none.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            LogUtil.i("response body : " + jsonString);
            // The parsed object is paired with cache metadata derived from the response headers.
            return Response.success(mGson.fromJson(jsonString, mClass),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // The listener is final and set by the constructor, so whoever builds the request owns the
        // success callback.
        mListener.onResponse(response);
    }

    /**
     * Older Volley stacks ask for the post body through these two methods; forwarding keeps them
     * in step with getBody and getBodyContentType.
     */
    @Override
    public String getPostBodyContentType() {
        return getBodyContentType();
    }

    @Override
    public byte[] getPostBody() {
        return getBody();
    }
    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body means Volley sends the request with no body at all.
            return mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    mRequestBody, PROTOCOL_CHARSET);
            return null;
        }
    }

    private String encryptString(RequestBean requestBean) {
        Gson gson=new Gson();
        String bodyAsJson =gson.toJson(requestBean);
        LogUtil.i("request body : " + bodyAsJson);
        // The key is derived from the header's timestamp, so the same bean with a different
        // timestamp encrypts to different text.
        String encodeStr= DES.encryptDES(DES.getTimeKey(requestBean.getHeader().getTimestamp()), bodyAsJson);
        LogUtil.i("request encode body : " + encodeStr);
        return encodeStr;
    }
}
