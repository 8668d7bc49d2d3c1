package com.player.panoplayer;

/**
 * Player-wide switches.
 */
public class DePlayInfo {
	/**
	 * Turns the DLog output on or off.
	 */
	public static boolean LogEnable = true;
}
