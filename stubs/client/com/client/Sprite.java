// Stands in for a 317 client's Sprite: RGB pixels row by row, 0 being transparent.
package com.client;

public final class Sprite {
    public final int[] myPixels;
    public final int myWidth;
    public final int myHeight;

    public Sprite(int width, int height) {
        myPixels = new int[width * height];
        myWidth = width;
        myHeight = height;
    }
}
