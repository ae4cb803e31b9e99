/*
 * Parses a video detail: eight text fields through getString, the vods list of play addresses, and
 * the dramadatas episode list, which Tools.sortDramadatas can reorder. Each list is null when its
 * key is missing and empty when its array is empty.
 */
package com.nornezo.models.datas;

import com.nornezo.common.utils.Tools;
import com.nornezo.models.BaseBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class VodDetailInfo extends BaseBean {
	public String name;
	public String type;
	public String actor;
	public String intropic;
	public String pic;
	public String desc;
	public String playurl;
	public String related;
	public List<PlayUrlInfo> vods;
	public List<AssetDramaItem> dramadatas;

	/**
	 * @param dateHeader the response Date header; nothing here reads it.
	 * @param sort true to order dramadatas by ascending episode number.
	 */
	public VodDetailInfo(JSONObject json, String dateHeader, boolean sort) throws JSONException{
		super();
		name = getString(json, "name");
		type = getString(json, "type");
		actor = getString(json, "actor");
		intropic = getString(json, "intropic");
		pic = getString(json, "pic");
		desc = getString(json, "desc");
		playurl = getString(json, "playurl");
		related = getString(json, "related");
		// array is reused for both lists, and each optJSONArray result replaces the previous one.
		JSONArray array = json.optJSONArray("vods");
		if(array != null){
			vods = new ArrayList<PlayUrlInfo>();
			for(int i = 0; i < array.length(); i++){
				// PlayUrlInfo does not throw, but getJSONObject does for a non-object entry, which
				// aborts the whole detail.
				vods.add(new PlayUrlInfo(array.getJSONObject(i)));
			}
		}
		array = json.optJSONArray("dramadatas");
		if(array != null){
			dramadatas = new ArrayList<AssetDramaItem>();
			for(int i = 0; i < array.length(); i++){
				dramadatas.add(new AssetDramaItem(array.getJSONObject(i)));
			}
			// Runs only after the whole list is parsed, and the returned list replaces the parsed
			// one.
			if(sort){
				dramadatas = Tools.sortDramadatas(dramadatas, true);
			}
		}
	}
}
