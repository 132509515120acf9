// Plain stand-in for Google Mobile Ads (an ad service that cannot be had here): only the members 007's adapters call.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandIn;

/**
 * A banner. A load with an ad unit id and a size fills the view with a creative of the first size
 * (in dp), built from the request; the impression is reported once the loaded view is on screen.
 */
public final class AdManagerAdView extends FrameLayout {
    private AdSize[] adSizes = new AdSize[0];
    private String adUnitId;
    private AdListener adListener;
    private AdSize loadedSize;
    private boolean impressed;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes.clone();
    }

    public AdSize getAdSize() {
        return loadedSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdManagerAdRequest request) {
        StandIn.post(() -> {
            if (StandIn.isBlank(adUnitId) || adSizes.length == 0) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(LoadAdError.noAdUnitId());
                }
                return;
            }
            AdSize size = adSizes[0];
            float density = getResources().getDisplayMetrics().density;
            removeAllViews();
            addView(StandIn.creative(getContext(), StandIn.describe(adUnitId, request), v -> {
                if (adListener != null) {
                    adListener.onAdClicked();
                }
            }), new LayoutParams(Math.round(size.getWidth() * density), Math.round(size.getHeight() * density)));
            loadedSize = size;
            impressed = false;
            if (adListener != null) {
                adListener.onAdLoaded();
            }
            reportImpressionIfShown();
        });
    }

    public void destroy() {
        removeAllViews();
        loadedSize = null;
        adListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpressionIfShown();
    }

    private void reportImpressionIfShown() {
        if (loadedSize != null && !impressed && isAttachedToWindow()) {
            impressed = true;
            StandIn.post(() -> {
                if (adListener != null) {
                    adListener.onAdImpression();
                }
            });
        }
    }
}
