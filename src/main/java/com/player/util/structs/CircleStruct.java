package com.player.util.structs;

/**
 * A lens circle in image pixels: centre and radius.
 */
public class CircleStruct {
	public float cx = 0;
	public float cy = 0;
	/**
	 * dr is the radius, in the same pixels as cx and cy.
	 */
	public float dr = 0;
}
