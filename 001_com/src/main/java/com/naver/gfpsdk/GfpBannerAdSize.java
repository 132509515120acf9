/*
 * Holds the mutable width and height of a banner, plus a fluid-width flag; it is Serializable and
 * prints as WIDTHxHEIGHT.
 */
package com.naver.gfpsdk;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class GfpBannerAdSize implements Serializable {

    public int width;
    public int height;
    public boolean fluidWidth;

    public GfpBannerAdSize(int width, int height) {
        // The two-argument form sets fluidWidth to false.
        this(width, height, false);
    }

    public GfpBannerAdSize(int width, int height, boolean fluidWidth) {
        this.width = width;
        this.height = height;
        this.fluidWidth = fluidWidth;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isFluidWidth() {
        return fluidWidth;
    }

    public void setFluidWidth(boolean fluidWidth) {
        this.fluidWidth = fluidWidth;
    }

    @Override
    @NonNull
    public String toString() {
        // For example, 320 by 50 prints "320x50"; fluidWidth is not part of the text.
        return width + "x" + height;
    }
}
