/*
 * Realm accessor pairs for a record whose title and value are both Strings.
 */
package io.realm;

public interface AppparamRealmProxyInterface {
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$value();
    public void realmSet$value(String value);
}
