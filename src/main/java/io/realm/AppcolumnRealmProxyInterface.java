/*
 * Declares Realm's realmGet$/realmSet$ accessor pairs for a column record: title, url, type names,
 * icons, cid, and the tsort, showtype and ishot numbers. The numeric fields are primitive int, so
 * unlike the String fields they cannot be null.
 */
package io.realm;

public interface AppcolumnRealmProxyInterface {
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$url();
    public void realmSet$url(String value);
    public String realmGet$typename();
    public void realmSet$typename(String value);
    public int realmGet$tsort();
    public void realmSet$tsort(int value);
    public String realmGet$statictypename();
    public void realmSet$statictypename(String value);
    public String realmGet$icon();
    public void realmSet$icon(String value);
    public String realmGet$iconp();
    public void realmSet$iconp(String value);
    public int realmGet$showtype();
    public void realmSet$showtype(int value);
    public String realmGet$cid();
    public void realmSet$cid(String value);
    public int realmGet$ishot();
    public void realmSet$ishot(int value);
}
