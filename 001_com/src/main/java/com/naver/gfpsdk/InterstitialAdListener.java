package com.naver.gfpsdk;

/**
 * Defines the interface for an interstitial ad presenter callback.
 */
public class InterstitialAdListener {

    /**
     * Fired after the ad is loaded.
     */
    public void onAdLoaded(GfpInterstitialAd ad) {
        // empty body
    }

    /**
     * Fired when the ad has started playing.
     */
    public void onAdStarted(GfpInterstitialAd ad) {
        // empty body
    }

    /**
     * Fired when the ad has been clicked.
     */
    public void onAdClicked(GfpInterstitialAd ad) {
        // empty body
    }

    /**
     * Fired when the ad has closed.
     */
    public void onAdClosed(GfpInterstitialAd ad) {
        // empty body
    }

    /**
     * Fired when an error occurs with the ad.
     */
    public void onError(GfpInterstitialAd ad, GfpError gfpError) {
        // empty body
    }

}
