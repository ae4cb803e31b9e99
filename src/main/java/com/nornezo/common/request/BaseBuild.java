/*
 * Base for response handlers that supply a request URL and parse the JSON reply, reporting
 * failures to an Android Handler. Subclasses implement getRequestUrl and parseParam. parse turns
 * the raw string into a JsonElement and passes it, together with the response headers, to
 * parseParam. Parse exceptions and network errors both become CODE_FAILED messages, and arg1 tells
 * them apart.
 */
package com.nornezo.common.request;

import android.os.Handler;
import android.os.Message;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;

public abstract class BaseBuild {

    public static final int Request_Success = 10001;
    public static final int Request_Error = 10002;
    public static final int Request_NetWork_Error = 10003;
    final String NODE = "data";
    public Handler handler = null;
    public String header = "";

    public BaseBuild(Handler handler) {
        this.handler = handler;
    }

    public abstract String getRequestUrl(Map<String, Object> map);

    public abstract boolean parseParam(JsonElement json, Map<String, String> headers);

    /**
     * The boolean returned by parseParam is ignored, and any exception thrown inside parseParam is
     * also caught here and reported as Request_Error.
     */
    public void parse(String jsonString, Map<String, String> header) {

        try {
            // 解析数据
            JsonParser parser = new JsonParser();
            JsonElement ele = parser.parse(jsonString);

            parseParam(ele, header);
            // 解析数据异常
        } catch (Exception e) {
            Message msgMessage = Message.obtain();
            msgMessage.what = HttpRequestConstant.CODE_FAILED;
            msgMessage.arg1 = Request_Error;
            msgMessage.obj = "fail";
            // With no handler set, the error is dropped without notice.
            if (handler != null) {
                handler.sendMessage(msgMessage);
            }
        }
    }

    /**
     * obj carries the caller's text, such as the network-unavailable message sent by Request.
     */
    public void RequestError(String msg) {

        Message msgMessage = Message.obtain();
        msgMessage.what = HttpRequestConstant.CODE_FAILED;
        msgMessage.arg1 = Request_NetWork_Error;
        msgMessage.obj = msg;
        if (handler != null) {
            handler.sendMessage(msgMessage);
        }
    }

}
