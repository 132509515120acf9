package com.naver.gfpsdk.mediation;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.naver.gfpsdk.GfpBannerAdSize;
import com.naver.gfpsdk.GfpError;

import java.util.Map;

/**
 * Callback interface for Banner Adapter.
 */
public interface BannerAdapterListener {

    /**
     * This method is called when current banner status is 'loaded'.
     *
     * @param adapter       BannerAdapter
     * @param adView        Loaded ad's view
     * @param gfpBannerSize Loaded ad's size, can be null
     */
    void onAdLoaded(@NonNull GfpBannerAdAdapter adapter, @NonNull View adView, @Nullable GfpBannerAdSize gfpBannerSize);

    /**
     * GfpBannerAdAdapter invokes this callback and the ones below only while it is active.
     * onLoadError and onStartError are called without that check.
     */
    void onAdClicked(@NonNull GfpBannerAdAdapter adapter);

    void onAdImpression(@NonNull GfpBannerAdAdapter adapter);

    void onAdRendered(@NonNull GfpBannerAdAdapter adapter);

    void onAdMuted(@NonNull GfpBannerAdAdapter adapter);

    /**
     * data is the same map that was passed to adMetaChanged, forwarded unchanged.
     */
    void onAdMetaChanged(@NonNull GfpBannerAdAdapter adapter, @NonNull Map<String, String> data);

    void onAdSizeChanged(@NonNull GfpBannerAdAdapter adapter, GfpBannerAdSize size);

    /**
     * This method is called when current banner status is 'loadError'.
     *
     * @param adapter   BannerAdapter
     * @param errorInfo Ad error info
     */
    void onLoadError(@NonNull GfpBannerAdAdapter adapter, @NonNull GfpError errorInfo);

    /**
     * This method is called when current banner status is 'startError'.
     *
     * @param adapter   BannerAdapter
     * @param errorInfo Ad error info
     */
    void onStartError(@NonNull GfpBannerAdAdapter adapter, @NonNull GfpError errorInfo);
}
