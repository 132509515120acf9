/*
 * Extends the common ad contract with banner loading, size lookup and destroy, plus a callback
 * that receives the loaded banner view.
 */
package com.naver.gfpsdk;

public interface GfpBannerAd extends GfpAd {

    void loadAd();

    GfpBannerAdSize getBannerAdSize();

    void destroy();

    interface OnBannerAdViewLoadedListener {
        void onBannerAdViewLoaded(GfpBannerAdView bannerAdView);
    }

}
