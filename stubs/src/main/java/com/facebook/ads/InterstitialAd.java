// Plain stand-in for Meta Audience Network (an ad service that cannot be had here): only the members 008's adapters call.
package com.facebook.ads;

import android.content.Context;

/**
 * A load with a placement id and a bid payload answers with an ad. The real SDK shows it in an
 * activity of its own; this stand-in has none, so show() plays the ad through: displayed,
 * impression, dismissed, activity destroyed. It can be shown once.
 */
public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        StandIn.post(() -> {
            if (listener == null || destroyed) {
                return;
            }
            if (StandIn.isBlank(placementId) || StandIn.isBlank(config.bid)) {
                listener.onError(this, StandIn.noFill());
            } else {
                loaded = true;
                listener.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded && !destroyed;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public boolean show() {
        InterstitialAdListener listener = this.listener;
        if (!isAdLoaded() || listener == null) {
            return false;
        }
        loaded = false;
        StandIn.post(() -> {
            listener.onInterstitialDisplayed(this);
            listener.onLoggingImpression(this);
            listener.onInterstitialDismissed(this);
            if (listener instanceof InterstitialAdExtendedListener) {
                ((InterstitialAdExtendedListener) listener).onInterstitialActivityDestroyed();
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    public static final class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;
        private String bid;

        private InterstitialAdLoadConfigBuilder() {
        }

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener, bid);
        }
    }

    public static final class InterstitialLoadAdConfig {
        private final InterstitialAdListener listener;
        private final String bid;

        private InterstitialLoadAdConfig(InterstitialAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }
}
