/*
 * Mutable app-wide values; WasuPlayUtil appends channel and appId to play URLs.
 */
package com.nornezo.common;

public class AppConstants {
	public static String version = "3.2"; 
	public static String channel = ""; 
	public static String appId = "10101"; 
	public static String extra="";
	
	
}
