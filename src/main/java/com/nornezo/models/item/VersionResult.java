/*
 * Serializable carrier for a version-check result. It holds a version code, apk url and
 * description, plus four code and list pairs: messages, params, functions and columns. Its scalar
 * fields match the names of those in AppVersion, apart from type, which it lacks. None of the
 * fields are initialised, so every getter returns null until the matching setter runs.
 */
package com.nornezo.models.item;

import java.io.Serializable;
import java.util.List;

public class VersionResult implements Serializable{
    /**
     * The boxed Integer codes may be null, so unboxing them without a check can throw.
     */
    Integer versioncode;
    String apkurl;
    String desc;
    Integer messagecode;
    /**
     * Each code below sits beside the list it describes, for example paramcode with params.
     */
    List<Appmessage> messages;
    Integer paramcode;
    List<Appparam> params;
    Integer functioncode;
    List<Appfunction> functions;
    Integer columncode;
    List<Appcolumn> columns;

    /**
     * Returns the stored list itself, not a copy, so changes made by a caller are visible through
     * this object. The other list getters behave the same way.
     */
    public List<Appmessage> getMessages() {
        return messages;
    }

    public void setMessages(List<Appmessage> messages) {
        this.messages = messages;
    }

    public List<Appparam> getParams() {
        return params;
    }

    public void setParams(List<Appparam> params) {
        this.params = params;
    }

    public List<Appfunction> getFunctions() {
        return functions;
    }

    public void setFunctions(List<Appfunction> functions) {
        this.functions = functions;
    }

    public List<Appcolumn> getColumns() {
        return columns;
    }

    public void setColumns(List<Appcolumn> columns) {
        this.columns = columns;
    }

    public Integer getVersioncode() {
        return versioncode;
    }

    public void setVersioncode(Integer versioncode) {
        this.versioncode = versioncode;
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

    /**
     * The lists are printed through their own toString, so the output grows with the number of
     * entries and prints "null" for any list that was never set.
     */
    @Override
    public String toString() {
        return "VersionResult{" +
                "versioncode=" + versioncode +
                ", apkurl='" + apkurl + '\'' +
                ", desc='" + desc + '\'' +
                ", messagecode=" + messagecode +
                ", messages=" + messages +
                ", paramcode=" + paramcode +
                ", params=" + params +
                ", functioncode=" + functioncode +
                ", functions=" + functions +
                ", columncode=" + columncode +
                ", columns=" + columns +
                '}';
    }
}
