// Plain stand-in for AppLovin MAX (an ad service that cannot be had here): only the members 002's adapters call.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.StandIn;

import java.util.HashMap;
import java.util.Map;

/**
 * A load with an ad unit id answers with an ad built from the request. Once ready, showAd puts it
 * full screen over the activity (displayed, video started and completed, then the reward: the ad
 * unit has no reward configured here, so it is the SDK's default reward); a click on it is
 * reported, and closing it hides it. A show without a ready ad fails with the SDK's not-ready error.
 */
public class MaxRewardedAd {
    private final String adUnitId;
    private final Activity activity;
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxRewardedAdListener listener;
    private MaxAd ad;

    private MaxRewardedAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    /** The real SDK keeps one instance per ad unit; this stand-in makes a new one each time. */
    public static MaxRewardedAd getInstance(String adUnitId, AppLovinSdk sdk, Activity activity) {
        return new MaxRewardedAd(adUnitId, activity);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void loadAd() {
        StandIn.post(() -> {
            if (listener == null) {
                return;
            }
            if (StandIn.isBlank(adUnitId)) {
                listener.onAdLoadFailed(adUnitId, StandIn.Error.NO_FILL);
            } else {
                ad = new StandIn.Ad(adUnitId, null, StandIn.revenueOf(extraParameters), null);
                listener.onAdLoaded(ad);
            }
        });
    }

    public boolean isReady() {
        return ad != null;
    }

    public void showAd() {
        MaxRewardedAdListener listener = this.listener;
        MaxAd ad = this.ad;
        if (listener == null) {
            return;
        }
        if (ad == null) {
            StandIn.post(() -> listener.onAdDisplayFailed(null, StandIn.Error.NOT_READY));
            return;
        }
        this.ad = null;
        StandIn.showFullScreen(activity, adUnitId, () -> listener.onAdClicked(ad),
                () -> StandIn.post(() -> listener.onAdHidden(ad)));
        StandIn.post(() -> {
            listener.onAdDisplayed(ad);
            listener.onRewardedVideoStarted(ad);
            listener.onRewardedVideoCompleted(ad);
            listener.onUserRewarded(ad, StandIn.DEFAULT_REWARD);
        });
    }

    public void destroy() {
        listener = null;
        ad = null;
    }
}
