package com.naver.gfpsdk.mediation;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.naver.gfpsdk.GfpBannerAdSize;
import com.naver.gfpsdk.GfpError;

/**
 * Callback interface for Combined Adapter.
 */
public interface CombinedAdapterListener {

    /**
     * Banner variant. The adapter sets creativeType to BANNER and saves LOADED and RENDERED before
     * calling it. gfpBannerSize may be null.
     */
    void onAdLoaded(@NonNull GfpCombinedAdAdapter adapter, @NonNull View bannerAdView,
            @Nullable GfpBannerAdSize gfpBannerSize);

    /**
     * Native variant. The adapter sets creativeType to NATIVE and saves only LOADED. RENDERED
     * follows later from startTrackingView.
     */
    void onAdLoaded(@NonNull GfpCombinedAdAdapter adapter, @NonNull NativeNormalApi nativeAdResponse);

    void onAdClicked(@NonNull GfpCombinedAdAdapter adapter);

    void onAdImpression(@NonNull GfpCombinedAdAdapter adapter);

    void onAdRendered(@NonNull GfpCombinedAdAdapter adapter);

    /**
     * This method is called when current ad status is 'loadError'.
     *
     * @param adapter   CombinedAdapter
     * @param errorInfo Ad error info
     */
    void onLoadError(@NonNull GfpCombinedAdAdapter adapter, @NonNull GfpError errorInfo);

    /**
     * This method is called when current ad status is 'startError'.
     *
     * @param adapter   CombinedAdapter
     * @param errorInfo Ad error info
     */
    void onStartError(@NonNull GfpCombinedAdAdapter adapter, @NonNull GfpError errorInfo);
}
