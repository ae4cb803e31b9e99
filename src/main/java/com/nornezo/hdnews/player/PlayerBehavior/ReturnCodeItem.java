/*
 * A subclass of BaseItemImpl that declares no members of its own.
 */
package com.nornezo.hdnews.player.PlayerBehavior;

public class ReturnCodeItem extends BaseItemImpl {
}
