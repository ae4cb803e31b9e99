/*
 * Builds the synchronize request URL from an "ids" parameter and turns the JSON reply into a list
 * of strings for a Handler. parseParam posts a success message carrying the list, or a failure
 * message if reading the array throws. Both messages set arg1 to the shared request status codes
 * from BaseBuild.
 */
package com.nornezo.common.request.builder;

import android.os.Handler;
import android.os.Message;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.nornezo.common.request.BaseBuild;
import com.nornezo.common.request.HttpRequestConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SynchronizeBuild extends BaseBuild {
    private final String TAG=SynchronizeBuild.class.getName();
    public SynchronizeBuild(Handler handler) {
        super(handler);
    }

    @Override
    public String getRequestUrl(Map<String, Object> param) {
        // Without an "ids" entry the URL stays empty.
        String url="";
        if(param!=null&&param.get("ids")!=null){
            // The value is cast, so a non-String "ids" throws ClassCastException.
            url="http://clientapi.example/Phone/serializeStatic/id/"+(String)param.get("ids");
        }
        return url;
    }

    @Override
    public boolean parseParam(JsonElement object, Map<String, String> header) {
        // Stays null when the reply is not an array or is empty, so a success message can carry
        // null.
        List<String> list = null;
        try {
            if(object.isJsonArray()){
                JsonArray ja=object.getAsJsonArray();
                if(ja!=null&&ja.size()>0){
                    int count=ja.size();
                    list = new ArrayList<String>();
                    for (int i=0;i<count;i++){
                        // A non-primitive element makes getAsString throw, which lands in the
                        // catch and sends the failure message instead.
                        list.add(ja.get(i).getAsString());
                    }
                }
            }

            Message message = Message.obtain();
            message.what = HttpRequestConstant.CODE_SYN_SUCCESS;
            message.arg1 = Request_Success;
            message.obj=list;
            if (handler != null) {
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = Message.obtain();
            msg.what = HttpRequestConstant.CODE_SYN_FAILED;
            msg.arg1 = Request_Error;
            msg.obj=null;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
        // Returns true on both paths; the outcome reaches callers only through the Handler
        // message.
        return true;
    }
}
