/*
 * Serializable category record with no parsing of its own; its int fields stay 0 until set.
 */
package com.nornezo.models.datas;

import java.io.Serializable;

@SuppressWarnings("serial")
public class CategoryDO implements Serializable {
	public String name;
	public String cid;
	public String type_name;
	public String statisticName;
	public int show_type;
	public int show_list_type;
	public int index;
	public int isCharge;
}
