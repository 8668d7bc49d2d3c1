package com.player.base;

/**
 * The 001 player's name for {@link com.player.ijkplane.MathUtil}.
 */
public class MathUtil extends com.player.ijkplane.MathUtil {
}
