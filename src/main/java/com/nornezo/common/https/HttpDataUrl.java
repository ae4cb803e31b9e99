/*
 * Collects the content API endpoints as string constants built on one base address. Most of them
 * end in a path segment such as id/, cid/, keyword/ or k/, so the identifier or query text is
 * appended directly; for example URL_VIDEO_DETAIL + 123 gives the vodinfo address for id 123. The
 * live catalog address instead contains a literal $param token in its path.
 */
package com.nornezo.common.https;

public class HttpDataUrl {

    /**
     * Ends with a slash, so each path below is appended without a leading one.
     */
    private static final String BASE_URL = "http://clientapi.vendor.example/";

    public static final String URL_RECOMMEND_LIST = BASE_URL + "Phone/home";
    public static final String URL_RECOMMEND_HOME_LIST = BASE_URL + "Child/home";
    public static final String URL_RECOMMEND_CARTOON = BASE_URL + "Child/cartoonWall";
    public static final String URL_VIDEO_LIST = BASE_URL + "Phone/listed2/cid/";
    public static final String URL_TV_SYNCHRONIZE = BASE_URL + "Phone/serializeStatic/id/";
    public static final String URL_VIDEO_SEARCH = BASE_URL + "Phone/search/keyword/";
    public static final String URL_VIDEO_LIST_FILTER = BASE_URL + "Phone/checkIndex/cid/";
    public static final String URL_VIDEO_DETAIL = BASE_URL + "Phone/vodinfo/id/";
    public static final String URL_VIDEO_FEE_DETAIL = BASE_URL + "Phone/vodinfo2/id/";
    public static final String URL_RD_RELATED_LIST = BASE_URL + "Phone/rdjjrelatedVod/id/";
    public static final String URL_VIDEO_RELATED_LIST = BASE_URL + "Phone/relatedVod/id/";
    public static final String URL_VIDEO_FEE_LIST = BASE_URL + "Phone/vodfeelist/cid/";
    public static final String URL_LIVE_LIST = BASE_URL + "Phone/live";

    public static final String URL_LIVE_CATALOG_LIST = BASE_URL + "Phone/liveList/get/$param";

    public static final String URL_LIVE_REC_LIST = BASE_URL + "Phone/liveRecList";
    public static final String URL_LIVE_DETAIL = BASE_URL + "Phone/liveinfo/id/";
    public static final String URL_COLUMNINFO = BASE_URL + "Phone/columninfo/id/";
    public static final String URL_ASSERT_LIST = BASE_URL + "Child/listed/cid/";
    public static final String URL_LAUNCHER = BASE_URL + "Phone/adverrec";
    public static final String URL_VR_HOME = BASE_URL + "Phone/vrhome";
    public static final String BASE_CHECK_INDEX_URL = BASE_URL + "Phone/vrcheckIndex/cid/";

    public static final String URL_SEARCH_SUGGESTION = BASE_URL + "Phone/getKeyword/k/";
    public static final String URL_SEARCH_RECOM = BASE_URL + "Phone/getSearchRecom";
    public static final String URL_VIDEO_SEARCH_HOTKEYWORD = BASE_URL + "Phone/hotKeywords";
    /**
     * Resolves to the same address as URL_SEARCH_SUGGESTION.
     */
    public static final String URL_SEARCH_KEYWORD = BASE_URL + "Phone/getKeyword/k/";
    public static final String URL_CLIENT_SETTING = BASE_URL + "Phone/settings";

    /**
     * An absolute address that is not built on BASE_URL.
     */
    public static final String URL_GET_CLIENT_IP = "http://pv.sohu.com/cityjson?ie=utf-8";

}
