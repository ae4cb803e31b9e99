/*
 * Declares a public constant intent action string for the player.
 */
package com.nornezo.content;

public class WasuIntent implements Cloneable {
    public static final String ACTION_PLAYER = "com.nornezo.intent.action.PLAYER";


}
