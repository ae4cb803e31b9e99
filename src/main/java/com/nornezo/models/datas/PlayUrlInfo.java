/*
 * Holds one play address and its bitrate; each stays null when its key is missing or JSON null.
 */
package com.nornezo.models.datas;

import com.nornezo.models.BaseBean;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class PlayUrlInfo extends BaseBean {
	public String playurl;
	public String bitrate;

	public PlayUrlInfo(JSONObject json) {
		super();
		if(!isNull(json, "playurl")){
			playurl = json.optString("playurl");
		}
		// optString keeps a non-string value as text, so a bitrate of 800 becomes "800".
		if(!isNull(json, "bitrate")){
			bitrate = json.optString("bitrate");
		}
	}
}
