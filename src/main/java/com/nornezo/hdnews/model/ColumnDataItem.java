/*
 * Parses a JSON object into two ColumnItem lists, banners and datas, using the same steps for each
 * key. Each list stays null unless its key holds a non-empty array.
 */
package com.nornezo.hdnews.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColumnDataItem implements Serializable {

    /**
     * Banner数据
     */
    public List<ColumnItem> banners;
    /**
     * 图标数据
     */
    public List<ColumnItem> datas;

    public ColumnDataItem() {
        super();
    }

    /**
     * Each array is parsed inside its own try block, so a bad element in banners does not stop
     * datas from being read.
     */
    public ColumnDataItem(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {

            // 解析ColumnItem
            if (jsonObject.has("banners") && !jsonObject.isNull("banners")) {
                try {
                    JSONArray jsonArray = jsonObject.optJSONArray("banners");

                    // An empty banners array keeps the field null, not an empty list.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        banners = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // A non-object element makes getJSONObject throw; the banners already
                            // added stay in the list, and the rest of that array is skipped.
                            banners.add(new ColumnItem(jsonArray.getJSONObject(i)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // 解析ColumnItem
            if (jsonObject.has("datas") && !jsonObject.isNull("datas")) {
                try {
                    JSONArray jsonArray = jsonObject.optJSONArray("datas");

                    if (jsonArray != null && jsonArray.length() > 0) {
                        datas = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // The same rule holds here: with [obj, "x"], datas ends up holding one
                            // item and the exception is only printed.
                            datas.add(new ColumnItem(jsonArray.getJSONObject(i)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
