/*
 * Declares Realm's realmGet$/realmSet$ accessor pairs through which an app version record's fields
 * are read and written: type, version code, APK URL, description, and function, param, message and
 * column codes. Every numeric field uses Integer rather than int, so each may hold null.
 */
package io.realm;

public interface AppVersionRealmProxyInterface {
    public Integer realmGet$type();
    public void realmSet$type(Integer value);
    public Integer realmGet$versioncode();
    public void realmSet$versioncode(Integer value);
    public String realmGet$apkurl();
    public void realmSet$apkurl(String value);
    public String realmGet$desc();
    public void realmSet$desc(String value);
    public Integer realmGet$functioncode();
    public void realmSet$functioncode(Integer value);
    public Integer realmGet$paramcode();
    public void realmSet$paramcode(Integer value);
    public Integer realmGet$messagecode();
    public void realmSet$messagecode(Integer value);
    public Integer realmGet$columncode();
    public void realmSet$columncode(Integer value);
}
