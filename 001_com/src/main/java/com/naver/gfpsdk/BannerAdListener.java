/*
 * Empty callbacks for banner ad events, one per event, each given the banner ad. Subclasses
 * override only the events they need, and unhandled events do nothing.
 */
package com.naver.gfpsdk;

import java.util.Map;

public class BannerAdListener {

    public void onAdLoaded(GfpBannerAd bannerAd) {
    }

    public void onAdClicked(GfpBannerAd bannerAd) {
    }

    public void onAdImpression(GfpBannerAd bannerAd) {
    }

    public void onAdRendered(GfpBannerAd bannerAd) {
    }

    public void onAdMuted(GfpBannerAd bannerAd) {
    }

    public void onAdMetaChanged(GfpBannerAd bannerAd, Map<String, String> metaMap) {
    }

    public void onAdSizeChanged(GfpBannerAd bannerAd) {
    }

    public void onError(GfpBannerAd bannerAd, GfpError adError) {
    }
}
