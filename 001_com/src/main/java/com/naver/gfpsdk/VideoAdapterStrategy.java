/*
 * Bridges a GfpVideoAdAdapter to a BaseInStreamAdManager and to the adapter processor's listener.
 * requestAd starts the adapter with the mutable param and registers this strategy as its listener.
 * The adapter's callbacks then update the manager, and load success, clicks and errors are also
 * reported to the processor listener when one is set.
 */
package com.naver.gfpsdk;

import androidx.annotation.NonNull;

import com.naver.gfpsdk.internal.VideoAdMutableParam;
import com.naver.gfpsdk.mediation.GfpVideoAdAdapter;
import com.naver.gfpsdk.mediation.VideoAdapterListener;

final class VideoAdapterStrategy extends AdapterStrategy<GfpVideoAdAdapter> implements VideoAdapterListener {

    @NonNull
    public final VideoAdMutableParam param;
    /**
     * Receives every playback event, while the processor listener hears only about load success,
     * clicks and errors.
     */
    public final BaseInStreamAdManager adManager;

    public VideoAdapterStrategy(
            @NonNull GfpVideoAdAdapter adapter,
            @NonNull VideoAdMutableParam param,
            @NonNull BaseInStreamAdManager adManager
    ) {
        super(adapter);
        this.param = param;
        this.adManager = adManager;
    }

    @Override
    public void requestAd(@NonNull AdapterProcessorListener adapterProcessorListener, @NonNull String adRequestId) {
        // The base request runs before the adapter is asked, so its setup is complete before the
        // adapter can call back into this strategy.
        super.requestAd(adapterProcessorListener, adRequestId);
        adapter.requestAd(param, this);
    }

    @Override
    public void onAdLoaded(@NonNull GfpVideoAdAdapter adAdapter) {
        // The manager gets the adapter's player controller before the processor hears of the
        // success, and the manager itself is reported as the loaded ad.
        adManager.successToLoad(adAdapter.getPlayerController());
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onSuccessToLoad(adManager);
        }
    }

    @Override
    public void onAdClicked(@NonNull GfpVideoAdAdapter adAdapter) {
        // The manager is told of the click first, then the processor listener if one is set.
        adManager.adClicked();
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdClicked();
        }
    }

    @Override
    public void onAdStarted(@NonNull GfpVideoAdAdapter adAdapter) {
        // Playback events such as start, resume, pause, skip and completion go only to the
        // manager.
        adManager.adStarted();
    }

    @Override
    public void onAdResumed(@NonNull GfpVideoAdAdapter adAdapter) {
        adManager.adResumed();
    }

    @Override
    public void onAdPaused(@NonNull GfpVideoAdAdapter adAdapter) {
        adManager.adPaused();
    }

    @Override
    public void onAdSkipped(@NonNull GfpVideoAdAdapter adAdapter) {
        adManager.adSkipped();
    }

    @Override
    public void onAdCompleted(@NonNull GfpVideoAdAdapter adAdapter) {
        adManager.adCompleted();
    }

    @Override
    public void onLoadError(@NonNull GfpVideoAdAdapter adAdapter, @NonNull GfpError error) {
        // A load error goes only to the processor listener, unlike onStartError, which also tells
        // the manager.
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onFailedToLoad(error);
        }
    }

    @Override
    public void onStartError(@NonNull GfpVideoAdAdapter adAdapter, @NonNull GfpError error) {
        adManager.adError(error);
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdError(error);
        }
    }

}
