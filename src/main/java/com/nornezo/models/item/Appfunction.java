/*
 * Realm object pairing a title, used as the primary key, with an int value; the value reads 0
 * until it is set.
 */
package com.nornezo.models.item;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Appfunction extends RealmObject{
    @PrimaryKey
    String title;
    int value;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
