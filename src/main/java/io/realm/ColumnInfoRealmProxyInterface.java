/*
 * Realm accessor pairs for a column info record: an int id, which cannot be null, plus a String
 * title and url.
 */
package io.realm;

public interface ColumnInfoRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$url();
    public void realmSet$url(String value);
}
