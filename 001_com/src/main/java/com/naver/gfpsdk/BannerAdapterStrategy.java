/*
 * Connects one banner adapter to a banner view and to the adapter processor. requestAd passes the
 * mutable param to the adapter, with this object as the listener. Most adapter callbacks first
 * reach the view's notify methods and are then forwarded to the processor listener, if requestAd
 * has stored one. On load, the creative view is detached from any old parent and added, centered,
 * to the banner view. Load errors go only to the processor listener; start errors also reach the
 * view. destroy() empties the banner view.
 */
package com.naver.gfpsdk;

import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.naver.ads.util.ViewUtils;
import com.naver.gfpsdk.internal.BannerAdMutableParam;
import com.naver.gfpsdk.mediation.BannerAdapterListener;
import com.naver.gfpsdk.mediation.GfpBannerAdAdapter;

import java.util.Map;

final class BannerAdapterStrategy extends AdapterStrategy<GfpBannerAdAdapter> implements BannerAdapterListener {

    @NonNull
    public final BannerAdMutableParam adParam;

    @NonNull
    public final GfpBannerAdViewBase bannerView;

    public BannerAdapterStrategy(@NonNull GfpBannerAdAdapter adapter, @NonNull BannerAdMutableParam adParam, @NonNull GfpBannerAdViewBase bannerView) {
        super(adapter);
        this.adParam = adParam;
        this.bannerView = bannerView;
    }

    @Override
    public void requestAd(@NonNull AdapterProcessorListener adapterProcessorListener, @NonNull String userId) {
        // super.requestAd stores the processor listener that the callbacks below forward to, so it
        // has to run before the adapter can call back.
        super.requestAd(adapterProcessorListener, userId);
        adapter.requestAd(adParam, this);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Focus is cleared before the views are removed, so no removed child keeps focus.
        bannerView.clearFocus();
        bannerView.removeAllViews();
    }

    @Override
    public void onAdLoaded(@NonNull GfpBannerAdAdapter adapter, @NonNull View adView, @Nullable GfpBannerAdSize adSize) {
        // A View can have only one parent, and addView throws IllegalStateException if the
        // creative is still attached elsewhere. The cast that follows requires the banner view to
        // be a RelativeLayout at runtime.
        ViewUtils.removeFromParent(adView);
        ((RelativeLayout) bannerView).setGravity(Gravity.CENTER);
        bannerView.clearFocus();
        bannerView.addView(adView);
        // The view is told the size, which may be null, before success is reported to the
        // processor listener.
        bannerView.notifyAdLoaded(adSize);

        // This listener stays null until requestAd has run, so a callback that arrives earlier
        // only updates the view.
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onSuccessToLoad(bannerView);
        }
    }

    @Override
    public void onAdClicked(@NonNull GfpBannerAdAdapter adapter) {
        bannerView.notifyAdClicked();

        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdClicked();
        }
    }

    @Override
    public void onAdImpression(@NonNull GfpBannerAdAdapter adapter) {
        bannerView.notifyAdImpression();

        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdImpression();
        }

    }

    @Override
    public void onAdRendered(@NonNull GfpBannerAdAdapter adapter) {
        bannerView.notifyAdRendered();

        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdRendered();
        }
    }

    @Override
    public void onAdMuted(@NonNull GfpBannerAdAdapter adapter) {
        bannerView.notifyAdMuted();

        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdMuted();
        }
    }

    @Override
    public void onLoadError(@NonNull GfpBannerAdAdapter adapter, @NonNull GfpError error) {
        // Load failures go only to the processor listener; the view is not notified here, unlike
        // start errors below.
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onFailedToLoad(error);
        }
    }

    @Override
    public void onStartError(@NonNull GfpBannerAdAdapter adapter, @NonNull GfpError error) {
        // Start errors reach both the view and the processor listener.
        bannerView.notifyAdError(error);

        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdError(error);
        }
    }

    @Override
    public void onAdMetaChanged(@NonNull GfpBannerAdAdapter adapter, @NonNull Map<String, String> adMeta) {
        bannerView.notifyAdMetaChanged(adMeta);

        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdMetaChanged(adMeta);
        }
    }

    @Override
    public void onAdSizeChanged(@NonNull GfpBannerAdAdapter adapter, GfpBannerAdSize size) {
        bannerView.notifyAdSizeChanged(size);
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdSizeChanged(size);
        }
    }
}
