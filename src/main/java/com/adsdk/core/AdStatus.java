package com.adsdk.core;

import android.content.Context;

public class AdStatus {
	
	String zone;
	boolean ready;
	
	/**
	 * Always returns false; the context argument is never read.
	 */
	public boolean isAvailable(Context context){
		return false;
	}
	
	public String getZone() {
		return zone;
	}
	public boolean getReady() {
		return ready;
	}


}
