package com.nornezo.hdnews.player.PlayerBehavior;

/**
 * Player behaviour events, handled through AppBehaviorManagerDelegate.
 */
public class AppBehaviorManager {

    public enum APP_BEHAVIOR_EVENT_ID {
    }
}
