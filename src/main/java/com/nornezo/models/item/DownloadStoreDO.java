/*
 * xUtils-mapped row of tb_download_store for one downloaded item: picture, file path, names, ids,
 * url, type, episode, byte length and a progress string. Persisted fields default to empty strings
 * or 0.
 */
package com.nornezo.models.item;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

@Table(name = "tb_download_store")
public class DownloadStoreDO {
    public String pic = "";
    public String path = "";
    public String name = "";
    public String pid = "";
    public String pName = "";
    public int id = 0;
    public String cid = "";
    public String url = "";
    public String type = "";
    public String episode = "";
    public long length = 0L;
    public String process = "";
    @Transient
    public int watched = 0;

    /**
     * Prints only the identifying fields; path, episode, length, process and watched are left out.
     */
    @Override
    public String toString() {
        return "DownloadStoreDO{" +
                "pic='" + pic + '\'' +
                ", name='" + name + '\'' +
                ", pName='" + pName + '\'' +
                ", pid='" + pid + '\'' +
                ", id=" + id +
                ", cid='" + cid + '\'' +
                ", url='" + url + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
