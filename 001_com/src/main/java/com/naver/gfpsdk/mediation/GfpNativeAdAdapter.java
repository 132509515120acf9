/*
 * Connects a mediated native ad network to a common lifecycle. requestAd stores the options, click
 * handler, interest listener and cache mode, then starts the request, and the network's
 * NativeNormalApi reports back through the Callback methods implemented here. Those callbacks
 * route to the ad* and tracking methods, which, while isActive() holds, record state, fire tracker
 * events and notify the NativeAdapterListener. State becomes LOADED when the ad is prepared and
 * RENDERED when view tracking starts. Only a weak reference to the tracked view is kept, and
 * destroy detaches the inner ad view from it.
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
import com.naver.ads.util.ViewUtils;
import com.naver.gfpsdk.AdParam;
import com.naver.gfpsdk.EventTrackingStatType;
import com.naver.gfpsdk.GfpError;
import com.naver.gfpsdk.GfpNativeAdOptions;
import com.naver.gfpsdk.GfpNativeAdView;
import com.naver.gfpsdk.UserShowInterestListener;
import com.naver.gfpsdk.internal.AdFormat;
import com.naver.gfpsdk.internal.AutoPlayConfig;
import com.naver.gfpsdk.internal.EventReporterQueries;
import com.naver.gfpsdk.internal.EventTracker;
import com.naver.gfpsdk.internal.NativeAdMutableParam;
import com.naver.gfpsdk.internal.PickedAd;

import java.lang.ref.WeakReference;

public abstract class GfpNativeAdAdapter extends GfpAdAdapter implements NativeNormalApi.Callback {
    public static final String TAG = "GfpNativeAdAdapter";
    /**
     * Weak so the adapter does not keep the host view alive; set on tracking success and cleared
     * on untrack and destroy.
     */
    @VisibleForTesting
    @Nullable
    public WeakReference<View> trackedView = null;

    @VisibleForTesting
    public NativeAdapterListener listener;

    @Nullable
    protected UserShowInterestListener userShowInterestListener;
    protected GfpNativeAdOptions nativeAdOptions;
    /**
     * Decides in onPrepared whether a prepared ad goes through adCached or adLoaded.
     */
    protected boolean diskCacheMode;

    /**
     * Non-null after construction: read from extraParameters when present, otherwise a default
     * instance.
     */
    protected AutoPlayConfig autoPlayConfig;

    public GfpNativeAdAdapter(@NonNull Context context,
                              @NonNull AdParam adParam,
                              @NonNull PickedAd pickedAd,
                              @NonNull EventTracker eventTracker,
                              @NonNull Bundle extraParameters) {
        super(context, adParam, pickedAd, eventTracker, extraParameters);

        // getParcelable can still yield null when the key maps to null, which the check below
        // covers.
        if (extraParameters.containsKey("video_auto_play_config")) {
            autoPlayConfig = extraParameters.getParcelable("video_auto_play_config");
        }

        if (autoPlayConfig == null) {
            autoPlayConfig = new AutoPlayConfig();
        }
    }

    public final void requestAd(@NonNull NativeAdMutableParam nativeParam, @NonNull NativeAdapterListener listener, boolean diskCacheMode) {
        nativeAdOptions = nativeParam.getNativeAdOptions();
        // Assigned unconditionally, so a null from the param replaces any earlier handler.
        clickHandler = nativeParam.getClickHandler();
        userShowInterestListener = nativeParam.getUserShowInterestListener();

        this.listener = listener;
        // The background-observing flag follows the clickable option of the native options.
        this.activateObservingOnBackground = nativeAdOptions.isClickable();
        this.diskCacheMode = diskCacheMode;

        internalRequestAd();
    }

    @Override
    public void preRequestAd() throws Exception {
        super.preRequestAd();
        Validate.checkNotNull(nativeAdOptions, "Native ad options is null.");
        // Base checks run first; then requestAd must have supplied both options and a listener.
        Validate.checkNotNull(listener, "Adapter listener is null.");
    }

    @CallSuper
    @Override
    public void destroy() {
        super.destroy();
        // Listeners are dropped first; any later callback then reaches the no-op listener from
        // getAdapterListener.
        listener = null;
        userShowInterestListener = null;

        if (trackedView != null) {
            // The view may already have been collected, in which case get() returns null and only
            // the reference is cleared.
            View view = trackedView.get();

            // Only a GfpNativeAdView can hold the named inner ad view; for any other view the
            // reference is simply cleared.
            if (view instanceof GfpNativeAdView) {
                GfpNativeAdView nativeAdView = (GfpNativeAdView) view;
                ViewGroup innerAdView = nativeAdView.findInnerAdView("gfp__ad__inner_ad_view");

                if (innerAdView != null) {
                    // Removes the inner ad view from its parent so it no longer sits in the host
                    // layout after destroy.
                    ViewUtils.removeFromParent(innerAdView);
                }
            }

            trackedView.clear();
            trackedView = null;
        }
    }

    @Override
    @Nullable
    public UserShowInterestListener getUserShowInterestListener() {
        return this.userShowInterestListener;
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
        NasLogger.i(TAG, createEventLogMessage("adRequested"));
        if (!isActive()) return;
        fireEvent(AdapterEventType.REQUESTED_TO_PROVIDER, null);
    }

    public final void adLoaded(@NonNull NativeNormalApi nativeAd) {
        NasLogger.i(TAG, createEventLogMessage("adLoaded"));
        if (isActive()) {
            saveState(AdapterState.LOADED);
            getAdapterListener().onAdLoaded(this, nativeAd);
        }

        // Tracked even when inactive; the creative type is always NATIVE here, and a missing
        // adcall_response_time reads as 0.
        eventReporter.trackAckImpression(new EventReporterQueries.Builder().setResponseTimeMillis(getAckImpressionTimeMillis())
                                                 .setCreativeType(AdFormat.NATIVE)
                                                 .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
                                                 .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
                                                 .setEventTrackingStatType(EventTrackingStatType.NORMAL)
                                                 .build());
    }

    /**
     * Same state change and callback as adLoaded, but no acknowledgement impression is tracked.
     */
    public final void adCached(@NonNull NativeNormalApi nativeAd) {
        NasLogger.i(TAG, createEventLogMessage("adCached"));
        if (isActive()) {
            saveState(AdapterState.LOADED);
            getAdapterListener().onAdLoaded(this, nativeAd);
        }
    }

    @Override
    public final void adClicked() {
        NasLogger.i(TAG, createEventLogMessage("adClicked"));
        if (isActive()) {
            super.adClicked();
            fireEvent(AdapterEventType.CLICKED, new EventReporterQueries.Builder().setCreativeType(AdFormat.NATIVE).build());
            getAdapterListener().onAdClicked(this);
        }
    }

    /**
     * Only forwards the slot index to the listener; no tracker event is fired for slot clicks.
     */
    public final void adSlotClicked(int slotIndex) {
        NasLogger.i(TAG, createEventLogMessage("adSlotClicked: " + slotIndex));
        if (isActive()) {
            getAdapterListener().onAdSlotClicked(this, slotIndex);
        }
    }

    @VisibleForTesting
    public final void adAttached() {
        NasLogger.i(TAG, createEventLogMessage("adAttached"));
        if (isActive()) {
            fireEvent(AdapterEventType.ATTACHED, new EventReporterQueries.Builder().setCreativeType(AdFormat.NATIVE).build());
        }
    }

    public final void adRenderedImpression() {
        NasLogger.i(TAG, createEventLogMessage("adRenderedImpression"));
        if (isActive()) {
            fireEvent(AdapterEventType.OCCURRED_RENDERED_IMPRESSION, new EventReporterQueries.Builder().setCreativeType(AdFormat.NATIVE)
                                                                               .build());
            // The RENDERED_IMPRESSION event goes to the tracker before the listener hears
            // onAdRendered.
            getAdapterListener().onAdRendered(this);
        }
    }

    /**
     * Unlike the other event methods it is not final, so a subclass may override it; onActiveView
     * routes here.
     */
    public void adViewableImpression() {
        NasLogger.i(TAG, createEventLogMessage("adViewableImpression"));
        if (isActive()) {
            fireEvent(AdapterEventType.OCCURRED_VIEWABLE_IMPRESSION, new EventReporterQueries.Builder().setCreativeType(AdFormat.NATIVE)
                                                                              .build());
            getAdapterListener().onAdImpression(this);
        }
    }

    public final void adMuted() {
        NasLogger.i(TAG, createEventLogMessage("adMuted"));
        if (isActive()) {
            fireEvent(AdapterEventType.MUTED, new EventReporterQueries.Builder().setCreativeType(AdFormat.NATIVE).build());
            getAdapterListener().onAdMuted(this);
        }
    }

    /**
     * Fires a tracker event only; no listener callback exists for privacy clicks.
     */
    public final void privacyClicked() {
        NasLogger.i(TAG, createEventLogMessage("privacyClicked"));
        if (isActive()) {
            fireEvent(AdapterEventType.PRIVACY_CLICKED, new EventReporterQueries.Builder().setCreativeType(AdFormat.NATIVE).build());
        }
    }

    public final void startTrackingView() {
        NasLogger.i(TAG, createEventLogMessage("startTrackingView"));
        if (isActive()) {
            // RENDERED is recorded when tracking begins, before trackViewSuccess confirms a view.
            saveState(AdapterState.RENDERED);
        }
    }

    public final void trackViewSuccess(@NonNull View view) {
        NasLogger.i(TAG, createEventLogMessage("trackViewSuccess"));
        if (isActive()) {
            fireEvent(AdapterEventType.TRACKED_VIEW, null);
            // TRACKED_VIEW is fired before the observer starts; untrackView reverses the order,
            // pausing the observer first.
            startViewObserver(view);
        }
    }

    public final void untrackView() {
        NasLogger.i(TAG, createEventLogMessage("untrackView"));
        if (isActive()) {
            pauseViewObserver();
            fireEvent(AdapterEventType.UNTRACKED_VIEW, null);
        }
    }

    @Override
    public void adLoadError(@NonNull GfpError error) {
        // Not gated on isActive, so a load failure is reported even after destroy, reaching the
        // no-op listener if the real one was cleared.
        fireErrorEvent(AdapterErrorType.OCCURRED_LOAD_ERROR, new EventReporterQueries.Builder().setResponseTimeMillis(getLoadErrorTimeMillis())
                                                                      .setError(error)
                                                                      .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
                                                                      .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
                                                                      .build());
        getAdapterListener().onLoadError(this, error);
    }

    @Override
    public void adStartError(@NonNull GfpError error) {
        fireErrorEvent(AdapterErrorType.OCCURRED_START_ERROR, new EventReporterQueries.Builder().setResponseTimeMillis(getStartErrorTimeMillis())
                                                                       .setError(error)
                                                                       .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
                                                                       .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
                                                                       .build());
        getAdapterListener().onStartError(this, error);
    }

    public final void lazyRenderMediaFailed() {
        // Fired without an isActive check and with an empty query set.
        fireEvent(AdapterEventType.LAZY_RENDER_MEDIA_FAILED, new EventReporterQueries.Builder().build());
    }

    public final NativeAdapterListener getAdapterListener() {
        // Lazily installs a do-nothing listener when none is set (before requestAd or after
        // destroy), so callers get a non-null listener; the stub then stays in the field.
        if (listener == null) {
            listener = new NativeAdapterListener() {
                @Override
                public void onAdLoaded(@NonNull GfpNativeAdAdapter adapter, @NonNull NativeNormalApi nativeAd) {

                }

                @Override
                public void onAdClicked(@NonNull GfpNativeAdAdapter adapter) {

                }

                @Override
                public void onAdSlotClicked(@NonNull GfpNativeAdAdapter adapter, int id) {

                }

                @Override
                public void onAdImpression(@NonNull GfpNativeAdAdapter adapter) {

                }

                @Override
                public void onAdRendered(@NonNull GfpNativeAdAdapter adapter) {

                }

                @Override
                public void onAdMuted(@NonNull GfpNativeAdAdapter adapter) {

                }

                @Override
                public void onLoadError(@NonNull GfpNativeAdAdapter adapter, @NonNull GfpError error) {

                }

                @Override
                public void onStartError(@NonNull GfpNativeAdAdapter adapter, @NonNull GfpError error) {

                }
            };
        }
        return listener;
    }

    @Override
    public void onPrepared(@NonNull NativeNormalApi nativeAd) {
        // Example: with diskCacheMode true, a prepared ad calls adCached, so the state and
        // onAdLoaded occur without an acknowledgement impression; with false it goes through
        // adLoaded and that impression is tracked.
        if (diskCacheMode)
            adCached(nativeAd);
        else
            adLoaded(nativeAd);
    }

    @Override
    public void onStartTrackingView() {
        startTrackingView();
    }

    @Override
    public void onTrackViewSuccess(@NonNull View view) {
        trackViewSuccess(view);
        // Stored after trackViewSuccess, so the reference is kept even when the adapter is
        // inactive and no observer was started.
        trackedView = new WeakReference<>(view);
    }

    @Override
    public void onUntrackView() {
        untrackView();
        // Guards a second untrack or an untrack that arrives before any tracking success.
        if (trackedView != null) {
            trackedView.clear();
            trackedView = null;
        }
    }

    @Override
    public void onApiError(@NonNull GfpError error) {
        // Logs the error's code, sub-code and message, then hands the error to adError for
        // reporting.
        NasLogger.w(TAG, "onTrackViewFailed: code[%d] subCode[%s] message[%s]",
                    error.getErrorCode(), error.getErrorSubCode(), error.getErrorMessage());
        adError(error);
    }
}
