package com.nornezo.models.req;

import java.io.Serializable;

/**
 * Request header; the timestamp (ms) is taken when the header is made and keys the body
 * encryption and the t= query value.
 */
@SuppressWarnings("serial")
public class RequestHeader implements Serializable {
    private long timestamp = System.currentTimeMillis();

    public long getTimestamp() {
        return timestamp;
    }
}
