/*
 * Plain holder pairing an int id with a pid and pName, all defaulting to empty or 0.
 */
package com.nornezo.models.item;

public class DownloadStoreSubDO{
	public int id = 0;
	public String pid = "";
	public String pName = "";
	
}
