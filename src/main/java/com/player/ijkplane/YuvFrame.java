package com.player.ijkplane;

/**
 * One YUV420P picture: a full-size Y plane and U and V planes of half the width and height.
 */
public class YuvFrame {
    public int width;
    public int height;
    public byte[] yPlane;
    public byte[] uPlane;
    public byte[] vPlane;
}
