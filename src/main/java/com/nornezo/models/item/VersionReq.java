/*
 * Request fields for a version check, set one at a time through setters and without getters. Until
 * a setter is called, each int code stays 0 and each string stays null, so unset values still go
 * out as 0 or null.
 */
package com.nornezo.models.item;

public class VersionReq {
    String channel;
    int columncode;
    int functioncode;
    int messagecode;
    int paramcode;
    int versioncode;
    String identifier;

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setColumncode(int columncode) {
        this.columncode = columncode;
    }

    public void setFunctioncode(int functioncode) {
        this.functioncode = functioncode;
    }

    public void setMessagecode(int messagecode) {
        this.messagecode = messagecode;
    }

    public void setParamcode(int paramcode) {
        this.paramcode = paramcode;
    }

    public void setVersioncode(int versioncode) {
        this.versioncode = versioncode;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
