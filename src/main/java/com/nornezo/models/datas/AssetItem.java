/*
 * Builds one asset from a JSON object. Text fields go through getString, which leaves a field null
 * when its key is absent or JSON null. The nested drama list and ad extension stay null, not
 * empty, when their key is missing or holds the wrong JSON type.
 */
package com.nornezo.models.datas;

import com.nornezo.models.BaseBean;
import com.nornezo.models.item.AdExtendsItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class AssetItem extends BaseBean {
	public String title;
	public String desc;
	public String pic;
	public String intropic;
	public String info;
	public String url;
	public String id;
	public String column_url;
	public String series;
	public String total_count;
	public String episode_select;
	public String updatetime;
	public List<AssetDramaItem> dramadata;
	public AdExtendsItem ad_extends;

	/**
	 * Leaves every field null.
	 */
	public AssetItem(){
		super();
	}

	public AssetItem(JSONObject json) throws JSONException{
		super();
		title = getString(json, "title");
		desc = getString(json, "desc");
		pic = getString(json, "pic");
		intropic = getString(json, "intropic");
		info = getString(json, "info");
		url = getString(json, "url");
		id = getString(json, "id");
		column_url = getString(json, "column_url");
		series = getString(json, "series");
		total_count = getString(json, "total_count");
		episode_select = getString(json, "episode_select");
		updatetime = getString(json, "updatetime");
		// optJSONArray returns null for a missing key or a non-array value, so the list is created
		// only when an array exists; an empty array gives an empty list.
		JSONArray array = json.optJSONArray("dramadata");
		if(array != null){
			dramadata = new ArrayList<AssetDramaItem>();
			for(int i = 0; i < array.length(); i++){
				// getJSONObject throws JSONException when an entry is not an object, and that
				// fails the whole item.
				dramadata.add(new AssetDramaItem(array.getJSONObject(i)));
			}
		}
		JSONObject ad = json.optJSONObject("ad_extends");
		if(ad != null){
			// Only ad_logo and ad_text are copied; any other keys in ad_extends are dropped.
			ad_extends = new AdExtendsItem();
			ad_extends.ad_logo = getString(ad, "ad_logo");
			ad_extends.ad_text = getString(ad, "ad_text");
		}
	}
}
