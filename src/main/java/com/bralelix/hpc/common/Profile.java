/*
 * Reports the build type from BuildConfig.DEBUG_MODE; prod is simply not dev.
 */
package com.bralelix.hpc.common;

import com.bralelix.hpc.BuildConfig;

public class Profile {
	private Profile(){}
	
	  public static Boolean isDev(){
		  return BuildConfig.DEBUG_MODE;
	  }
	  
	  public static Boolean isProd(){
		  return !isDev();
	  }

}
