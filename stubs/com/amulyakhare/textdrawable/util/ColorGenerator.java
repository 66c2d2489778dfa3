/*
 * Stand-in for the TextDrawable library's ColorGenerator (com.amulyakhare.textdrawable), which is
 * not served here. It holds only the members the app calls: a fixed palette of material colours,
 * one picked per key.
 */
package com.amulyakhare.textdrawable.util;

public class ColorGenerator {

    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[]{
            0xfff44336, 0xffe91e63, 0xff9c27b0, 0xff673ab7, 0xff3f51b5, 0xff2196f3,
            0xff03a9f4, 0xff00bcd4, 0xff009688, 0xff4caf50, 0xff8bc34a, 0xffffc107,
            0xffff9800, 0xffff5722, 0xff795548, 0xff607d8b
    });

    private final int[] colors;

    private ColorGenerator(int[] colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        return colors[Math.abs(key.hashCode()) % colors.length];
    }
}
