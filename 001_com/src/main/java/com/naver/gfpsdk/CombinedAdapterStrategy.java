/*
 * Connects a combined adapter, which can deliver either a banner creative or a native API, to the
 * adapter processor. requestAd stores the processor listener and asks the adapter to load with the
 * unified param. The onAdLoaded overload the adapter calls decides whether success is reported
 * with the banner view or with the native ad. Unlike the banner-only strategy, click, impression,
 * render and error callbacks go only to the processor listener, not to the view. destroy() empties
 * the banner view.
 */
package com.naver.gfpsdk;

import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.naver.ads.util.ViewUtils;
import com.naver.gfpsdk.internal.UnifiedAdMutableParam;
import com.naver.gfpsdk.mediation.CombinedAdapterListener;
import com.naver.gfpsdk.mediation.GfpCombinedAdAdapter;
import com.naver.gfpsdk.mediation.NativeNormalApi;

class CombinedAdapterStrategy extends AdapterStrategy<GfpCombinedAdAdapter> implements CombinedAdapterListener {

    @NonNull
    public final UnifiedAdMutableParam adParam;

    @NonNull
    public final GfpBannerAdViewBase bannerView;

    @NonNull
    public final GfpNativeAdImpl nativeAd;

    public CombinedAdapterStrategy(
            @NonNull GfpCombinedAdAdapter adapter,
            @NonNull UnifiedAdMutableParam adParam,
            @NonNull GfpBannerAdViewBase bannerView,
            @NonNull GfpNativeAdImpl nativeAd
    ) {
        super(adapter);
        this.adParam = adParam;
        this.bannerView = bannerView;
        this.nativeAd = nativeAd;
    }


    @Override
    public void requestAd(@NonNull AdapterProcessorListener adapterProcessorListener, @NonNull String userId) {
        // super.requestAd stores the listener used by every callback below, so it runs before the
        // adapter starts loading.
        super.requestAd(adapterProcessorListener, userId);
        adapter.requestAd(adParam, this);
    }

    @Override
    public final void destroy() {
        // The method is final, so subclasses cannot skip emptying the banner view after the base
        // cleanup.
        super.destroy();
        bannerView.removeAllViews();
    }

    @Override
    public void onAdLoaded(@NonNull GfpCombinedAdAdapter adapter, @NonNull View bannerCreativeView, @Nullable GfpBannerAdSize adSize) {

        // Detaching first avoids addView failing on a creative that still has a parent. The next
        // line's cast requires the banner view to be a RelativeLayout.
        ViewUtils.removeFromParent(bannerCreativeView);
        ((RelativeLayout) bannerView).setGravity(Gravity.CENTER);
        bannerView.addView(bannerCreativeView);
        // The size is stored as a plain field, so no view notification runs, unlike notifyAdLoaded
        // in the banner-only strategy.
        bannerView.bannerAdSize = adSize;

        if (adapterProcessorListener != null) {
            adapterProcessorListener.onSuccessToLoad(bannerView);
        }
    }

    @Override
    public void onAdLoaded(@NonNull GfpCombinedAdAdapter adapter, @NonNull NativeNormalApi api) {
        // The native ad gets its API before success is reported, so a listener that receives
        // nativeAd finds it already set.
        nativeAd.setApi(api);

        // This listener is null until requestAd has run; a callback that arrives earlier is
        // dropped.
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onSuccessToLoad(nativeAd);
        }
    }

    @Override
    public void onAdClicked(@NonNull GfpCombinedAdAdapter adapter) {


        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdClicked();
        }
    }

    @Override
    public void onAdImpression(@NonNull GfpCombinedAdAdapter adapter) {

        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdImpression();
        }
    }

    @Override
    public void onAdRendered(@NonNull GfpCombinedAdAdapter adapter) {


        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdRendered();
        }
    }

    @Override
    public void onLoadError(@NonNull GfpCombinedAdAdapter gfpCombinedAdMobAdapter, @NonNull GfpError error) {
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onFailedToLoad(error);
        }
    }

    @Override
    public void onStartError(@NonNull GfpCombinedAdAdapter adapter, @NonNull GfpError error) {

        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdError(error);
        }
    }
}
