package com.nornezo.common;

import android.content.Context;

public class SafeKeyUpdater {
	
	public SafeKeyUpdater(){
		
	}
	
	
	// Fetches the safe key on a background thread
	public void startUpdate(Context context){
		new Thread(new SafeKeyTask(this, context)).start();
	}

}
