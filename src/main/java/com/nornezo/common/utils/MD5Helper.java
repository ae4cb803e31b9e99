/*
 * Passes straight to MD5.getMD5, giving the lowercase hex MD5 of the UTF-8 bytes.
 */
package com.nornezo.common.utils;

import com.nornezo.authcode.MD5;

public class MD5Helper {

    public static String MD5(String str) {
        return MD5.getMD5(str);
    }
}
