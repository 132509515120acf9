package com.naver.gfpsdk;

/** Defines the interface for a video ad presenter callback. */
public interface GfpVideoAdQoeListener {

    /** Fired after the ad is loaded. */
    default void onAdLoaded(GfpVideoAdQoeInfo info) {}

    /** Fired when the ad has started playing. */
    default void onAdStarted(GfpVideoAdQoeInfo info) {}

    /** Fired when the ad has paused. */
    default void onAdPaused(GfpVideoAdQoeInfo info) {}

    /** Fired when the ad's skipping button is clicked. */
    default void onAdSkipped(GfpVideoAdQoeInfo info) {}

    /** Fired when the ad has resumed after paused. */
    default void onAdResumed(GfpVideoAdQoeInfo info) {}

    /** Fired when the ad has clicked. */
    default void onAdClicked(GfpVideoAdQoeInfo info) {}

    /** Fired when the ad has completed. */
    default void onAdCompleted(GfpVideoAdQoeInfo info) {}

    /** Fired when an error occurs with the ad. */
    default void onError(GfpError error) {}
}
