// Plain stand-in for Meta Audience Network (an ad service that cannot be had here): only the members 008's adapters call.
package com.facebook.ads;

import android.content.Context;

/**
 * A load with a placement id and a bid payload answers with an ad. The real SDK shows it in an
 * activity of its own; this stand-in has none, so show() plays the ad through: impression, video
 * completed (the reward), closed, activity destroyed. It can be shown once.
 */
public class RewardedVideoAd implements Ad {
    private final String placementId;
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    public void loadAd(RewardedVideoLoadAdConfig config) {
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
        RewardedVideoAdListener listener = this.listener;
        if (!isAdLoaded() || listener == null) {
            return false;
        }
        loaded = false;
        StandIn.post(() -> {
            listener.onLoggingImpression(this);
            listener.onRewardedVideoCompleted();
            listener.onRewardedVideoClosed();
            if (listener instanceof RewardedVideoAdExtendedListener) {
                ((RewardedVideoAdExtendedListener) listener).onRewardedVideoActivityDestroyed();
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    public static final class RewardedVideoAdLoadConfigBuilder {
        private RewardedVideoAdListener listener;
        private AdExperienceType adExperienceType = AdExperienceType.AD_EXPERIENCE_TYPE_REWARDED;
        private String bid;

        private RewardedVideoAdLoadConfigBuilder() {
        }

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public RewardedVideoAdLoadConfigBuilder withAdExperience(AdExperienceType adExperienceType) {
            this.adExperienceType = adExperienceType;
            return this;
        }

        public RewardedVideoAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public RewardedVideoLoadAdConfig build() {
            return new RewardedVideoLoadAdConfig(listener, bid);
        }
    }

    public static final class RewardedVideoLoadAdConfig {
        private final RewardedVideoAdListener listener;
        private final String bid;

        private RewardedVideoLoadAdConfig(RewardedVideoAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }
}
