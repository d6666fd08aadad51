/*
 * Wraps the Flurry analytics agent in static calls: init configures the agent and creates the one
 * instance whose creation time anchors event timestamps, while the session, error and page-view
 * calls pass straight through to the agent.
 */
package com.bralelix.hpc.common;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.bralelix.hpc.HpcApplication;

import java.util.HashMap;

public class Flurry {
	/**
	 * Captured when init creates the instance, so every Timestamp parameter is milliseconds since
	 * init.
	 */
	private final long start = System.currentTimeMillis();
	private static Flurry instance = null;

	public static  void init(final String versionName,final String hashId,final HpcApplication app){
		instance = createInstance();
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setVersionName(versionName);
		FlurryAgent.setUserId(hashId);
		if(Profile.isProd())
			FlurryAgent.init(app, "YOUR_FLURRY_PROD_API_KEY");
		else
			FlurryAgent.init(app, "YOUR_FLURRY_DEV_API_KEY");

	}

	public static void onStartSession(Context context) {	
		FlurryAgent.onStartSession(context);
	}

	public static void onEndSession(Context context) {
		FlurryAgent.onEndSession(context);
	}	


	public static void onError(String errorId, String message, Throwable throwable) 
	{
		FlurryAgent.onError(errorId, message, throwable);
	}

	public static FlurryEvent event(final String name){
		return new FlurryEvent(name);
	}

	public static void onPageView() {
		FlurryAgent.onPageView();
	}	

	/**
	 * instance is null until init runs, so logging an event before init throws
	 * NullPointerException.
	 */
	static void logEvent(String name, HashMap<String,String> parameters) {
		instance.doLogEvent(name,parameters);
	}


	private Flurry() {}

	private static Flurry createInstance(){
		return new Flurry();
	}

	/**
	 * Writes the elapsed time into the caller's map, replacing any Timestamp entry; an event
	 * logged 2500 ms after init carries "2500".
	 */
	private void doLogEvent(String name, HashMap<String,String> parameters) {
		long now = System.currentTimeMillis();
		long duration = now-start;
		parameters.put("Timestamp", String.valueOf(duration));
		FlurryAgent.logEvent(name,parameters);
	}
}
