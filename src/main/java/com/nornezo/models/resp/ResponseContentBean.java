/*
 * Response content made of a header and a body of type T. The outcome sits two levels down, in
 * getHeader().getResult(), as a code and a description string.
 */
package com.nornezo.models.resp;

public class ResponseContentBean<T> {
    private Header header;
    private T body;

    public Header getHeader() {
        return header;
    }

    public T getBody() {
        return body;
    }

    public static class Header {
        private Result result;

        public Result getResult() {
            return result;
        }
    }

    public static class Result {
        /**
         * Both the code and the description are kept as text.
         */
        private String code;
        private String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }
}
