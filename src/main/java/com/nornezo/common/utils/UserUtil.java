package com.nornezo.common.utils;

import android.content.Context;

import com.nornezo.models.resp.user.UserLoginResp;

public class UserUtil {

    /**
     * Keeps the signed-in user under USERID and USERNAME, where the account header reads them.
     */
    public static void saveUserLocal(UserLoginResp resp, Context context) {
        if (resp == null || resp.userinfo == null) {
            return;
        }
        SharedPreferencesUtils sp = SharedPreferencesUtils.getInstance(context);
        sp.put("USERID", resp.userinfo.user_id == null ? "" : resp.userinfo.user_id);
        sp.put("USERNAME", resp.userinfo.username == null ? "" : resp.userinfo.username);
    }
}
