// Plain stand-in for Meta Audience Network (an ad service that cannot be had here): only the members 008's adapters call.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A banner. A load with a placement id and a bid payload fills the view with a creative built from
 * them; a click on it is reported, and the impression once the loaded view is on screen.
 */
public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private final String bidPayload;
    private AdListener listener;

    public AdView(Context context, String placementId, String bidPayload) {
        super(context);
        this.placementId = placementId;
        this.bidPayload = bidPayload;
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public void loadAd(AdViewLoadConfig config) {
        listener = config.listener;
        String bid = config.bid != null ? config.bid : bidPayload;
        StandIn.post(() -> {
            if (listener == null) {
                return;
            }
            if (StandIn.isBlank(placementId) || StandIn.isBlank(bid)) {
                listener.onError(this, StandIn.noFill());
                return;
            }
            removeAllViews();
            addView(StandIn.creative(getContext(), placementId + "\n" + bid, v -> {
                if (listener != null) {
                    listener.onAdClicked(this);
                }
            }), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            listener.onAdLoaded(this);
            StandIn.whenShown(this, () -> StandIn.post(() -> {
                if (listener != null) {
                    listener.onLoggingImpression(this);
                }
            }));
        });
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }

    public static final class AdViewLoadConfigBuilder {
        private AdListener listener;
        private String bid;

        private AdViewLoadConfigBuilder() {
        }

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(listener, bid);
        }
    }

    public static final class AdViewLoadConfig {
        private final AdListener listener;
        private final String bid;

        private AdViewLoadConfig(AdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }
}
