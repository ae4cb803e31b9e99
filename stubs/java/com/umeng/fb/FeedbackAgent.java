// Stand-in for Umeng feedback's FeedbackAgent: holds the user info and the default conversation for the process.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

public class FeedbackAgent {
    private static UserInfo sUserInfo;
    private static Conversation sDefaultConversation;

    public FeedbackAgent(Context context) {
    }

    public UserInfo getUserInfo() {
        return sUserInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        sUserInfo = userInfo;
    }

    /** No feedback server can be reached, so the user info stays on this device. */
    public void updateUserInfo() {
    }

    public Conversation getDefaultConversation() {
        if (sDefaultConversation == null) {
            sDefaultConversation = new Conversation();
        }
        return sDefaultConversation;
    }
}
