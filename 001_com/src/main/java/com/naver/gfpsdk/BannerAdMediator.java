/*
 * Mediates banner ad requests for one banner view. It reports the BANNER product type and a
 * request timeout. When an adapter is picked, it wraps that adapter, the mutable param and the
 * view in a BannerAdapterStrategy and asks the adapter processor to request the ad. Load failures
 * are logged and passed on to the view. destroy() drops the view reference, so afterwards the
 * timeout falls back to the SDK default and failures are only logged.
 */
package com.naver.gfpsdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.naver.ads.NasLogger;
import com.naver.ads.util.Validate;
import com.naver.gfpsdk.caching.GfpAdCacheError;
import com.naver.gfpsdk.internal.AdType;
import com.naver.gfpsdk.internal.BannerAdMutableParam;
import com.naver.gfpsdk.mediation.GfpBannerAdAdapter;

public final class BannerAdMediator extends AdMediator<GfpBannerAdAdapter, BannerAdMutableParam> {
    public static final String TAG2 = "BannerAdMediator";

    @Nullable
    @VisibleForTesting
    public GfpBannerAdViewBase bannerAdView;

    public BannerAdMediator(@NonNull Context context, @NonNull AdParam adParam, @NonNull GfpBannerAdViewBase bannerAdView) {
        super(context, adParam, false);
        this.bannerAdView = bannerAdView;
    }

    @Override
    public AdType getProductType() {
        return AdType.BANNER;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Cleared after super.destroy(), so later calls find null and skip the view.
        bannerAdView = null;
    }

    @Override
    public long getRequestTimeout() {
        // -1 means the view gives no timeout. Only a positive view timeout wins, so 0 or a
        // negative value falls through to the SDK banner default. For example, a view timeout of
        // 5000 returns 5000, and 0 returns the SDK property.
        long timeout = -1;
        if (bannerAdView != null) timeout = bannerAdView.getTimeoutMillis();
        if (timeout > 0) return timeout;
        return GfpSdk.getSdkProperties().getBannerAdRequestTimeout();
    }

    @Override
    public boolean isCustomTimeout() {
        // Follows the same rule as getRequestTimeout: true exactly when the view's positive
        // timeout is the value in use.
        return bannerAdView != null && bannerAdView.getTimeoutMillis() > 0;
    }

    @Override
    public void onPickedAdapter(@NonNull GfpBannerAdAdapter pickedAdapter) {
        // The strategy is set first, so that requestAd() on the next line works with this
        // adapter's strategy.
        adapterProcessor.setAdapterStrategy(new BannerAdapterStrategy(
                pickedAdapter,
                Validate.checkNotNull(mutableParam),
                Validate.checkNotNull(bannerAdView)
        ));
        // Both mutableParam and the view go through Validate.checkNotNull above before the request
        // is started.
        adapterProcessor.requestAd();
    }

    @Override
    public void onFailed(@NonNull GfpError error) {
        NasLogger.w(TAG2, "onFailed: code[%d] subCode[%s] message[%s]", error.getErrorCode(), error.getErrorSubCode(), error.getErrorMessage());

        // After destroy() the view is null, so the failure is only logged.
        if (bannerAdView != null) {
            bannerAdView.notifyFailedToLoad(error);
        }
    }

    @Override
    public void onCacheError(@NonNull GfpAdCacheError error) {

    }

}
