/*
 * Base class of callbacks for ad lifecycle events, with empty bodies so callers override only what
 * they need. Most events come in two forms: a deprecated older form without the ad, and a newer
 * form that also names the ad.
 */
package com.naver.gfpsdk;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class AdEventListener {

    @Deprecated
    public void onAdClicked() {
    }

    public void onAdClicked(@NonNull GfpAd gfpAd) {
    }

    public void onAdSlotClicked(
        @NonNull GfpAd gfpAd,
        @IntRange(from = 0) int index
    ) {
    }

    @Deprecated
    public void onAdImpression() {
    }

    public void onAdImpression(@NonNull GfpAd gfpAd) {
    }

    public void onAdRendered(@NonNull GfpAd gfpAd) {
    }

    @Deprecated
    public void onAdMuted() {
    }


    public void onAdMuted(@NonNull GfpAd gfpAd) {
    }

    /**
     * @see #onError(GfpAd, GfpError, GfpResponseInfo)
     */
    @Deprecated
    public void onError(
        GfpError adError,
        GfpResponseInfo responseInfo
    ) {
    }

    public void onError(
        @Nullable GfpAd gfpAd,
        GfpError adError,
        GfpResponseInfo responseInfo
    ) {
        // onError is the only method that links its two forms. The ad-aware version forwards to
        // the deprecated one, so a subclass that overrides only the old form still hears about
        // errors. Overriding the new form without calling super cuts that path.
        onError(adError, responseInfo);
    }

    @Deprecated
    public void onAdMetaChanged(Map<String, String> metaMap) {
    }


    public void onAdMetaChanged(
        @NonNull GfpAd gfpAd,
        Map<String, String> metaMap
    ) {
    }

    public void onAdSizeChanged(GfpBannerAdSize bannerAdSize) {
    }


    public void onAdSizeChanged(
        @NonNull GfpAd gfpAd,
        GfpBannerAdSize bannerAdSize
    ) {
    }

    @Deprecated
    public void onExpandableAdEvent(ExpandableAdEvent event) {
    }


    public void onExpandableAdEvent(
        @NonNull GfpAd gfpAd,
        ExpandableAdEvent event
    ) {
    }
}
