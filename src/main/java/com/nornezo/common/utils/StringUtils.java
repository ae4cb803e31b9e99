/*
 * Null-safe checks: isEmpty is true for null or "", and isEquals treats two nulls as equal.
 */
package com.nornezo.common.utils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEquals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }
}
