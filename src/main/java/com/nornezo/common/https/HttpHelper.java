/*
 * Builds request envelopes and turns raw response bytes into typed beans. createRequest wraps a
 * body and a new, empty header in a RequestContent inside a RequestBean, ready for JSON
 * serialization. parseContent can decode the response text with AuthCodeUtil first and then parses
 * it with Gson into the requested Type.
 */
package com.nornezo.common.https;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.nornezo.authcode.AuthCodeUtil;
import com.nornezo.common.utils.LogUtil;
import com.nornezo.models.req.RequestBody;
import com.nornezo.models.req.RequestHeader;
import com.nornezo.models.resp.ResponseBean;

import java.lang.reflect.Type;

public class HttpHelper {


    /**
     * Returns a new bean on each call; no fields of the header are set here.
     */
    @SuppressWarnings("rawtypes")
    public static RequestBean createRequest(RequestBody body) {
        RequestHeader reqHead = null;
        RequestContent reqContent = new RequestContent();
        RequestBean reqBean = new RequestBean();

        // 添加请求的body
        reqContent.setBody(body);

        // 添加请求的header
        reqHead = new RequestHeader();
        reqContent.setHeader(reqHead);

        reqBean.setRequest(reqContent);

        return reqBean;

    }


    /**
     * Returns null for null or empty input and for malformed JSON, so callers must check the
     * result.
     */
    public static ResponseBean parseContent(Context context, byte[] responseBody, Type t, boolean isDeCode) {
        ResponseBean response = null;
        if (responseBody != null && responseBody.length > 0) {
            // The bytes are decoded with the platform default charset, not explicitly as UTF-8.
            String str = new String(responseBody);
            LogUtil.i("resp=" + str);
            if (isDeCode) {
                try {
                    // Only a NullPointerException from decoding is caught; when it happens, str
                    // keeps the raw text and parsing goes on.
                    str = AuthCodeUtil.authCode(str, "YOUR_AUTH_KEY", "DECODE");
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                LogUtil.i("resp=" + str);
            }
            Gson gson = new Gson();
            try {
                JsonParser parser = new JsonParser();
                JsonElement ele = parser.parse(str);
                // The Type is given to Gson directly, so t may be a parameterized type.
                response = gson.fromJson(ele, t);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return response;
    }
}
