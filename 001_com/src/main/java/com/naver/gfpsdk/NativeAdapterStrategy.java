/*
 * Connects one native mediation adapter to a GfpNativeAdImpl and to the processor listener.
 * requestAd passes the mutable request parameters and the template flag to the adapter, with this
 * object as the callback. On load, the adapter's NativeNormalApi is attached to nativeAd, which is
 * then reported as the result. Every later event is relayed to the listener unchanged, and is
 * dropped when the listener is null.
 */
package com.naver.gfpsdk;

import androidx.annotation.NonNull;

import com.naver.gfpsdk.internal.NativeAdMutableParam;
import com.naver.gfpsdk.mediation.GfpNativeAdAdapter;
import com.naver.gfpsdk.mediation.NativeAdapterListener;
import com.naver.gfpsdk.mediation.NativeNormalApi;

final class NativeAdapterStrategy
    extends AdapterStrategy<GfpNativeAdAdapter>
    implements NativeAdapterListener {

    @NonNull
    public final NativeAdMutableParam requestInfo;
    @NonNull
    public final GfpNativeAdImpl nativeAd;
    /**
     * Kept from the isTemplate constructor argument and passed as the third argument of every
     * adapter request.
     */
    public final boolean requestFlag;

    /**
     *
     * @param adapter    the wrapped Adapter
     * @param requestInfo   the Ad-unit information
     * @param nativeAd   the native-ad to hold and update resources
     * @param isTemplate    flag passed on with the ad request
     */
    public NativeAdapterStrategy(
        @NonNull GfpNativeAdAdapter adapter,
        @NonNull NativeAdMutableParam requestInfo,
        @NonNull GfpNativeAdImpl nativeAd,
        boolean isTemplate) {
        super(adapter);
        this.requestInfo = requestInfo;
        this.nativeAd = nativeAd;
        this.requestFlag = isTemplate;
    }

    @Override
    public void requestAd(@NonNull AdapterProcessorListener adapterProcessorListener,
                   @NonNull String networkCode) {
        super.requestAd(adapterProcessorListener, networkCode);
        // Base-class setup runs first. Only then is the adapter asked for an ad, with this
        // strategy receiving its callbacks.
        adapter.requestAd(requestInfo, this, requestFlag);
    }

    @Override
    public void onAdLoaded(@NonNull GfpNativeAdAdapter adapter, @NonNull NativeNormalApi api) {
        // The api is attached before success is reported because the listener receives nativeAd
        // itself. That object must already hold the adapter's api when it arrives.
        nativeAd.setApi(api);
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onSuccessToLoad(nativeAd);
        }
    }

    @Override
    public void onAdClicked(@NonNull GfpNativeAdAdapter adapter) {
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdClicked();
        }
    }

    @Override
    public void onAdSlotClicked(@NonNull GfpNativeAdAdapter adapter, int slotId) {
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdSlotClicked(slotId);
        }
    }

    @Override
    public void onAdImpression(@NonNull GfpNativeAdAdapter adapter) {
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdImpression();
        }
    }

    @Override
    public void onAdRendered(@NonNull GfpNativeAdAdapter adapter) {
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdRendered();
        }
    }

    @Override
    public void onAdMuted(@NonNull GfpNativeAdAdapter adapter) {
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdMuted();
        }
    }

    @Override
    public void onLoadError(@NonNull GfpNativeAdAdapter adapter, @NonNull GfpError adError) {
        // Errors during loading map to onFailedToLoad, while start errors map to onAdError. This
        // keeps the two failure paths apart for the listener.
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onFailedToLoad(adError);
        }
    }

    @Override
    public void onStartError(@NonNull GfpNativeAdAdapter adapter, @NonNull GfpError adError) {
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdError(adError);
        }
    }

}
