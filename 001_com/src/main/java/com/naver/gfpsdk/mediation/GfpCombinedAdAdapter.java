/*
 * Base for adapters whose provider may return either a banner view or a native ad; it records
 * which one arrived in creativeType and tags reported events with it. requestAd stores the banner
 * and native options, the click handler and the listener, then calls internalRequestAd, and
 * preRequestAd checks that both option sets and the listener were set. A banner load saves LOADED
 * and RENDERED at once and observes the banner view. A native load saves only LOADED and leaves
 * rendering and view observation to startTrackingView, trackViewSuccess and untrackView. Success
 * events act only while isActive() is true, while error events always report, falling back to a
 * no-op listener after destroy clears it.
 */
package com.naver.gfpsdk.mediation;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.naver.ads.NasLogger;
import com.naver.ads.util.Validate;
import com.naver.gfpsdk.AdParam;
import com.naver.gfpsdk.EventTrackingStatType;
import com.naver.gfpsdk.GfpBannerAdOptions;
import com.naver.gfpsdk.GfpBannerAdSize;
import com.naver.gfpsdk.GfpError;
import com.naver.gfpsdk.GfpErrorType;
import com.naver.gfpsdk.GfpNativeAdOptions;
import com.naver.gfpsdk.internal.AdFormat;
import com.naver.gfpsdk.internal.EventReporterQueries;
import com.naver.gfpsdk.internal.EventTracker;
import com.naver.gfpsdk.internal.PickedAd;
import com.naver.gfpsdk.internal.UnifiedAdMutableParam;

/**
 * Base class for Combined Adapter.
 */
public abstract class GfpCombinedAdAdapter extends GfpAdAdapter {

    public static final String logTag = "GfpCombinedAdAdapter";

    /**
     * Starts as UNKNOWN and is reset to it on destroy; the matching adLoaded overload sets it to
     * BANNER or NATIVE, and every event report reads it.
     */
    @VisibleForTesting
    public AdFormat creativeType;

    protected GfpBannerAdOptions bannerAdOptions;

    protected GfpNativeAdOptions nativeAdOptions;

    /**
     * Set in requestAd and cleared in destroy; callbacks read it through getAdapterListener, so
     * they never receive null.
     */
    protected CombinedAdapterListener adapterListener;

    public GfpCombinedAdAdapter(
            @NonNull Context context,
            @NonNull AdParam adParam,
            @NonNull PickedAd ad,
            @NonNull EventTracker eventTracker,
            @NonNull Bundle extraParameters) {

        super(context, adParam, ad, eventTracker, extraParameters);
        // Stays UNKNOWN until an adLoaded overload runs while active, so events before then carry
        // no specific format.
        creativeType = AdFormat.UNKNOWN;
    }

    /**
     * Every field is assigned before internalRequestAd runs. Unlike the banner adapter, no layout,
     * host or background-observing settings are copied from the banner options.
     */
    public final void requestAd(@NonNull final UnifiedAdMutableParam p, @NonNull final CombinedAdapterListener l) {
        bannerAdOptions = p.getBannerAdOptions();
        nativeAdOptions = p.getNativeAdOptions();
        clickHandler = p.getClickHandler();
        adapterListener = l;
        internalRequestAd();
    }

    /**
     * Overrides must call super. This throws via Validate if the banner options, the native
     * options or the listener is missing.
     */
    @CallSuper
    @Override
    public void preRequestAd() throws Exception {
        super.preRequestAd();
        Validate.checkNotNull(bannerAdOptions, "Banner ad options is null.");
        Validate.checkNotNull(nativeAdOptions, "Native ad options is null.");
        Validate.checkNotNull(adapterListener, "Adapter listener is null.");
    }

    /**
     * After destroy, getCreativeType returns UNKNOWN again and callbacks go to the no-op listener.
     */
    @CallSuper
    @Override
    public void destroy() {
        super.destroy();
        adapterListener = null;
        creativeType = AdFormat.UNKNOWN;
    }

    @Nullable
    public abstract View getBannerAdView();

    @Nullable
    public abstract GfpBannerAdSize getBannerAdSize();

    /**
     * Attachment is forwarded to adAttached, which fires ATTACHED only while active; subclasses
     * may override this hook.
     */
    @Override
    public void onAttached() {
        adAttached();
    }

    /**
     * Final, so every viewable signal goes through adViewableImpression.
     */
    @Override
    public final void onActiveView() {
        adViewableImpression();
    }

