/*
 * xUtils-mapped row of table tb_collects for one collected item. Strings default to empty and ints
 * to 0, so unset fields are never null.
 */
package com.nornezo.models.datas;

import com.lidroid.xutils.db.annotation.Table;

@Table(name="tb_collects")
public class CollectDO{
	public String pic = "";
	public String name = "";
	public int id = 0;
	public String cid = "";
	public String url = "";
	public String type = "";
	public String episode = "";
	public String isFrom = "";
	public int charge = 0;
}
