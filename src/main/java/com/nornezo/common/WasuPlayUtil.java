/*
 * Lazily created singleton that builds play URLs. Each getRealPlayUrl overload ends in the
 * six-argument form, which normalises the ids, asks Tools.getUrl for a URL and appends a tracking
 * suffix. initConfig initialises WasuSdk and starts a background key refresh when
 * Tools.isUpdateKey asks for one.
 */
package com.nornezo.common;

import android.content.Context;
import android.text.TextUtils;

import com.nornezo.cores.WasuSdk;
import com.nornezo.utils.StringUtils;
import com.nornezo.utils.Tools;

public class WasuPlayUtil {
	Context context;
	SafeKeyUpdater updater;
	static WasuPlayUtil instance;
	
	/**
	 * Only the first caller's context is kept. Later calls return the same instance and ignore
	 * their argument.
	 */
	public static synchronized WasuPlayUtil getInstance(Context context){
		if(instance== null){
			instance = new WasuPlayUtil(context);
		}
		return instance;
	}
	public WasuPlayUtil(Context context){
		this.context = context;
		updater = new SafeKeyUpdater();
		
		
	}
	
	public String getRealPlayUrl(String cateId, String albumId, String videoId, String playId){
		return getRealPlayUrl(cateId, albumId, videoId, playId, null, true);
	}
	
	public String getRealPlayUrl(String cateId, String albumId, String videoId, String extra, String playId){
		// Here extra comes before playId in the parameter list, and the arguments are reordered
		// when calling the full form.
		return getRealPlayUrl(cateId, albumId, videoId, playId, extra, true);
	}
	
	public String getRealPlayUrl(String cateId, String albumId, String videoId, String playId, String extra, boolean isHistory){
		// Without a playId no URL is built, and an empty string is returned.
		if(TextUtils.isEmpty(playId)){
			return "";
		}
		
		// Null ids become empty strings before they reach Tools.getUrl and the suffix.
		if(StringUtils.isEmpty(cateId)){
			cateId="";
		}
		
		if(StringUtils.isEmpty(albumId)){
			albumId="";
		}
		
		if(StringUtils.isEmpty(videoId)){
			videoId="";
		}
		
		

		String playUrl = Tools.getUrl(context, cateId, albumId, videoId, playId, extra, isHistory);
		// The suffix is added only to a non-empty URL, and its parts are joined with no
		// separators. For example, channel "", cateId "5" and albumId "9" give "&src=5910101".
		if(playUrl!=null && playUrl.length()>0){
			playUrl+="&src="+AppConstants.channel;
			playUrl+=""+cateId;
			playUrl+=""+albumId;
			playUrl+=""+AppConstants.appId;
			playUrl+="";
		}
	
		return playUrl;
	}
	
	
	public String getRealPlayUrl(String cateId, String albumId, String videoId, String playId, boolean isHistory){
		return getRealPlayUrl(cateId, albumId, videoId, playId, null, isHistory);
	}
	public void initConfig(){
		WasuSdk.init();
		boolean isUpdate = Tools.isUpdateKey(context);
		// The key refresh runs asynchronously, so initConfig returns before a new key is saved.
		if(isUpdate){
			updater.startUpdate(context);
		}
	}
}