    public final AdFormat getCreativeType() {
        return creativeType;
    }

    /**
     * REQUESTED_TO_PROVIDER is fired without any query data.
     */
    public final void adRequested() {
        NasLogger.i(logTag, createEventLogMessage("adRequested"));
        if (isActive()) {
            fireEvent(AdapterEventType.REQUESTED_TO_PROVIDER, null);
        }
    }

    /**
     * Banner overload. creativeType becomes BANNER before the null-view check, so a no-fill still
     * leaves BANNER recorded. With a view, the state goes to LOADED and then RENDERED, observation
     * starts, and the listener receives the view and size. When inactive, only the ack impression
     * is tracked, carrying whatever creativeType held before, for example UNKNOWN if nothing has
     * loaded yet.
     */
    public final void adLoaded() {
        NasLogger.i(logTag, createEventLogMessage("adLoaded[Banner]"));
        if (isActive()) {
            creativeType = AdFormat.BANNER;
            if (getBannerAdView() == null) {
                adError(GfpError.invoke(GfpErrorType.LOAD_NO_FILL_ERROR, "GFP_NO_FILL", "Banner ad view is null."));
                return;
            }
            saveState(AdapterState.LOADED);
            saveState(AdapterState.RENDERED);
            startViewObserver(getBannerAdView());
            getAdapterListener().onAdLoaded(this, getBannerAdView(), getBannerAdSize());
        }
        // Bundle.getLong yields 0 when adcall_response_time is absent from extraParameters.
        eventReporter.trackAckImpression(new EventReporterQueries.Builder()
                .setResponseTimeMillis(getAckImpressionTimeMillis())
                .setCreativeType(creativeType)
                .setBannerAdSize(getBannerAdSize())
                .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
                .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
                .setEventTrackingStatType(EventTrackingStatType.NORMAL)
                .build());
    }

    /**
     * Native overload. Only LOADED is saved here, and RENDERED waits for startTrackingView. Its
     * ack impression carries no banner size.
     */
    public final void adLoaded(NativeNormalApi nativeAdResponse) {
        NasLogger.i(logTag, createEventLogMessage(String.format("adLoaded[%s]", getCreativeType())));
        if (isActive()) {
            creativeType = AdFormat.NATIVE;
            saveState(AdapterState.LOADED);
            getAdapterListener().onAdLoaded(this, nativeAdResponse);
        }
        eventReporter.trackAckImpression(new EventReporterQueries.Builder()
                .setResponseTimeMillis(getAckImpressionTimeMillis())
                .setCreativeType(creativeType)
                .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
                .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
                .setEventTrackingStatType(EventTrackingStatType.NORMAL)
                .build());
    }

    /**
     * Parent click handling runs first. CLICKED is then fired with the current creative type and
     * the banner size, which for a native ad is whatever getBannerAdSize returns.
     */
    @Override
    public final void adClicked() {
        NasLogger.i(logTag, createEventLogMessage(String.format("adClicked[%s]", getCreativeType())));
        if (isActive()) {
            super.adClicked();
            fireEvent(AdapterEventType.CLICKED, new EventReporterQueries.Builder()
                    .setCreativeType(getCreativeType())
                    .setBannerAdSize(getBannerAdSize())
                    .build());
            getAdapterListener().onAdClicked(this);
        }
    }

    /**
     * Tags ATTACHED with the current creative type, so an attach before any load reports UNKNOWN.
     */
    public final void adAttached() {
        NasLogger.i(logTag, createEventLogMessage(String.format("adAttached[%s]", getCreativeType())));
        if (isActive()) {
            fireEvent(AdapterEventType.ATTACHED, new EventReporterQueries.Builder()
                    .setCreativeType(getCreativeType())
                    .setBannerAdSize(getBannerAdSize())
                    .build());
        }
    }

    /**
     * Unlike the banner adapter's version, this returns nothing, so callers cannot tell whether
     * the event fired.
     */
    public final void adRenderedImpression() {
        NasLogger.i(logTag, createEventLogMessage(String.format("adRenderedImpression[%s]", getCreativeType())));
        if (isActive()) {
            fireEvent(AdapterEventType.OCCURRED_RENDERED_IMPRESSION, new EventReporterQueries.Builder()
                    .setCreativeType(getCreativeType())
                    .setBannerAdSize(getBannerAdSize())
                    .build());

            getAdapterListener().onAdRendered(this);
        }
    }

