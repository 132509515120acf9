/*
 * Mediates an interstitial load for one manager. The adapter picked during mediation is wrapped in
 * an InterstitialAdapterStrategy and asked to load. Load failures go to the manager's
 * notifyLoadFailed, and show, isLoaded and isAdInvalidated are passed to the current adapter.
 * destroy detaches the manager, after which failures are no longer reported.
 */
package com.naver.gfpsdk;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.naver.ads.NasLogger;
import com.naver.ads.util.Validate;
import com.naver.gfpsdk.caching.GfpAdCacheError;
import com.naver.gfpsdk.internal.AdType;
import com.naver.gfpsdk.internal.LoadRequest;
import com.naver.gfpsdk.mediation.GfpInterstitialAdAdapter;

final class InterstitialAdMediator extends AdMediator<GfpInterstitialAdAdapter, LoadRequest> {

    public static final String TAG3 = "InterstitialAdMediator";
    @Nullable
    public GfpInterstitialAdManagerBase interstitialManager;

    public InterstitialAdMediator(@NonNull Context context, @NonNull AdParam adParam,
                           @NonNull GfpInterstitialAdManagerBase interstitialManager) {
        super(context, adParam, false);
        this.interstitialManager = interstitialManager;
    }

    @Override
    public void destroy() {
        super.destroy();
        interstitialManager = null;
    }

    @Override
    public AdType getProductType() {
        return AdType.INTERSTITIAL;
    }

    @Override
    public long getRequestTimeout() {
        // A timeout above zero set on the manager wins; otherwise the SDK-wide interstitial
        // timeout is used. For example, 5000 gives 5000, while 0, or a detached manager (-1),
        // falls back to the SDK value.
        long timeout = interstitialManager != null ? interstitialManager.getTimeoutMillis() : -1L;
        if (timeout > 0L) return timeout;
        return GfpSdk.getSdkProperties().getInterstitialAdRequestTimeout();
    }

    @Override
    public boolean isCustomTimeout() {
        // Uses the same above-zero test as getRequestTimeout, so the two always agree on whether
        // the manager's value is used.
        return interstitialManager != null && interstitialManager.getTimeoutMillis() > 0L;
    }

    @Override
    public void onFailed(@NonNull GfpError error) {
        NasLogger.w(TAG3, "onFailed: code[%d] subCode[%s] message[%s]", error.getErrorCode(), error.getErrorSubCode(), error.getErrorMessage());
        if (interstitialManager != null) {
            interstitialManager.notifyLoadFailed(error);
        }
    }

    @Override
    public void onCacheError(@NonNull GfpAdCacheError error) {
    }

    @Override
    public void onPickedAdapter(@NonNull GfpInterstitialAdAdapter pickedAdapter) {
        // Both mutableParam and the manager pass through Validate.checkNotNull, so this step
        // expects a request in progress and a manager that has not been detached by destroy.
        this.adapterProcessor.setAdapterStrategy(new InterstitialAdapterStrategy(pickedAdapter, Validate.checkNotNull(mutableParam), Validate.checkNotNull(interstitialManager)));
        this.adapterProcessor.requestAd();
    }

    public boolean showAd(@NonNull Activity activity) {
        // Returns false when no adapter has been picked yet or the current one is not an
        // interstitial adapter.
        if (!(adapterProcessor.getAdapter() instanceof GfpInterstitialAdAdapter)) return false;

        try {
            return ((GfpInterstitialAdAdapter) adapterProcessor.getAdapter()).showAd(activity);
        } catch (Exception e) {
            // An exception from the adapter becomes an INTERSTITIAL_RENDERING_ERROR for the
            // manager and false for the caller. If the manager is already detached, the error is
            // only logged.
            if (interstitialManager != null) {
                interstitialManager.notifyShowFailed(GfpError.invoke(GfpErrorType.INTERSTITIAL_RENDERING_ERROR, "GFP_FAILED_TO_RENDER_INTERSTITIAL_AD",
                        e.getMessage(), EventTrackingStatType.ERROR));
            } else {
                NasLogger.e(TAG3, "Failed to show interstitial ad. Because the InterstitialAdManager is null, error is not passed to the callback and are only logged");
            }
            return false;
        }
    }

    public boolean isLoaded() {
        // False unless an interstitial adapter is current and reports itself loaded;
        // isAdInvalidated applies the same guard.
        return adapterProcessor.getAdapter() instanceof GfpInterstitialAdAdapter && ((GfpInterstitialAdAdapter) adapterProcessor.getAdapter()).isLoaded();
    }

    public boolean isAdInvalidated() {
        return adapterProcessor.getAdapter() instanceof GfpInterstitialAdAdapter && ((GfpInterstitialAdAdapter) adapterProcessor.getAdapter()).isAdInvalidated();
    }

}
