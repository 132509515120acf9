/*
 * Connects one native-simple mediation adapter to a GfpNativeSimpleAdImpl and to the processor
 * listener. requestAd hands the mutable request parameters and the template flag to the adapter,
 * with this object registered as the callback. When loading succeeds, the adapter's
 * NativeSimpleApi is stored on nativeSimpleAd, and that ad object becomes the reported result.
 * Clicks, impressions, rendering, muting, errors and expandable-ad events are then relayed to the
 * listener unchanged, and are silently dropped when no listener is set.
 */
package com.naver.gfpsdk;

import androidx.annotation.NonNull;

import com.naver.gfpsdk.internal.NativeSimpleAdMutableParam;
import com.naver.gfpsdk.mediation.GfpNativeSimpleAdAdapter;
import com.naver.gfpsdk.mediation.NativeSimpleAdapterListener;
import com.naver.gfpsdk.mediation.NativeSimpleApi;

final class NativeSimpleAdapterStrategy
    extends AdapterStrategy<GfpNativeSimpleAdAdapter>
    implements NativeSimpleAdapterListener {

    @NonNull
    public final NativeSimpleAdMutableParam requestInfo;
    @NonNull
    public final GfpNativeSimpleAdImpl nativeSimpleAd;
    /**
     * Copied from the isTemplate constructor argument and sent as the third argument of each
     * adapter request.
     */
    public final boolean requestFlag;

    /**
     *
     * @param adapter    the wrapped Adapter
     * @param requestInfo   the Ad-unit information
     * @param nativeSimpleAd   the native-simple-ad to hold and update resources
     * @param isTemplate    flag passed on with the ad request
     */
    public NativeSimpleAdapterStrategy(
        @NonNull GfpNativeSimpleAdAdapter adapter,
        @NonNull NativeSimpleAdMutableParam requestInfo,
        @NonNull GfpNativeSimpleAdImpl nativeSimpleAd,
        boolean isTemplate) {
        super(adapter);
        this.requestInfo = requestInfo;
        this.nativeSimpleAd = nativeSimpleAd;
        this.requestFlag = isTemplate;
    }

    @Override
    public void requestAd(@NonNull AdapterProcessorListener adapterProcessorListener,
                   @NonNull String networkCode) {
        super.requestAd(adapterProcessorListener, networkCode);
        // The base-class call happens first, and the adapter request follows it, with this
        // strategy as the receiver of all adapter callbacks.
        adapter.requestAd(requestInfo, this, requestFlag);
    }

    @Override
    public void onAdLoaded(@NonNull GfpNativeSimpleAdAdapter adapter, @NonNull NativeSimpleApi api) {
        // Setting the api before notifying matters because the listener is handed nativeSimpleAd
        // itself, which must already carry the adapter's api.
        nativeSimpleAd.setApi(api);
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onSuccessToLoad(nativeSimpleAd);
        }
    }

    @Override
    public void onAdClicked(@NonNull GfpNativeSimpleAdAdapter adapter) {
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdClicked();
        }
    }

    @Override
    public void onAdImpression(@NonNull GfpNativeSimpleAdAdapter adapter) {
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdImpression();
        }
    }

    @Override
    public void onAdRendered(@NonNull GfpNativeSimpleAdAdapter adapter) {
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdRendered();
        }
    }

    @Override
    public void onAdMuted(@NonNull GfpNativeSimpleAdAdapter adapter) {
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdMuted();
        }
    }

    @Override
    public void onLoadError(@NonNull GfpNativeSimpleAdAdapter adapter,
                            @NonNull GfpError adError) {
        // A failure while loading is reported as onFailedToLoad, unlike onStartError below, which
        // uses onAdError.
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onFailedToLoad(adError);
        }
    }

    @Override
    public void onStartError(@NonNull GfpNativeSimpleAdAdapter adapter,
                             @NonNull GfpError adError) {
        // Start errors arrive after a load and reach the listener as general ad errors.
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onAdError(adError);
        }
    }

    @Override
    public void onExpandableAdEvent(@NonNull GfpNativeSimpleAdAdapter adapter,
                                    @NonNull ExpandableAdEvent adEvent) {
        // Expandable-ad events pass through as the same ExpandableAdEvent object; this strategy
        // neither inspects the event nor updates nativeSimpleAd for it.
        if (adapterProcessorListener != null) {
            adapterProcessorListener.onExpandableAdEvent(adEvent);
        }
    }
}
