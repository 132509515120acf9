// Plain stand-in for AppLovin MAX (an ad service that cannot be had here): only the members 002's adapters call.
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdkUtils;

public interface MaxAd {
    String getAdUnitId();

    /** Width and height in dp of a banner; null for other formats. */
    AppLovinSdkUtils.Size getSize();

    double getRevenue();

    MaxNativeAd getNativeAd();
}
