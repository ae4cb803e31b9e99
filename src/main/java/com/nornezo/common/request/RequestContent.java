/*
 * Request envelope with the same shape as the https package's RequestContent: a public header and
 * a generic body of type T, with plain getters and setters and no checks.
 */
package com.nornezo.common.request;

import com.nornezo.models.BaseBean;
import com.nornezo.models.req.RequestHeader;

@SuppressWarnings("unused")
public class RequestContent<T> extends BaseBean {
    public T body;
    public RequestHeader header;

    public RequestHeader getHeader() {
        return header;
    }

    public void setHeader(RequestHeader header) {
        this.header = header;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }
}
