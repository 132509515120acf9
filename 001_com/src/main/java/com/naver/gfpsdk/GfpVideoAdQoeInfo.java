package com.naver.gfpsdk;

/** Holds the Video Quality of Experience Info. */
public class GfpVideoAdQoeInfo {

    /**
     * Mutable holder with no validation. Fields start as null, 0 or false until a producer sets
     * them.
     */
    public String provider;
    public String placementType;
    public double duration;
    public double currentTime;
    public double skipOffset;
    public boolean videoClickable;
    public int mediaWidth;
    public int mediaHeight;

    /** Returns the provider of the current ad. */
    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /** Returns the placement type of the current ad. */
    public String getPlacementType() {
        return placementType;
    }

    public void setPlacementType(String placementType) {
        this.placementType = placementType;
    }

    /** Returns the duration of the current ad. */
    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    /** Returns the current time of the current ad. */
    public double getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(double currentTime) {
        this.currentTime = currentTime;
    }

    /** Returns the skip button offset time of the current ad. */
    public double getSkipOffset() {
        return skipOffset;
    }

    public void setSkipOffset(double skipOffset) {
        this.skipOffset = skipOffset;
    }

    /** Returns true if the skip button is available. Or it otherwise returns false. */
    public boolean isSkippable() {
        // Only a positive offset counts as skippable. For example, 5.0 is skippable, while 0.0 or
        // a negative value means no skip button.
        return skipOffset > 0;
    }

    /** Returns true if the current ad is clickable. Or it otherwise returns false. */
    public boolean isVideoClickable() {
        return videoClickable;
    }

    public void setVideoClickable(boolean videoClickable) {
        this.videoClickable = videoClickable;
    }

    /** Returns the intrinsic width of the current ad. */
    public int getMediaWidth() {
        return mediaWidth;
    }

    public void setMediaWidth(int mediaWidth) {
        this.mediaWidth = mediaWidth;
    }

    /** Returns the intrinsic height of the current ad. */
    public int getMediaHeight() {
        return mediaHeight;
    }

    public void setMediaHeight(int mediaHeight) {
        this.mediaHeight = mediaHeight;
    }
}
