/*
 * Connects one interstitial mediation adapter to its ad manager and to the processor listener.
 * requestAd starts a load by handing the stored LoadRequest to the adapter, with this object as
 * the callback. The adapter then reports lifecycle events back here. Each event becomes a notify
 * call on adManager, a listener call, or both.
 */
package com.naver.gfpsdk;

import androidx.annotation.NonNull;

import com.naver.gfpsdk.internal.LoadRequest;
import com.naver.gfpsdk.mediation.GfpInterstitialAdAdapter;
import com.naver.gfpsdk.mediation.InterstitialAdapterListener;

/* package */
final class InterstitialAdapterStrategy
    extends AdapterStrategy<GfpInterstitialAdAdapter>
    implements InterstitialAdapterListener {

    @NonNull
    public final LoadRequest requestInfo;
    @NonNull
    public final GfpInterstitialAdManagerBase adManager;

    /**
     * @param adapter    the wrapped Adapter
     * @param requestInfo   the Ad-unit information
     * @param adManager  the Ad-manager to hold and update resources
     */
    public InterstitialAdapterStrategy(
        @NonNull GfpInterstitialAdAdapter adapter,
        @NonNull LoadRequest requestInfo,
        @NonNull GfpInterstitialAdManagerBase adManager) {
        super(adapter);
        this.requestInfo = requestInfo;
        this.adManager = adManager;
    }

    @Override
    public void requestAd(@NonNull AdapterProcessorListener adapterProcessorListener,
                   @NonNull String networkCode) {
        // The base-class call runs first. Only after it is the adapter asked for an ad, with this
        // strategy registered to receive every callback below.
        super.requestAd(adapterProcessorListener, networkCode);
        adapter.requestAd(requestInfo, this);
    }

    @Override
    public void onAdLoaded(@NonNull final GfpInterstitialAdAdapter adapter) {
        // The manager is marked loaded before the listener hears of success, so code reacting to
        // onSuccessToLoad sees an updated manager. The manager itself is what gets reported as the
        // loaded result.
        adManager.notifyLoaded();
        // The listener may be null; in that case a load only updates the manager.
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onSuccessToLoad(adManager);
        }
    }

    @Override
    public void onAdFailedToLoad(@NonNull final GfpInterstitialAdAdapter adapter, @NonNull GfpError adError) {
        // A load failure is only forwarded: the manager is not notified, and with no listener the
        // error is dropped.
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onFailedToLoad(adError);
        }
    }

    @Override
    public void onAdStarted(@NonNull final GfpInterstitialAdAdapter adapter) {
        // Start and close events go to the manager only and never reach the processor listener.
        adManager.notifyAdStarted();
    }

    @Override
    public void onAdClicked(@NonNull final GfpInterstitialAdAdapter adapter) {
        adManager.notifyAdClicked();
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdClicked();
        }
    }

    @Override
    public void onAdClosed(@NonNull final GfpInterstitialAdAdapter adapter) {
        adManager.notifyAdClosed();
    }

    @Override
    public void onAdFailedToShow(@NonNull final GfpInterstitialAdAdapter adapter,
                                 @NonNull final GfpError adError) {
        // A show failure reaches both sides. The manager gets the error first, then the listener
        // receives it through onAdError rather than onFailedToLoad.
        adManager.notifyShowFailed(adError);
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdError(adError);
        }
    }

}
