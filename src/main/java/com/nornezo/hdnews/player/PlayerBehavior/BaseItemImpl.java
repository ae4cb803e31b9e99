package com.nornezo.hdnews.player.PlayerBehavior;

/**
 * Base of the player behaviour items.
 */
public class BaseItemImpl {
}
