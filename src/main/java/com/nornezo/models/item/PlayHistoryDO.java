/*
 * xUtils-mapped row of tb_play_history recording an item, its playback position, duration, pid and
 * charge. date_time has no default and stays null until assigned.
 */
package com.nornezo.models.item;

import com.lidroid.xutils.db.annotation.Table;

import java.util.Date;

@Table(name = "tb_play_history")
public class PlayHistoryDO{
	public String pic = "";
	public String name = "";
	public int id = 0;
	public String cid = "";
	public String type = "";
	public String episode = "";
	public long current_time = 0;
	public long duration = 0;
	public String pid = "";
	public int charge = 0;
	public Date date_time;
}
