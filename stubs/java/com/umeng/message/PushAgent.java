// Stand-in for Umeng push's PushAgent: no push service is reached; enable() registers a local id.
package com.umeng.message;

import android.content.Context;

import java.util.UUID;

public class PushAgent {
    private static PushAgent sInstance;
    private String registrationId;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent();
        }
        return sInstance;
    }

    public void setNotificationPlaySound(int mode) {
    }

    public void onAppStart() {
    }

    /** Reports an id made once per process to the callback. */
    public void enable(IUmengRegisterCallback callback) {
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
        }
        if (callback != null) {
            callback.onRegistered(registrationId);
        }
    }
}
