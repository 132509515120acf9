// Plain stand-in for AppLovin MAX (an ad service that cannot be had here): only the members 002's adapters call.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.StandIn;

import java.util.HashMap;
import java.util.Map;

/**
 * A banner. A load with an ad unit id fills the view with a creative built from the request, of the
 * format's size; a click on it is reported, and the display once the loaded view is on screen.
 * It loads only when asked (no auto refresh).
 */
public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, MaxAdFormat format, AppLovinSdk sdk, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void stopAutoRefresh() {
    }

    public void loadAd() {
        StandIn.post(() -> {
            if (listener == null) {
                return;
            }
            if (StandIn.isBlank(adUnitId)) {
                listener.onAdLoadFailed(adUnitId, StandIn.Error.NO_FILL);
                return;
            }
            MaxAd ad = new StandIn.Ad(adUnitId, format.getSize(), StandIn.revenueOf(extraParameters), null);
            removeAllViews();
            addView(StandIn.creative(getContext(), adUnitId, v -> {
                if (listener != null) {
                    listener.onAdClicked(ad);
                }
            }), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            listener.onAdLoaded(ad);
            StandIn.whenShown(this, () -> StandIn.post(() -> {
                if (listener != null) {
                    listener.onAdDisplayed(ad);
                }
            }));
        });
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
