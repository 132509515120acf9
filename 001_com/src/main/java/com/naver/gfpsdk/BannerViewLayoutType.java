package com.naver.gfpsdk;

/**
 * How a banner view sizes itself: FIXED keeps the ad size, FLUID_WIDTH and FLUID_HEIGHT let one
 * side follow the container, FLUID lets both.
 */
public enum BannerViewLayoutType {
    FIXED,
    FLUID,
    FLUID_WIDTH,
    FLUID_HEIGHT
}
