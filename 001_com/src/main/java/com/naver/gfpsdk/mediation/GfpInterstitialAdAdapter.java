/*
 * Connects a mediated interstitial ad network to a common lifecycle. A caller passes a load
 * request and a listener through requestAd, and the network-specific subclass reports progress
 * through the final ad* methods. Each of those methods forwards an event to the tracker and a
 * callback to the listener. Most of them act only while isActive() holds, but load acknowledgement
 * and error reports go out regardless. After a load, an optional timer driven by a main-looper
 * Handler marks the ad expired; showAd stops that timer and rejects repeated calls, and
 * isAdInvalidated combines expiry, inactivity and the show flag.
 */
package com.naver.gfpsdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.naver.ads.NasLogger;
import com.naver.ads.util.OneTimeAction;
import com.naver.ads.util.Validate;
import com.naver.gfpsdk.AdParam;
import com.naver.gfpsdk.EventTrackingStatType;
import com.naver.gfpsdk.GfpError;
import com.naver.gfpsdk.GfpErrorType;
import com.naver.gfpsdk.GfpInterstitialAdOptions;
import com.naver.gfpsdk.internal.AdFormat;
import com.naver.gfpsdk.internal.EventReporterQueries;
import com.naver.gfpsdk.internal.EventTracker;
import com.naver.gfpsdk.internal.LoadRequest;
import com.naver.gfpsdk.internal.PickedAd;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GfpInterstitialAdAdapter extends GfpAdAdapter {
    public static final String TAG = "GfpInterstitialAdAdapter";
    /**
     * Sentinel delay meaning the ad never expires; adLoaded skips starting the timer when
     * getExpirationDelay returns it.
     */
    protected static final Long INVALID_EXPIRE_TIME = -1L;
    protected static final Long INVALID_ELAPSED_TIME = -1L;

    @VisibleForTesting
    public final OneTimeAction expiryTimer;
    @VisibleForTesting
    public InterstitialAdapterListener listener;

    /**
     * Set only by the expiry callback and never reset in this class, so once expired the ad stays
     * invalidated.
     */
    protected final AtomicBoolean isAdExpiration = new AtomicBoolean(false);
    protected GfpInterstitialAdOptions interstitialAdOptions;
    /**
     * Guards showAd: once set, any later show attempt fails with a rendering error.
     */
    protected AtomicBoolean showAdCalled = new AtomicBoolean(false);

    public GfpInterstitialAdAdapter(@NonNull Context context,
                                    @NonNull AdParam adParam,
                                    @NonNull PickedAd pickedAd,
                                    @NonNull EventTracker eventTracker,
                                    @NonNull Bundle extraParameters) {
        super(context, adParam, pickedAd, eventTracker, extraParameters);

        // Bound to the main looper rather than the constructing thread, so the timer is tied to
        // the UI thread's message queue.
        Handler handler = new Handler(Looper.getMainLooper());
        expiryTimer = new OneTimeAction(handler);
    }

    public final void requestAd(@NonNull LoadRequest loadRequest,
                                @NonNull InterstitialAdapterListener listener) {
        // Options and listener are stored before internalRequestAd runs, because preRequestAd
        // rejects either one if it is null.
        this.interstitialAdOptions = loadRequest.getInterstitialAdOptions();

        this.listener = listener;

        // A null click handler in the request keeps whatever clickHandler was already set.
        if (loadRequest.getClickHandler() != null) {
            clickHandler = loadRequest.getClickHandler();
        }

        internalRequestAd();
    }

    @Override
    public void preRequestAd() throws Exception {
        super.preRequestAd();
        // Base checks run first; then requestAd must have supplied both options and a listener.
        Validate.checkNotNull(interstitialAdOptions, "Interstitial ad options is null.");
        Validate.checkNotNull(listener, "Adapter listener is null.");
    }

    @Override
    public void destroy() {
        super.destroy();
        expiryTimer.stop();
        // After this, callbacks reach the no-op listener that getAdapterListener creates on
        // demand.
        listener = null;
    }

    public final void adRequested() {
        NasLogger.i(TAG, createEventLogMessage("adRequested"));
        if (!isActive()) return;
        fireEvent(AdapterEventType.REQUESTED_TO_PROVIDER, null);
    }

    public final void adLoaded() {
        NasLogger.i(TAG, createEventLogMessage("adLoaded"));

        if (isActive()) {
            saveState(AdapterState.LOADED);
            getAdapterListener().onAdLoaded(this);

            // The Long is unboxed and compared numerically, so -1 skips the timer and any other
            // value, including 0, starts it.
            if (getExpirationDelay().longValue() != INVALID_EXPIRE_TIME) {
                expiryTimer.start(getExpirationDelay(), () -> {
                    NasLogger.w(TAG,
                                String.format(Locale.US, "%s expired since it was not shown within %d seconds of it being loaded.",
                                              getClass().getSimpleName(), getExpirationDelay()));
                    isAdExpiration.set(true);
                });
            }
        }

        // Tracked even when the adapter is no longer active, unlike the state change and callback
        // above; Bundle.getLong yields 0 when adcall_response_time is absent.
        eventReporter.trackAckImpression(new EventReporterQueries.Builder().setCreativeType(getCreativeType())
                                                 .setResponseTimeMillis(getAckImpressionTimeMillis())
                                                 .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
                                                 .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
                                                 .setEventTrackingStatType(EventTrackingStatType.NORMAL)
                                                 .build());
    }

    public final void adAttached() {
        NasLogger.i(TAG, createEventLogMessage("adAttached"));

        if (isActive()) {
            saveState(AdapterState.RENDERED);
            fireEvent(AdapterEventType.ATTACHED, new EventReporterQueries.Builder().setCreativeType(getCreativeType()).build());
        }
    }

    public final void adStarted() {
        NasLogger.i(TAG, createEventLogMessage("adStarted"));

        if (isActive()) {
            fireEvent(AdapterEventType.OCCURRED_RENDERED_IMPRESSION, new EventReporterQueries.Builder().setCreativeType(getCreativeType()).build());
            getAdapterListener().onAdStarted(this);
        }
    }

    public final void adViewableImpression() {
        NasLogger.i(TAG, createEventLogMessage("adViewableImpression"));
        if (!isActive()) return;
        fireEvent(AdapterEventType.OCCURRED_VIEWABLE_IMPRESSION, new EventReporterQueries.Builder().setCreativeType(getCreativeType()).build());
    }

    @Override
    public final void adClicked() {
        NasLogger.i(TAG, createEventLogMessage("adClicked"));

        if (isActive()) {
            super.adClicked();
            fireEvent(AdapterEventType.CLICKED, new EventReporterQueries.Builder().setCreativeType(getCreativeType()).build());
            getAdapterListener().onAdClicked(this);
        }
    }

    public final void adClosed(Long elapsedTimeMillis) {
        NasLogger.i(TAG, createEventLogMessage("adClosed"));
        if (isActive()) {
            fireEvent(AdapterEventType.CLOSED, new EventReporterQueries.Builder().setCreativeType(getCreativeType())
                                                        .setElapsedTimeMillis(elapsedTimeMillis)
                                                        .build());
            getAdapterListener().onAdClosed(this);
        }
    }

    @Override
    public boolean shouldCaptureViewForDebugger() {
        return false;
    }

    @CallSuper
    public boolean showAd(@NonNull Activity activity) {
        // Runs before the duplicate check, so a repeated showAd still fires ATTACHED (while
        // active) before it fails.
        adAttached();

        // Example: the first call finds false, stops expiry, sets the flag and returns true; a
        // second call finds true, reports the rendering error through adError and returns false.
        if (showAdCalled.get()) {
            adError(GfpError.invoke(GfpErrorType.INTERSTITIAL_RENDERING_ERROR, "GFP_FAILED_TO_RENDER_INTERSTITIAL_AD",
                    String.format("%s has already been tried or shown.", getClass().getSimpleName())));
            return false;
        }

        // Stopping the timer here keeps an ad that is being shown from being flagged expired
        // during display.
        expiryTimer.stop();
        showAdCalled.set(true);
        return true;
    }

    public AdFormat getCreativeType() {
        // Maps the picked ad's creative-type label to the AdFormat used in most event payloads of
        // this class.
        return AdFormat.fromLabel(ad.getCreativeType());
    }

    /**
     * Returns the valid status.
     */
    public abstract boolean isLoaded();

    /**
     * Returns whether the ad has been invalidated.
     */
    public boolean isAdInvalidated() {
        // True as soon as any one holds: the expiry timer fired, the adapter is inactive, or
        // showAd already accepted a call.
        return isAdExpiration.get() || !isActive() || showAdCalled.get();
    }

    /**
     * Returns the expiration delay of the ad.
     */
    @NonNull
    public abstract Long getExpirationDelay();

    @Override
    public void stopAllAction() {
        super.stopAllAction();
        expiryTimer.stop();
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
        getAdapterListener().onAdFailedToLoad(this, error);
    }

    @Override
    public void adStartError(@NonNull GfpError error) {
        // Also ungated; a show-time failure goes to the tracker with start-error timing and then
        // to onAdFailedToShow.
        fireErrorEvent(AdapterErrorType.OCCURRED_START_ERROR, new EventReporterQueries.Builder().setResponseTimeMillis(getStartErrorTimeMillis())
                                                                       .setError(error)
                                                                       .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
                                                                       .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
                                                                       .build());
        getAdapterListener().onAdFailedToShow(this, error);
    }

    public final InterstitialAdapterListener getAdapterListener() {
        // Lazily installs a do-nothing listener when none is set (before requestAd or after
        // destroy), so callers get a non-null listener; that stub stays in the field until
        // requestAd or destroy replaces it.
        if (listener == null) {
            listener = new InterstitialAdapterListener() {
                @Override
                public void onAdLoaded(@NonNull GfpInterstitialAdAdapter adapter) {

                }

                @Override
                public void onAdFailedToLoad(@NonNull GfpInterstitialAdAdapter adapter,
                                             @NonNull GfpError error) {

                }

                @Override
                public void onAdStarted(@NonNull GfpInterstitialAdAdapter adapter) {

                }

                @Override
                public void onAdClicked(@NonNull GfpInterstitialAdAdapter adapter) {

                }

                @Override
                public void onAdClosed(@NonNull GfpInterstitialAdAdapter adapter) {

                }

                @Override
                public void onAdFailedToShow(@NonNull GfpInterstitialAdAdapter adapter,
                                             @NonNull GfpError error) {

                }
            };
        }
        return listener;
    }
}
