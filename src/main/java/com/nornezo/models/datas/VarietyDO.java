/*
 * Reads a variety title's name, type text, description and episode-group address from JSON; keys
 * that are missing or JSON null leave their fields null.
 */
package com.nornezo.models.datas;

import com.nornezo.models.BaseBean;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class VarietyDO extends BaseBean {
	public String name;
	public String typestr;
	public String desc;
	/**
	 * URL of the episode groups.
	 */
	public String sonlist;

	/**
	 * As in SonListDO, a null json leaves every field null without throwing.
	 */
	public VarietyDO(JSONObject json) throws JSONException {
		super();
		if(!isNull(json, "name")){
			name = json.optString("name");
		}
		if(!isNull(json, "typestr")){
			typestr = json.optString("typestr");
		}
		if(!isNull(json, "desc")){
			desc = json.optString("desc");
		}
		if(!isNull(json, "sonlist")){
			sonlist = json.optString("sonlist");
		}
	}
}
