/*
 * A return code and a payload of type T, both exposed only through getters.
 */
package com.nornezo.models.item;

public class RespResult<T> {
    int retcode;
    T data;

    public int getRetcode() {
        return retcode;
    }

    public T getData() {
        return data;
    }
}
