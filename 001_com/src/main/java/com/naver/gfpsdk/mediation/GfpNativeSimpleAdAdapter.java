/*
 * Base adapter for a native simple ad, which connects a provider's NativeSimpleApi to the SDK's
 * event reporting and to a NativeSimpleAdapterListener. requestAd stores the options, click
 * handler, interest listener, listener and cache mode, then starts the request through
 * internalRequestAd. The provider reports back through the Callback methods: onPrepared picks the
 * cached or loaded path, and the view-tracking callbacks move the state to RENDERED, start or
 * pause the view observer and keep a weak reference to the tracked view. Most event methods log,
 * then act only while isActive() by firing a tracking event and forwarding to the listener.
 * destroy drops the listeners, the resolve result and the tracked view.
 */
package com.naver.gfpsdk.mediation;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.naver.ads.NasLogger;
import com.naver.ads.util.Validate;
import com.naver.gfpsdk.AdParam;
import com.naver.gfpsdk.EventTrackingStatType;
import com.naver.gfpsdk.ExpandableAdEvent;
import com.naver.gfpsdk.GfpError;
import com.naver.gfpsdk.GfpNativeSimpleAdOptions;
import com.naver.gfpsdk.UserShowInterestListener;
import com.naver.gfpsdk.internal.AdFormat;
import com.naver.gfpsdk.internal.AutoPlayConfig;
import com.naver.gfpsdk.internal.EventReporterQueries;
import com.naver.gfpsdk.internal.EventTracker;
import com.naver.gfpsdk.internal.NativeSimpleAdMutableParam;
import com.naver.gfpsdk.internal.PickedAd;

import java.lang.ref.WeakReference;

public abstract class GfpNativeSimpleAdAdapter extends GfpAdAdapter implements NativeSimpleApi.Callback {

    public static final String TAG8 = "GfpNativeSimpleAdAdapter";

    /**
     * Taken from the request param in requestAd; preRequestAd rejects the request while it is
     * still null.
     */
    protected GfpNativeSimpleAdOptions nativeSimpleAdOptions;
    @Nullable
    protected UserShowInterestListener userShowInterestListener;

    @VisibleForTesting
    public NativeSimpleAdapterListener adapterListener;

    /**
     * Never null once the constructor returns; it is either the parcelable from mediationExtra or
     * a default instance.
     */
    protected AutoPlayConfig autoPlayConfig;

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public NativeAdResolveResult adResolveResult;

    /**
     * Chooses the path in onPrepared: true goes to adCached, which skips the ack-impression
     * report, and false goes to adLoaded.
     */
    protected boolean diskCacheMode;

    /**
     * Held weakly so the adapter does not keep the ad view alive. It is set in onTrackViewSuccess
     * and cleared in onUntrackView and destroy.
     */
    @VisibleForTesting
    @Nullable
    public WeakReference<View> trackedView = null;

    public GfpNativeSimpleAdAdapter(
        @NonNull Context context,
        @NonNull AdParam adParam,
        @NonNull PickedAd adAdapterInfo,
        @NonNull EventTracker eventTracker,
        @NonNull Bundle mediationExtra
    ) {
        super(context, adParam, adAdapterInfo, eventTracker, mediationExtra);
        // The default is also used when the key is present but maps to null, because the null
        // check below runs in both cases.
        if (mediationExtra.containsKey("video_auto_play_config")) {
            autoPlayConfig = mediationExtra.getParcelable("video_auto_play_config");
        }
        if (autoPlayConfig == null) {
            autoPlayConfig = new AutoPlayConfig();
        }
    }

