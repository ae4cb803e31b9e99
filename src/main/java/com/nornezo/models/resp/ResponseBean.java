/*
 * Outer response wrapper that holds one content part, read through getResponse.
 */
package com.nornezo.models.resp;

public class ResponseBean<T> {
    private ResponseContentBean<T> response;

    public ResponseContentBean<T> getResponse() {
        return response;
    }
}
