// Stand-in for Umeng push's IUmengRegisterCallback: told the device id push registered with.
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onRegistered(String registrationId);
}