    /**
     * Every field is assigned before internalRequestAd runs. preRequestAd fails if the options or
     * the listener is null at that point.
     */
    public final void requestAd(
        @NonNull NativeSimpleAdMutableParam nativeSimpleParam,
        @NonNull NativeSimpleAdapterListener adapterListener,
        boolean diskCacheMode
    ) {
        this.nativeSimpleAdOptions = nativeSimpleParam.getNativeSimpleAdOptions();
        this.clickHandler = nativeSimpleParam.getClickHandler();
        this.userShowInterestListener = nativeSimpleParam.getUserShowInterestListener();
        this.adapterListener = adapterListener;
        // Copies the option into the inherited flag, so background observing follows the options
        // of this request.
        this.activateObservingOnBackground = nativeSimpleAdOptions.isActivateObservingOnBackground();
        this.diskCacheMode = diskCacheMode;
        internalRequestAd();
    }

    @CallSuper
    @Override
    public void preRequestAd() throws Exception {
        super.preRequestAd();
        // A null options or listener stops the request with the given message before anything is
        // sent to the provider.
        Validate.checkNotNull(nativeSimpleAdOptions, "Native simple ad options is null.");
        Validate.checkNotNull(adapterListener, "Adapter listener is null.");
    }

    @CallSuper
    @Override
    public void destroy() {
        // After these fields are nulled, getAdapterListener hands out a fresh no-op listener, so
        // late provider callbacks still have a target.
        super.destroy();
        adapterListener = null;
        userShowInterestListener = null;
        adResolveResult = null;
        if (trackedView != null) {
            View view = trackedView.get();
            // Empties the tracked container of its children. If the view was already collected or
            // is not a ViewGroup, only the reference is released.
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).removeAllViews();
            }
            trackedView.clear();
            trackedView = null;
        }
    }

    @Nullable
    @Override
    public UserShowInterestListener getUserShowInterestListener() {
        return userShowInterestListener;
    }

    @Override
    public void onAttached() {
        adAttached();
    }

    @Override
    public final void onActiveView() {
        adViewableImpression();
    }

    public final void adRequested() {
        NasLogger.i(TAG8, createEventLogMessage("adRequested"));
        // The log is always written, but the REQUESTED_TO_PROVIDER event is fired only for an
        // active adapter and carries no extra queries.
        if (isActive()) {
            fireEvent(AdapterEventType.REQUESTED_TO_PROVIDER, null);
        }
    }

    public final void adLoaded(@NonNull NativeSimpleApi nativeSimpleApi) {
        NasLogger.i(TAG8, createEventLogMessage("adLoaded"));
        if (isActive()) {
            saveState(AdapterState.LOADED);
            getAdapterListener().onAdLoaded(this, nativeSimpleApi);
        }
        // Runs even when the adapter is no longer active, so the ack impression is reported for
        // every load. The adcall_response_time value comes from a Bundle, which gives 0 when the
        // key is absent.
        eventReporter.trackAckImpression(
            new EventReporterQueries.Builder()
                .setResponseTimeMillis(getAckImpressionTimeMillis())
                .setCreativeType(AdFormat.NATIVE)
                .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
                .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
                .setEventTrackingStatType(EventTrackingStatType.NORMAL)
                .setNativeAdResolveResult(adResolveResult)
                .build()
        );
    }

    /**
     * Same state change and listener call as adLoaded, but with no ack-impression report;
     * onPrepared uses it when diskCacheMode is set.
     */
    public final void adCached(@NonNull NativeSimpleApi nativeSimpleApi) {
        NasLogger.i(TAG8, createEventLogMessage("adCached"));
        if (isActive()) {
            saveState(AdapterState.LOADED);
            getAdapterListener().onAdLoaded(this, nativeSimpleApi);
        }
    }

    @Override
    public final void adClicked() {
        NasLogger.i(TAG8, createEventLogMessage("adClicked"));
        if (isActive()) {
            // The base click handling runs first, then the CLICKED event with the resolve result,
            // then the listener.
            super.adClicked();
            fireEvent(AdapterEventType.CLICKED, new EventReporterQueries.Builder()
                .setCreativeType(AdFormat.NATIVE)
                .setNativeAdResolveResult(adResolveResult)
                .build());
            getAdapterListener().onAdClicked(this);
        }
    }

    @VisibleForTesting
    public void adAttached() {
        NasLogger.i(TAG8, createEventLogMessage("adAttached"));
        if (isActive()) {
            fireEvent(AdapterEventType.ATTACHED, new EventReporterQueries.Builder()
                .setCreativeType(AdFormat.NATIVE)
                .setNativeAdResolveResult(adResolveResult)
                .build());
        }
    }

    /**
     * Reports the rendered impression with the resolve result and then tells the listener the ad
     * was rendered.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void adRenderedImpression() {
        NasLogger.i(TAG8, createEventLogMessage("adRenderedImpression"));
        if (isActive()) {
            fireEvent(AdapterEventType.OCCURRED_RENDERED_IMPRESSION, new EventReporterQueries.Builder()
                .setCreativeType(AdFormat.NATIVE)
                .setNativeAdResolveResult(adResolveResult)
                .build());
            getAdapterListener().onAdRendered(this);
        }
    }

    @VisibleForTesting
    public void adViewableImpression() {
        NasLogger.i(TAG8, createEventLogMessage("adViewableImpression"));
        if (isActive()) {
            fireEvent(AdapterEventType.OCCURRED_VIEWABLE_IMPRESSION, new EventReporterQueries.Builder()
                .setCreativeType(AdFormat.NATIVE)
                .setNativeAdResolveResult(adResolveResult)
                .build());
            getAdapterListener().onAdImpression(this);
        }
    }

    public final void adMuted() {
        NasLogger.i(TAG8, createEventLogMessage("adMuted"));
        if (isActive()) {
            // Unlike the click and impression events, the mute and privacy events carry no resolve
            // result.
            fireEvent(AdapterEventType.MUTED, new EventReporterQueries.Builder()
                .setCreativeType(AdFormat.NATIVE)
                .build());
            getAdapterListener().onAdMuted(this);
        }
    }

    public final void privacyClicked() {
        NasLogger.i(TAG8, createEventLogMessage("privacyClicked"));
        if (isActive()) {
            fireEvent(AdapterEventType.PRIVACY_CLICKED, new EventReporterQueries.Builder()
                .setCreativeType(AdFormat.NATIVE)
                .build());
        }
    }

    /**
     * The event type name is added to the log message. No tracking event is fired; the event only
     * goes to the listener.
     */
    public final void expandableAdEventFired(ExpandableAdEvent expandableAdEvent) {
        NasLogger.i(
            TAG8,
            createEventLogMessage("expandableAdEvent") + expandableAdEvent.getType().name()
        );
        if (isActive()) {
            getAdapterListener().onExpandableAdEvent(this, expandableAdEvent);
        }
    }

    public void startTrackingView() {
        NasLogger.i(TAG8, createEventLogMessage("startTrackingView"));
        if (isActive()) {
            // Moving to RENDERED here means the state changes as soon as tracking starts, before
            // trackViewSuccess confirms the view.
            saveState(AdapterState.RENDERED);
        }
    }

    public void trackViewSuccess(@NonNull View view) {
        NasLogger.i(TAG8, createEventLogMessage("trackViewSuccess"));
        if (isActive()) {
            fireEvent(AdapterEventType.TRACKED_VIEW, null);
            // Viewability observation begins on the confirmed view; untrackView pauses it again.
            startViewObserver(view);
        }
    }

    @VisibleForTesting
    public void untrackView() {
        NasLogger.i(TAG8, createEventLogMessage("untrackView"));
        if (isActive()) {
            // The observer is paused before UNTRACKED_VIEW is fired, so no impression check runs
            // on a view that is no longer tracked.
            pauseViewObserver();
            fireEvent(AdapterEventType.UNTRACKED_VIEW, null);
        }
    }

    @Override
    public void adLoadError(@NonNull GfpError error) {
        fireErrorEvent(AdapterErrorType.OCCURRED_LOAD_ERROR, new EventReporterQueries.Builder()
            .setResponseTimeMillis(getLoadErrorTimeMillis())
            .setNativeAdResolveResult(adResolveResult)
            .setError(error)
            .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
            .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
            .build()
        );
        getAdapterListener().onLoadError(this, error);
    }

    @Override
    public void adStartError(@NonNull GfpError error) {
        fireErrorEvent(AdapterErrorType.OCCURRED_START_ERROR, new EventReporterQueries.Builder()
            .setResponseTimeMillis(getStartErrorTimeMillis())
            .setNativeAdResolveResult(adResolveResult)
            .setError(error)
            .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
            .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
            .build()
        );
        getAdapterListener().onStartError(this, error);
    }

    /**
     * Fires without logging, without an isActive() check and with an empty query set.
     */
    public final void lazyRenderMediaFailed() {
        fireEvent(AdapterEventType.LAZY_RENDER_MEDIA_FAILED, new EventReporterQueries.Builder().build());
    }

    public NativeSimpleAdapterListener getAdapterListener() {
        // Initialize null object if the client didn't register
        if (adapterListener == null) {
            // The no-op listener is stored in the field, so later calls reuse it instead of
            // building a new one.
            adapterListener = new NativeSimpleAdapterListener() {
                @Override
                public void onAdLoaded(@NonNull GfpNativeSimpleAdAdapter adapter, @NonNull NativeSimpleApi nativeSimpleApi) {
                    // Do nothing
                }

                @Override
                public void onAdClicked(@NonNull GfpNativeSimpleAdAdapter adapter) {
                    // Do nothing
                }

                @Override
                public void onAdImpression(@NonNull GfpNativeSimpleAdAdapter adapter) {
                    // Do nothing
                }

                @Override
                public void onAdRendered(@NonNull GfpNativeSimpleAdAdapter adapter) {
                    // Do nothing
                }

                @Override
                public void onAdMuted(@NonNull GfpNativeSimpleAdAdapter adapter) {
                    // Do nothing
                }

                @Override
                public void onLoadError(@NonNull GfpNativeSimpleAdAdapter adapter, @NonNull GfpError gfpError) {
                    // Do nothing
                }

                @Override
                public void onStartError(@NonNull GfpNativeSimpleAdAdapter adapter, @NonNull GfpError gfpError) {
                    // Do nothing
                }

                @Override
                public void onExpandableAdEvent(@NonNull GfpNativeSimpleAdAdapter adapter, @NonNull ExpandableAdEvent expandableAdEvent) {
                    // Do nothing
                }
            };
        }
        return adapterListener;
    }

    // region [NativeSimpleApi.Callback]
    @Override
    public void onPrepared(@NonNull NativeSimpleApi nativeSimpleApi) {
        // Example: with diskCacheMode true the ad is marked LOADED and passed to the listener, but
        // no ack impression is tracked.
        if (diskCacheMode) {
            adCached(nativeSimpleApi);
        } else {
            adLoaded(nativeSimpleApi);
        }
    }

    @Override
    public void onStartTrackingView() {
        startTrackingView();
    }

    @Override
    public void onTrackViewSuccess(@NonNull View view) {
        trackViewSuccess(view);
        // The reference is stored after trackViewSuccess, even if that method skipped its work
        // because the adapter was inactive.
        trackedView = new WeakReference<>(view);
    }

    @Override
    public void onUntrackView() {
        untrackView();
        // Clearing the reference here stops destroy from emptying a view that the provider has
        // already released.
        if (trackedView != null) {
            trackedView.clear();
            trackedView = null;
        }
    }

    @Override
    public void onApiError(@NonNull GfpError error) {
        NasLogger.w(
            TAG8,
            "onTrackViewFailed: code[%d] subCode[%s] message[%s]",
            error.getErrorCode(),
            error.getErrorSubCode(),
            error.getErrorMessage()
        );
        // The code, sub-code and message are logged first, then the error is passed to the
        // inherited adError.
        adError(error);
    }
    // endregion
}
