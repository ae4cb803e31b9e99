package com.nornezo.cores;

/**
 * Start-up hook of the play-url module; the module needs no set-up of its own.
 */
public class WasuSdk {

    public static void init() {
    }
}
