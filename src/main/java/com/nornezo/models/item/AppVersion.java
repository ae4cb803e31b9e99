/*
 * Realm-persisted version record keyed by versioncode. It holds an apk url, a description, a type
 * and four sub-codes. The constructor sets the four sub-codes to 0, while versioncode, apkurl,
 * desc and type start as null. The getters and setters read and write the fields directly with no
 * checks.
 */
package com.nornezo.models.item;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

@RealmClass
public class AppVersion extends RealmObject{
    /**
     * Primary key, so each stored record needs a distinct versioncode; because the field is a
     * boxed Integer, it can be null until it is set.
     */
    @PrimaryKey
    Integer versioncode;
    Integer messagecode;
    Integer paramcode;
    Integer functioncode;
    Integer columncode;
    String apkurl;
    String desc;
    /**
     * Like versioncode, this has no default, so getType() returns null until setType is called.
     */
    Integer type;

    /**
     * Realm also builds objects through this no-arg constructor. As a result, getMessagecode,
     * getParamcode, getFunctioncode and getColumncode return 0 rather than null until they are
     * set, so unboxing them is safe.
     */
    public AppVersion() {
    	setMessagecode(0);
        setParamcode(0);
        setFunctioncode(0);
        setColumncode(0);
    }

    public Integer getVersioncode() {
        return versioncode;
    }

    public void setVersioncode(Integer versioncode) {
        this.versioncode = versioncode;
    }

    public Integer getMessagecode() {
        return messagecode;
    }

    public void setMessagecode(Integer messagecode) {
        this.messagecode = messagecode;
    }

    public Integer getParamcode() {
        return paramcode;
    }

    public void setParamcode(Integer paramcode) {
        this.paramcode = paramcode;
    }

    public Integer getFunctioncode() {
        return functioncode;
    }

    public void setFunctioncode(Integer functioncode) {
        this.functioncode = functioncode;
    }

    public Integer getColumncode() {
        return columncode;
    }

    public void setColumncode(Integer columncode) {
        this.columncode = columncode;
    }

    public String getApkurl() {
        return apkurl;
    }

    public void setApkurl(String apkurl) {
        this.apkurl = apkurl;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
