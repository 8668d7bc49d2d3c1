package com.player.panoplayer;

import android.graphics.Color;

/**
 * Background colour of the player as four float channels. Built from an ARGB int, each channel is
 * 0..255; GLPlayerView scales them to 0..1 for glClearColor.
 */
public class PlayerClearColor {
    public float red;
    public float green;
    public float blue;
    public float alpha;

    public PlayerClearColor(int color) {
        // Color.red and the other channel getters return 0..255, so 0xFFFFFFFF gives 255 in all
        // four fields.
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);
        alpha = Color.alpha(color);
    }
}
