/*
 * Login response body that holds the user's id and name under userinfo.
 */
package com.nornezo.models.resp.user;

public class UserLoginResp {
    public UserInfo userinfo;

    public static class UserInfo {
        public String user_id;
        public String username;
    }
}
