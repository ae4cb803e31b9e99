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

    @Override
    public String toString() {
        return "ResponseContentBean{" +
                "header=" + header +
                ", body=" + body +
                '}';
    }

    public static class Header {
        private Result result;

        public Result getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "Header{" +
                    "result=" + result +
                    '}';
        }
    }

    public static class Result {
        private String code;
        private String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "code='" + code + '\'' +
                    ", desc='" + desc + '\'' +
                    '}';
        }
    }
}
