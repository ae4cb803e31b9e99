/*
 * Realm accessor pairs for a record with a String title and a String value.
 */
package io.realm;

public interface AppmessageRealmProxyInterface {
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$value();
    public void realmSet$value(String value);
}
