// Plain stand-in for Google Mobile Ads (an ad service that cannot be had here): only the members 007's adapters call.
package com.google.android.gms.ads;

public final class AdSize {
    private final int width;
    private final int height;

    /** Width and height in dp. */
    public AdSize(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Invalid size for AdSize: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
