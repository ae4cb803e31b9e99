/*
 * Background job that fetches a key over HTTP and stores it with Tools.saveKey. SafeKeyUpdater
 * starts it on a new thread.
 */
package com.nornezo.common;

import android.content.Context;
import android.text.TextUtils;

import com.nornezo.utils.HttpHelper;
import com.nornezo.utils.Tools;

class SafeKeyTask implements Runnable{
	final SafeKeyUpdater updater;
	final Context context;
	SafeKeyTask(SafeKeyUpdater updater, Context context){
		this.updater = updater;
		this.context = context;
		
	}
	
	@Override
	public void run() {
	    String result = new HttpHelper().getResponse("http://clientapi.example/Phone/safeKey");
	    
	    // A null or empty response leaves the stored key unchanged.
	    if(!TextUtils.isEmpty(result)){
	    	Tools.saveKey(context, result);
	    }

	}
}
