/*
 * Holds the configuration service base address and the version-check endpoint built from it.
 */
package com.nornezo.common.https;

public class HttpConfigUrl {

    public static final String BASE_URL = "http://config.vendor.example";

    //配置版本更新验证地址
    public static final String VERSION_CHECK = BASE_URL + "/api/v1/version?m=check";

}
