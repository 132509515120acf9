package com.naver.gfpsdk;

/** Defines the interface for a video ad presenter. */
public interface GfpVideoAd extends GfpAd {

    /**
     * Starts playing video content.
     *
     * @param isOverlayStartDelayed determines if the start of the overlay should be delayed until
     *     the first frame of the ad is displayed.
     */
    void start(boolean isOverlayStartDelayed);

    /** Pauses the video currently playing. */
    void pause();

    /** Resumes the video currently paused. */
    void resume();

    /** Returns the time offset in milliseconds of the video advertisement */
    long getTimeOffsetMillis();

    /** Returns the duration to display the notice texts and buttons. The time unit is in milliseconds. */
    long getNoticeDurationMillis();

    /** Returns the loudness information from the video ad. */
    String getLoudnessInfo();

    /**
     * Returns the media information of the video ad.
     *
     * @deprecated Use {@link GfpVideoAdQoeInfo#getMediaWidth()} and
     *     {@link GfpVideoAdQoeInfo#getMediaHeight()} from {@link #getAdQoeInfo()}.
     */
    @Deprecated
    VideoMediaInfo getVideoMediaInfo();

    /** Returns the non-linear ad information. */
    NonLinearAdInfo getNonLinearAdInfo();

    /** Returns the video ad QoE information. */
    GfpVideoAdQoeInfo getAdQoeInfo();

    /** Shows the overlay UI for ad such as ad markers, call to action and skip button. */
    void showOverlayUi();

    /** Hides the overlay UI for ad such as ad markers, call to action and skip button. */
    void hideOverlayUi();

    /** Skips the current ad. */
    void skip();

    /** Forces the current ad to be skipped. */
    void forceSkip();

    /** Clicks the video ad by user. */
    void clickVideoAd();

    /** Shows the non-linear ad view. */
    void showNonLinearAd(GfpNonLinearAdView.ContainerType containerType);
}
