// Plain stand-in for AppLovin MAX (an ad service that cannot be had here): only the members 002's adapters call.
package com.applovin.mediation.nativeAds;

import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.StandIn;

import java.util.HashMap;
import java.util.Map;

/**
 * A load with an ad unit id answers with a native ad built from the request: the title is the ad
 * unit id; icon and media are plain images. Rendering it into a view reports the revenue (the
 * impression) once that view is on screen.
 */
public class MaxNativeAdLoader {
    private final String adUnitId;
    private final Context context;
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxNativeAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxNativeAdLoader(String adUnitId, AppLovinSdk sdk, Context context) {
        this.adUnitId = adUnitId;
        this.context = context;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void loadAd() {
        StandIn.post(() -> {
            if (listener == null) {
                return;
            }
            if (StandIn.isBlank(adUnitId)) {
                listener.onNativeAdLoadFailed(adUnitId, StandIn.Error.NO_FILL);
                return;
            }
            MaxNativeAd nativeAd = new MaxNativeAd(adUnitId, "Ad from " + adUnitId, "AppLovin", "Learn More",
                    new MaxNativeAd.MaxNativeAdImage(StandIn.image(context, adUnitId + "#icon", 64, 64)),
                    StandIn.image(context, adUnitId, 320, 180));
            listener.onNativeAdLoaded(null, new StandIn.Ad(adUnitId, null, StandIn.revenueOf(extraParameters), nativeAd));
        });
    }

    public boolean render(MaxNativeAdView view, MaxAd ad) {
        if (view == null || ad == null || ad.getNativeAd() == null) {
            return false;
        }
        view.render(ad.getNativeAd(), v -> {
            if (listener != null) {
                listener.onNativeAdClicked(ad);
            }
        });
        StandIn.whenShown(view, () -> StandIn.post(() -> {
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        }));
        return true;
    }

    public void destroy() {
        listener = null;
        revenueListener = null;
    }
}
