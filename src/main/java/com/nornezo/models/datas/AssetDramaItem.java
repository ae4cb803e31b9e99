/*
 * Model for one episode entry built from a JSON object. Only episode_no and episodeid are read
 * from the JSON; isDownloaded starts false and is set elsewhere.
 */
package com.nornezo.models.datas;

import com.nornezo.models.BaseBean;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetDramaItem extends BaseBean{
	public String episode_no;
	public String episodeid;
	/**
	 * This field is not read from JSON and is not printed by toString.
	 */
	public boolean isDownloaded = false;
	
	public AssetDramaItem(){
		super();
	}
	
	public AssetDramaItem(JSONObject json) throws JSONException{
		super();
		// If a key is absent per isNull, its field stays null instead of taking the optString
		// fallback.
		if(!isNull(json, "episode_no")){
			episode_no = json.optString("episode_no");
		}
		if(!isNull(json, "episodeid")){
			episodeid = json.optString("episodeid");
		}
	}

	@Override
	public String toString() {
		return "AssetDramaItem{" +
				"episode_no='" + episode_no + '\'' +
				", episodeid='" + episodeid + '\'' +
				'}';
	}
}
