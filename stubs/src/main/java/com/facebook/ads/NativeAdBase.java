// Plain stand-in for Meta Audience Network (an ad service that cannot be had here): only the members 008's adapters call.
package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A native ad made from a bid payload: a payload that names "native_banner" gives a
 * {@link NativeBannerAd}, any other a {@link NativeAd}. A load with a placement id and a bid payload
 * answers with the assets built from them: the headline is the placement id, the body the bid
 * payload, the advertiser the app id part of the placement id; icon and cover are plain images
 * (there is no image URL here). Registering views makes clicks on them the ad's clicks, fills the
 * icon and media views, and reports the impression once the ad view is on screen.
 */
public abstract class NativeAdBase implements Ad {
    static final int COVER_WIDTH = 320;
    static final int COVER_HEIGHT = 180;

    private final Context context;
    private final String placementId;
    private final String bidPayload;
    private NativeAdListener listener;
    private String headline;
    private String body;
    private String advertiserName;
    private Drawable icon;
    private Drawable cover;
    private List<View> registeredViews = Collections.emptyList();
    private boolean impressed;
    private boolean destroyed;

    NativeAdBase(Context context, String placementId, String bidPayload) {
        this.context = context;
        this.placementId = placementId;
        this.bidPayload = bidPayload;
    }

    public static NativeAdBase fromBidPayload(Context context, String placementId, String bidPayload) {
        return bidPayload != null && bidPayload.contains("native_banner")
                ? new NativeBannerAd(context, placementId, bidPayload)
                : new NativeAd(context, placementId, bidPayload);
    }

    public NativeLoadAdConfigBuilder buildLoadAdConfig() {
        return new NativeLoadAdConfigBuilder();
    }

    public void loadAd(NativeLoadAdConfig config) {
        listener = config.listener;
        String bid = config.bid != null ? config.bid : bidPayload;
        StandIn.post(() -> {
            if (listener == null || destroyed) {
                return;
            }
            if (StandIn.isBlank(placementId) || StandIn.isBlank(bid)) {
                listener.onError(this, StandIn.noFill());
                return;
            }
            headline = placementId;
            body = bid;
            advertiserName = placementId.split("_")[0];
            icon = StandIn.image(context, placementId + "#icon", 64, 64);
            cover = StandIn.image(context, placementId, COVER_WIDTH, COVER_HEIGHT);
            listener.onMediaDownloaded(this);
            listener.onAdLoaded(this);
        });
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    public String getAdHeadline() {
        return headline;
    }

    public String getAdBodyText() {
        return body;
    }

    /**
     * Always null in this stub, while the real SDK returns the served ad's social context text
     * when it has one.
     */
    public String getAdSocialContext() {
        return null;
    }

    /**
     * A fixed label once loaded in this stub, while the real SDK gives the call-to-action text of
     * the served ad.
     */
    public String getAdCallToAction() {
        return headline == null ? null : "Learn More";
    }

    public Image getAdIcon() {
        return icon == null ? null : new Image("");
    }

    public Image getAdCoverImage() {
        return cover == null ? null : new Image("");
    }

    public Drawable getPreloadedIconViewDrawable() {
        return icon;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public void unregisterView() {
        for (View view : registeredViews) {
            view.setOnClickListener(null);
        }
        registeredViews = Collections.emptyList();
    }

    public void destroy() {
        unregisterView();
        destroyed = true;
        listener = null;
    }

    void register(View adView, MediaView mediaView, ImageView iconView, List<View> clickableViews) {
        unregisterView();
        List<View> views = new ArrayList<>();
        if (clickableViews != null) {
            for (View view : clickableViews) {
                if (view != null) {
                    views.add(view);
                }
            }
        }
        if (views.isEmpty()) {
            views.add(adView);
        }
        for (View view : views) {
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAdClicked(this);
                }
            });
        }
        registeredViews = views;
        if (iconView != null) {
            iconView.setImageDrawable(icon);
        }
        if (mediaView != null) {
            ImageView image = new ImageView(mediaView.getContext());
            image.setAdjustViewBounds(true);
            image.setImageDrawable(cover);
            mediaView.removeAllViews();
            mediaView.addView(image, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        StandIn.whenShown(adView, () -> {
            if (!impressed && !registeredViews.isEmpty()) {
                impressed = true;
                StandIn.post(() -> {
                    if (listener != null) {
                        listener.onLoggingImpression(this);
                    }
                });
            }
        });
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public enum MediaCacheFlag {
        NONE,
        ALL
    }

    public static final class NativeLoadAdConfigBuilder {
        private NativeAdListener listener;
        private String bid;

        private NativeLoadAdConfigBuilder() {
        }

        public NativeLoadAdConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The flag is ignored in this stub, unlike the real SDK, where it decides which media are
         * cached before the load is reported.
         */
        public NativeLoadAdConfigBuilder withMediaCacheFlag(MediaCacheFlag flag) {
            return this;
        }

        /**
         * The size is ignored in this stub, while the real SDK uses it to preload the icon
         * drawable at that size.
         */
        public NativeLoadAdConfigBuilder withPreloadedIconView(int width, int height) {
            return this;
        }

        public NativeLoadAdConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(listener, bid);
        }
    }

    public static final class NativeLoadAdConfig {
        private final NativeAdListener listener;
        private final String bid;

        private NativeLoadAdConfig(NativeAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }
}
