/*
 * Reads six text fields of an episode entry from JSON, leaving each null when its key is absent or
 * JSON null.
 */
package com.nornezo.models.datas;

import com.nornezo.models.BaseBean;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class SonListDO extends BaseBean {
	public String id;
	public String name;
	public String pic;
	public String info;
	public String time;
	public String ym;
	/**
	 * Not read from JSON.
	 */
	public boolean isDownloaded = false;

	/**
	 * Nothing inside actually throws JSONException. A null json makes every field null through
	 * isNull and is never dereferenced.
	 */
	public SonListDO(JSONObject json) throws JSONException {
		super();
		if(!isNull(json, "id")){
			id = json.optString("id");
		}
		if(!isNull(json, "name")){
			name = json.optString("name");
		}
		if(!isNull(json, "pic")){
			pic = json.optString("pic");
		}
		if(!isNull(json, "info")){
			info = json.optString("info");
		}
		if(!isNull(json, "time")){
			time = json.optString("time");
		}
		if(!isNull(json, "ym")){
			ym = json.optString("ym");
		}
	}
}
