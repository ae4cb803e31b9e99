/*
 * Realm object describing one column entry. Its title is the primary key, and it carries type
 * names, a cid, two icon strings, a url and three int settings. Every field is reached through a
 * plain getter and setter pair with no validation. Since the key is the title, two entries with
 * the same title cannot both be stored; the later write targets the same row.
 */
package com.nornezo.models.item;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Appcolumn extends RealmObject{
    /**
     * Primary key, so titles must be unique among stored columns.
     */
    @PrimaryKey
    String title;
    String typename;
    String cid;
    String statictypename;
    String iconp;
    String icon;
    /**
     * This and the two ints below are primitives, so they read 0 when never set, and a 0 cannot be
     * told apart from an explicit 0.
     */
    int tsort;
    int showtype;
    int ishot;
    String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTypename() {
        return typename;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getStatictypename() {
        return statictypename;
    }

    public void setStatictypename(String statictypename) {
        this.statictypename = statictypename;
    }

    public String getIconp() {
        return iconp;
    }

    public void setIconp(String iconp) {
        this.iconp = iconp;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getTsort() {
        return tsort;
    }

    public void setTsort(int tsort) {
        this.tsort = tsort;
    }

    public int getShowtype() {
        return showtype;
    }

    public void setShowtype(int showtype) {
        this.showtype = showtype;
    }

    public int getIshot() {
        return ishot;
    }

    public void setIshot(int ishot) {
        this.ishot = ishot;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
