package com.nornezo.models;

import org.json.JSONObject;

import java.io.Serializable;

@SuppressWarnings("serial")
public class BaseBean implements Serializable {

    /**
     * True when the key is absent or holds JSON null.
     */
    public boolean isNull(JSONObject json, String key) {
        return json == null || !json.has(key) || json.isNull(key);
    }

    /**
     * The key's text, or null when it is absent or holds JSON null.
     */
    protected String getString(JSONObject json, String key) {
        return isNull(json, key) ? null : json.optString(key);
    }
}
