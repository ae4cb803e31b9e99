/*
 * Holds a titled group of column items read from a JSON object. It keeps title, description and
 * icon strings, plus a list with one ColumnItem per element of the "datas" array. Keys that are
 * absent or JSON null leave their fields null, since none of them has a default.
 */
package com.nornezo.hdnews.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssertData {

    /**
     * 图标标题
     */
    public String title;
    /**
     * 图标描述
     */
    public String descs;
    /**
     * 品牌图标地址
     */
    public String icon;
    /**
     * 图标数据列表
     */
    public List<ColumnItem> datas;

    public AssertData() {
        super();
    }

    /**
     * A null argument returns an object whose fields are all null; each key is read only when it
     * is present and not JSON null.
     */
    public AssertData(JSONObject jsonObject) throws JSONException {

        if (jsonObject != null) {

            if (jsonObject.has("title") && !jsonObject.isNull("title")) {
                title = jsonObject.optString("title");
            }

            if (jsonObject.has("descs") && !jsonObject.isNull("descs")) {
                descs = jsonObject.optString("descs");
            }

            if (jsonObject.has("icon") && !jsonObject.isNull("icon")) {
                icon = jsonObject.optString("icon");
            }
            // 解析数据列表
            if (jsonObject.has("datas") && !jsonObject.isNull("datas")) {
                try {
                    JSONArray jsonArray = jsonObject.optJSONArray("datas");

                    // An empty array leaves datas null rather than an empty list, so callers must
                    // check for null.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        datas = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // getJSONObject throws when an element is not an object, and the catch
                            // below keeps the items added so far: for example, [obj, 5, obj]
                            // yields a list with one item.
                            datas.add(new ColumnItem(jsonArray.getJSONObject(i)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String toString() {
        return "AssertData{" +
                "title='" + title + '\'' +
                ", descs='" + descs + '\'' +
                ", icon='" + icon + '\'' +
                ", datas=" + datas +
                '}';
    }
}
