/*
 * Parses the datas array into AssetItem objects. A missing key leaves the list empty, while one
 * malformed entry throws and aborts the whole page.
 */
package com.nornezo.models.datas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AssetPageItem {
	public List<AssetItem> datas = new ArrayList<AssetItem>();

	public AssetPageItem(JSONObject json) throws JSONException {
		JSONArray array = json.optJSONArray("datas");
		if(array != null){
			for(int i = 0; i < array.length(); i++){
				datas.add(new AssetItem(array.getJSONObject(i)));
			}
		}
	}
}
