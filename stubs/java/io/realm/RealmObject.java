// Stand-in for Realm's RealmObject: base class of the models kept by Realm.
package io.realm;

public abstract class RealmObject {
}
