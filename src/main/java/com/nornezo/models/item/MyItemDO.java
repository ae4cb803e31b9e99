/*
 * Plain display holder for one item: its id, int icon, name, description, description colour and
 * three layout flags that default to false.
 */
package com.nornezo.models.item;

public class MyItemDO {
	public int id;
	public int icon;
	public String name;
	public String desc;
	public int desc_color;
	public boolean isTop = false;
	public boolean isBottom = false;
	public boolean hasChild = false;
}
