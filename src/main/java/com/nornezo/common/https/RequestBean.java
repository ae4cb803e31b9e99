/*
 * Top-level request envelope; its single request field holds a RequestContent that carries the
 * header and the body.
 */
package com.nornezo.common.https;

import com.nornezo.models.BaseBean;

public class RequestBean extends BaseBean {

    public RequestContent request;

    public RequestContent getRequest() {
        return request;
    }

    public void setRequest(RequestContent request) {
        this.request = request;
    }

}
