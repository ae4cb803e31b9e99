/*
 * Delegates emptiness checks to the common library's StringUtils of the same name.
 */
package com.nornezo.utils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return com.nornezo.common.utils.StringUtils.isEmpty(str);
    }
}
