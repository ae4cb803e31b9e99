/*
 * Realm record keyed by title. value has a getter but no setter here, so it is only read back.
 */
package com.nornezo.models.item;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Appmessage extends RealmObject{
    @PrimaryKey
    String title;
    String value;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }
}
