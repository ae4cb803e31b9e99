package com.nornezo.models.resp.user;

public class UserLoginResp {
    public UserInfo userinfo;

    public static class UserInfo {
        public String user_id;
        public String username;

        @Override
        public String toString() {
            return "UserInfo{" +
                    "user_id='" + user_id + '\'' +
                    ", username='" + username + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "UserLoginResp{" +
                "userinfo=" + userinfo +
                '}';
    }
}
