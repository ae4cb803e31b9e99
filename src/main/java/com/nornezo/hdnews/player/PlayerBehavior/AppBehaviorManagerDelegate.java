/*
 * A single callback that takes a behavior event id and an argument string, and returns a player
 * return code.
 */
package com.nornezo.hdnews.player.PlayerBehavior;

import com.visualon.OSMPPlayer.VOOSMPType;

public interface AppBehaviorManagerDelegate {
    public VOOSMPType.VO_OSMP_RETURN_CODE handleBehaviorEvent(AppBehaviorManager.APP_BEHAVIOR_EVENT_ID id, String arg);
}
