// Plain stand-in for Google Mobile Ads (an ad service that cannot be had here): only the members 007's adapters call.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.AdManagerAdViewOptions;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.Locale;

/**
 * Loads a banner or a native ad for an ad unit. Asked for both formats, it answers with a native
 * ad when the ad unit id names "native", and with a banner otherwise.
 */
public final class AdLoader {
    private final Context context;
    private final String adUnitId;
    private final OnAdManagerAdViewLoadedListener bannerListener;
    private final AdSize[] bannerSizes;
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        context = builder.context;
        adUnitId = builder.adUnitId;
        bannerListener = builder.bannerListener;
        bannerSizes = builder.bannerSizes;
        nativeListener = builder.nativeListener;
        adListener = builder.adListener;
    }

    public void loadAd(AdManagerAdRequest request) {
        // The format is chosen from the ad unit id in this stub, while the real loader answers
        // with the format of the ad that is served.
        boolean wantsNative = nativeListener != null && (bannerListener == null
                || (adUnitId != null && adUnitId.toLowerCase(Locale.ROOT).contains("native")));
        if (StandIn.isBlank(adUnitId) || (bannerListener == null && nativeListener == null)) {
            StandIn.post(() -> {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(LoadAdError.noAdUnitId());
                }
            });
        } else if (wantsNative) {
            StandIn.post(() -> nativeListener.onNativeAdLoaded(new NativeAd(context, adUnitId, request, adListener)));
        } else {
            AdManagerAdView view = new AdManagerAdView(context);
            view.setAdUnitId(adUnitId);
            view.setAdSizes(bannerSizes);
            view.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    view.setAdListener(adListener);
                    bannerListener.onAdManagerAdViewLoaded(view);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(adError);
                    }
                }
            });
            view.loadAd(request);
        }
    }

    public static final class Builder {
        private final Context context;
        private final String adUnitId;
        private OnAdManagerAdViewLoadedListener bannerListener;
        private AdSize[] bannerSizes = new AdSize[0];
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... adSizes) {
            bannerListener = listener;
            bannerSizes = adSizes.clone();
            return this;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        /**
         * The options are ignored in this stub, unlike the real builder, which applies them to the
         * loaded banner.
         */
        public Builder withAdManagerAdViewOptions(AdManagerAdViewOptions options) {
            return this;
        }

        /**
         * These options are ignored in this stub too, while the real builder applies them to the
         * native ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
