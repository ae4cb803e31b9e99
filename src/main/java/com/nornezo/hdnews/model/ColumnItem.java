/*
 * Holds one display entry read from a JSON object: title, picture, subtitle, series name and icon,
 * all as strings. It implements Serializable, and all its fields are plain strings.
 */
package com.nornezo.hdnews.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ColumnItem implements Serializable {

    /**
     * 标题
     */
    public String title = "";
    /**
     * 封面图片地址
     */
    public String pic = "";
    /**
     * 副标题
     */
    public String info = "";
    /**
     * 栏目名称
     */
    public String series = "";
    /**
     * 品牌图标地址
     */
    public String icon = "";

    public ColumnItem() {
        super();
    }

    /**
     * A null argument keeps all five defaults; only keys that are present and not JSON null
     * overwrite them.
     */
    public ColumnItem(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {

            if (jsonObject.has("title") && !jsonObject.isNull("title")) {
                title = jsonObject.optString("title");
            }

            if (jsonObject.has("pic") && !jsonObject.isNull("pic")) {
                pic = jsonObject.optString("pic");
            }

            if (jsonObject.has("info") && !jsonObject.isNull("info")) {
                info = jsonObject.optString("info");
            }

            if (jsonObject.has("series") && !jsonObject.isNull("series")) {
                series = jsonObject.optString("series");
            }

            if (jsonObject.has("icon") && !jsonObject.isNull("icon")) {
                icon = jsonObject.optString("icon");
            }
        }
    }

    @Override
    public String toString() {
        // Quotes each string value, so an empty field shows as '' in the output.
        return "ColumnItem{" +
                "title='" + title + '\'' +
                ", pic='" + pic + '\'' +
                ", info='" + info + '\'' +
                ", series='" + series + '\'' +
                ", icon='" + icon + '\'' +
                '}';
    }
}
