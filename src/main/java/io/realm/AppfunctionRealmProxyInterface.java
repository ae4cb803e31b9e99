/*
 * Realm accessor pairs for a record with a String title and an int value.
 */
package io.realm;

public interface AppfunctionRealmProxyInterface {
    public String realmGet$title();
    public void realmSet$title(String value);
    public int realmGet$value();
    public void realmSet$value(int value);
}