    /**
     * Reached through onActiveView. Fires OCCURRED_VIEWABLE_IMPRESSION and then onAdImpression,
     * only while active.
     */
    @VisibleForTesting
    public void adViewableImpression() {
        NasLogger.i(logTag, createEventLogMessage(String.format("adViewableImpression[%s]", getCreativeType())));
        if (isActive()) {
            fireEvent(AdapterEventType.OCCURRED_VIEWABLE_IMPRESSION, new EventReporterQueries.Builder()
                    .setCreativeType(getCreativeType())
                    .setBannerAdSize(getBannerAdSize())
                    .build());

            getAdapterListener().onAdImpression(this);
        }
    }

    /**
     * Native ads reach RENDERED here rather than in adLoaded.
     */
    public final void startTrackingView() {
        NasLogger.i(logTag, createEventLogMessage(String.format("startTrackingView[%s]", getCreativeType())));
        if (isActive()) {
            saveState(AdapterState.RENDERED);
        }
    }

    /**
     * Fires TRACKED_VIEW before starting the observer on the given view. For native ads, this is
     * the only place in this class where observation begins.
     */
    public final void trackViewSuccess(@NonNull View view) {
        NasLogger.i(logTag, createEventLogMessage(String.format("trackViewSuccess[%s]", getCreativeType())));
        if (isActive()) {
            fireEvent(AdapterEventType.TRACKED_VIEW, null);
            startViewObserver(view);
        }
    }

    /**
     * Pauses observation before firing UNTRACKED_VIEW, the reverse of the order used in
     * trackViewSuccess.
     */
    public final void untrackView() {
        NasLogger.i(logTag, createEventLogMessage(String.format("untrackView[%s]", getCreativeType())));
        if (isActive()) {
            pauseViewObserver();
            fireEvent(AdapterEventType.UNTRACKED_VIEW, null);
        }
    }

    /**
     * There is no isActive check here. The error event always fires and the listener is always
     * called, reaching the no-op listener after destroy.
     */
    @Override
    public void adLoadError(@NonNull GfpError error) {
        fireErrorEvent(AdapterErrorType.OCCURRED_LOAD_ERROR, new EventReporterQueries.Builder()
                .setResponseTimeMillis(getLoadErrorTimeMillis())
                .setError(error)
                .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
                .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
                .build());

        getAdapterListener().onLoadError(this, error);
    }

    /**
     * Mirrors adLoadError, but is tagged as a start error and uses the start-error timing.
     */
    @Override
    public void adStartError(@NonNull GfpError error) {
        fireErrorEvent(AdapterErrorType.OCCURRED_START_ERROR, new EventReporterQueries.Builder()
                .setResponseTimeMillis(getStartErrorTimeMillis())
                .setError(error)
                .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
                .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
                .build());

        getAdapterListener().onStartError(this, error);
    }

    /**
     * Never returns null. A null field, either before requestAd or after destroy, is replaced with
     * a listener whose methods all do nothing, and that listener is stored for later calls.
     */
    @VisibleForTesting
    public final CombinedAdapterListener getAdapterListener() {
        if (adapterListener == null) {
            adapterListener = new CombinedAdapterListener() {
                @Override
                public void onAdLoaded(@NonNull GfpCombinedAdAdapter adapter, @NonNull View view, @Nullable GfpBannerAdSize size) {
                    // NO OP
                }

                @Override
                public void onAdLoaded(@NonNull GfpCombinedAdAdapter adapter, @NonNull NativeNormalApi nativeAdResponse) {
                    // NO OP
                }

                @Override
                public void onAdClicked(@NonNull GfpCombinedAdAdapter adapter) {
                    // NO OP
                }

                @Override
                public void onAdImpression(@NonNull GfpCombinedAdAdapter adapter) {
                    // NO OP
                }

                @Override
                public void onAdRendered(@NonNull GfpCombinedAdAdapter adapter) {
                    // NO OP
                }

                @Override
                public void onLoadError(@NonNull GfpCombinedAdAdapter adapter, @NonNull GfpError errorInfo) {
                    // NO OP
                }

                @Override
                public void onStartError(@NonNull GfpCombinedAdAdapter adapter, @NonNull GfpError errorInfo) {
                    // NO OP
                }
            };
        }
        return adapterListener;
    }
}
