/*
 * Realm key-value record with title as its primary key, so a title can appear only once among
 * stored Appparam rows.
 */
package com.nornezo.models.item;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Appparam extends RealmObject{
    @PrimaryKey
    String title;
    String value;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
