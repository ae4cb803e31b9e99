package com.nornezo.models.req;

import com.nornezo.common.request.RequestContent;

/**
 * The header/body request envelope.
 */
@SuppressWarnings("serial")
public class RequestBean<T> extends RequestContent<T> {
}
