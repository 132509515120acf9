/*
 * Base adapter for rewarded ads, which reports provider events, guards show and expiry, and runs
 * optional server reward verification. requestAd stores the options and listener, picks a click
 * handler and starts the request through internalRequestAd. adLoaded starts a one-shot expiration
 * timer unless getExpirationDelay returns -1. The timer, adExpired and the first successful showAd
 * set flags that isAdInvalidated combines. For verification, setRewardCallbackParam supplies the
 * request parameters and an optional external listener, and requestAdVerification runs the call in
 * the background. The outcome goes to the external listener first and then to this adapter's own
 * hooks.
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
import com.naver.ads.deferred.CancellationTokenSource;
import com.naver.ads.deferred.Deferrer;
import com.naver.ads.util.OneTimeAction;
import com.naver.ads.util.Validate;
import com.naver.gfpsdk.AdParam;
import com.naver.gfpsdk.EventTrackingStatType;
import com.naver.gfpsdk.GfpError;
import com.naver.gfpsdk.GfpErrorType;
import com.naver.gfpsdk.GfpRewardItem;
import com.naver.gfpsdk.GfpRewardedAdOptions;
import com.naver.gfpsdk.internal.AdFormat;
import com.naver.gfpsdk.internal.EventReporterQueries;
import com.naver.gfpsdk.internal.EventTracker;
import com.naver.gfpsdk.internal.LoadState;
import com.naver.gfpsdk.internal.PickedAd;
import com.naver.gfpsdk.internal.RewardCallbackParam;
import com.naver.gfpsdk.internal.RewardCallbackRequest;
import com.naver.gfpsdk.internal.RewardCallbackResponse;
import com.naver.gfpsdk.internal.RewardVerificationListener;
import com.naver.gfpsdk.internal.RewardedAdMutableParam;
import com.naver.gfpsdk.internal.SyncRequestExecutor;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GfpRewardedAdAdapter extends GfpAdAdapter implements RewardVerificationListener {

    public static final String TAG9 = "GfpRewardedAdAdapter";
    protected static final Long INVALID_EXPIRE_TIME = -1L;

    protected static final Long INVALID_ELAPSED_TIME = -1L;

    protected GfpRewardedAdOptions rewardedAdOptions;

    @VisibleForTesting
    public RewardedAdapterListener adapterListener;

    /**
     * Started in adLoaded and stopped by showAd, stopAllAction and destroy, so a shown or
     * torn-down ad cannot be flagged as expired later.
     */
    @VisibleForTesting
    public final OneTimeAction expirationAction;

    /**
     * Set by the expiration callback or by adExpired; it is never reset in this class, and
     * isAdInvalidated reads it.
     */
    protected final AtomicBoolean isAdExpiration = new AtomicBoolean(false);

    /**
     * Set by the first showAd that passes its check; any later showAd fails with a rendering
     * error.
     */
    protected AtomicBoolean showAdCalled = new AtomicBoolean(false);

    /**
     * Created lazily by requestAdVerification and reused by later calls. A load or start error
     * cancels it and sets it to null, so the next verification builds a new one.
     */
    public CancellationTokenSource verificationTokenSource = null;

    /**
     * Stays null until setRewardCallbackParam is called; requestAdVerification does nothing while
     * it is null.
     */
    public RewardCallbackParam rewardVerificationParam = null;

    @VisibleForTesting
    public RewardVerificationListener rewardVerificationListener = null;

    public GfpRewardedAdAdapter(
        @NonNull Context context,
        @NonNull AdParam adParam,
        @NonNull PickedAd adAdapterInfo,
        @NonNull EventTracker eventTracker,
        @NonNull Bundle mediationExtra
    ) {
        super(context, adParam, adAdapterInfo, eventTracker, mediationExtra);
        // The OneTimeAction is built on a Handler for the main looper.
        expirationAction = new OneTimeAction(new Handler(Looper.getMainLooper()));
    }

    public final void requestAd(@NonNull RewardedAdMutableParam param, @NonNull RewardedAdapterListener adapterListener) {
        this.rewardedAdOptions = param.getRewardedAdOptions();
        this.adapterListener = adapterListener;
        // The click handler from the request param takes precedence over the one in the options.
        // If both are null, the inherited clickHandler keeps its current value.
        if (param.getClickHandler() != null) {
            this.clickHandler = param.getClickHandler();
        } else if (rewardedAdOptions.getClickHandler() != null) {
            this.clickHandler = rewardedAdOptions.getClickHandler();
        }

        internalRequestAd();
    }

    @CallSuper
    @Override
    public void preRequestAd() throws Exception {
        super.preRequestAd();
        // A null options or listener stops the request with the given message before anything is
        // sent to the provider.
        Validate.checkNotNull(rewardedAdOptions, "Rewarded ad options is null.");
        Validate.checkNotNull(adapterListener, "Adapter listener is null.");
    }

    @Override
    public void destroy() {
        super.destroy();
        // The pending expiration is cancelled on teardown so its callback cannot flip the flag
        // afterwards.
        expirationAction.stop();
        adapterListener = null;
    }

    public final void adRequested() {
        NasLogger.i(TAG9, createEventLogMessage("adRequested"));
        if (isActive()) {
            fireEvent(AdapterEventType.REQUESTED_TO_PROVIDER, null);
        }
    }

    public final void adLoaded() {
        NasLogger.i(TAG9, createEventLogMessage("adLoaded"));
        if (isActive()) {
            saveState(AdapterState.LOADED);
            getAdapterListener().onAdLoaded(this);

            // -1 means the ad never expires
            if (getExpirationDelay().longValue() != -1L) {
                expirationAction.start(getExpirationDelay(), () -> {
                    NasLogger.w(
                        TAG9,
                        String.format(
                            Locale.US,
                            "%s expired since it was not shown within %d seconds of it being loaded.",
                            getClass().getSimpleName(),
                            getExpirationDelay()),
                        new Object[0]
                    );
                    isAdExpiration.set(true);
                });
            }
        }
        // Runs even when the adapter is inactive, so the ack impression is reported for every
        // load, tagged with the creative type from getCreativeType.
        eventReporter.trackAckImpression(
            new EventReporterQueries.Builder()
                .setResponseTimeMillis(getAckImpressionTimeMillis())
                .setCreativeType(getCreativeType())
                .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
                .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
                .setEventTrackingStatType(EventTrackingStatType.NORMAL)
                .build()
        );
    }

    public final void adAttached() {
        NasLogger.i(TAG9, createEventLogMessage("adAttached"));
        if (isActive()) {
            // showAd calls this first, so the state becomes RENDERED and ATTACHED is fired even
            // when the show attempt is then rejected.
            saveState(AdapterState.RENDERED);
            fireEvent(AdapterEventType.ATTACHED, new EventReporterQueries.Builder()
                .setCreativeType(getCreativeType())
                .build());
        }
    }

    public final void adStarted() {
        NasLogger.i(TAG9, createEventLogMessage("adStarted"));
        if (isActive()) {
            // A started rewarded ad counts as its rendered impression, and the listener is told
            // the ad started.
            fireEvent(AdapterEventType.OCCURRED_RENDERED_IMPRESSION, new EventReporterQueries.Builder()
                .setCreativeType(getCreativeType())
                .build());
            getAdapterListener().onAdStarted(this);
        }
    }

    public final void adViewableImpression() {
        NasLogger.i(TAG9, createEventLogMessage("adViewableImpression"));
        if (isActive()) {
            fireEvent(AdapterEventType.OCCURRED_VIEWABLE_IMPRESSION, new EventReporterQueries.Builder()
                .setCreativeType(getCreativeType())
                .build());
        }
    }

    @Override
    public final void adClicked() {
        NasLogger.i(TAG9, createEventLogMessage("adClicked"));
        if (isActive()) {
            super.adClicked();
            fireEvent(AdapterEventType.CLICKED, new EventReporterQueries.Builder()
                .setCreativeType(getCreativeType())
                .build());
            getAdapterListener().onAdClicked(this);
        }
    }

    public final void adClosed(Long elapsedTimeMillis) {
        NasLogger.i(TAG9, createEventLogMessage("adClosed"));
        if (isActive()) {
            // The elapsed time supplied by the caller is sent unchanged with the CLOSED event.
            fireEvent(AdapterEventType.CLOSED, new EventReporterQueries.Builder()
                .setCreativeType(getCreativeType())
                .setElapsedTimeMillis(elapsedTimeMillis)
                .build());
            getAdapterListener().onAdClosed(this);
        }
    }

    public final void adCompleted(@NonNull GfpRewardItem rewardItem) {
        NasLogger.i(TAG9, createEventLogMessage(
                String.format(Locale.getDefault(), "adCompleted: type[%s], amount[%d]", rewardItem.getType(), rewardItem.getAmount()))
        );
        // The reward item goes to the listener only while the adapter is active; the log line
        // above is written either way.
        if (isActive()) {
            fireEvent(AdapterEventType.COMPLETED, new EventReporterQueries.Builder()
                .setCreativeType(getCreativeType())
                .build());
            getAdapterListener().onAdCompleted(this, rewardItem);
        }
    }

    @Override
    public void stopAllAction() {
        super.stopAllAction();
        // Stopping the timer here means the ad cannot be flagged as expired after the inherited
        // actions are stopped.
        expirationAction.stop();
    }

    @Override
    public void adLoadError(@NonNull GfpError error) {
        // Cancelling the token ends any verification request still waiting on it. Nulling it makes
        // the next requestAdVerification create a fresh source.
        if (verificationTokenSource != null) {
            NasLogger.w(TAG9, "adLoadError - is it recycled?");
            verificationTokenSource.cancel();
            verificationTokenSource = null;
        }
        fireErrorEvent(AdapterErrorType.OCCURRED_LOAD_ERROR, new EventReporterQueries.Builder()
            .setResponseTimeMillis(getLoadErrorTimeMillis())
            .setError(error)
            .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
            .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
            .build()
        );
        getAdapterListener().onAdFailedToLoad(this, error);
    }

    @Override
    public void adStartError(@NonNull GfpError error) {
        if (verificationTokenSource != null) {
            NasLogger.w(TAG9, "adStartError - is it recycled?");
            verificationTokenSource.cancel();
            verificationTokenSource = null;
        }

        fireErrorEvent(AdapterErrorType.OCCURRED_START_ERROR, new EventReporterQueries.Builder()
            .setResponseTimeMillis(getStartErrorTimeMillis())
            .setError(error)
            .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
            .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
            .build()
        );
        // A start error reaches the listener as a failure to show, after the error event is fired.
        getAdapterListener().onAdFailedToShow(this, error);
    }

    /**
     * Subclasses that override this must call super, or the expiry flag read by isAdInvalidated is
     * never set.
     */
    @CallSuper
    public void adExpired() {
        isAdExpiration.set(true);
    }

    @Override
    public boolean shouldCaptureViewForDebugger() {
        return false;
    }

    @CallSuper
    public boolean showAd(Activity host) {
        // Example: on a second call, adAttached runs again, then adError gets
        // REWARDED_RENDERING_ERROR and the method returns false without touching the timer.
        adAttached();
        if (showAdCalled.get()) {
            adError(GfpError.invoke(
                    GfpErrorType.REWARDED_RENDERING_ERROR,
                    "GFP_FAILED_TO_RENDER_REWARDED_AD",
                    String.format("%s has already been tried or shown.",
                            getClass().getSimpleName()))
            );
            return false;
        }
        // A shown ad must not expire, so the timer is cancelled before the ad is marked as shown.
        expirationAction.stop();
        showAdCalled.set(true);
        return true;
    }

    public AdFormat getCreativeType() {
        // Maps the picked ad's creative-type label to an AdFormat. Every event built in this class
        // is tagged with it.
        return AdFormat.fromLabel(ad.getCreativeType());
    }

    public abstract boolean isLoaded();

    /**
     * Check if the ad is currently invalid.
     *
     * @return true if the ad is expired, inactive or already shown. false otherwise.
     */
    public boolean isAdInvalidated() {
        // Example: a loaded, active ad with no timeout and no showAd yet gives false; after the
        // first showAd it gives true.
        return isAdExpiration.get() || !isActive() || showAdCalled.get();
    }

    /**
     * @return the delay after which a loaded ad expires, or -1 if it does not expire.
     */
    @NonNull
    public abstract Long getExpirationDelay();

    /**
     * Declared final, unlike the native adapter's version. The no-op listener is stored in the
     * field, so later calls reuse it.
     */
    public final RewardedAdapterListener getAdapterListener() {
        // Initialize null object if the client didn't register
        if (adapterListener == null) {
            adapterListener = new RewardedAdapterListener() {
                @Override
                public void onAdLoaded(@NonNull GfpRewardedAdAdapter adapter) {
                    // Do nothing
                }

                @Override
                public void onAdFailedToLoad(@NonNull GfpRewardedAdAdapter adapter, @NonNull GfpError gfpError) {
                    // Do nothing
                }

                @Override
                public void onAdStarted(@NonNull GfpRewardedAdAdapter adapter) {
                    // Do nothing
                }

                @Override
                public void onAdFailedToShow(@NonNull GfpRewardedAdAdapter adapter, @NonNull GfpError gfpError) {
                    // Do nothing
                }

                @Override
                public void onAdClicked(@NonNull GfpRewardedAdAdapter adapter) {
                    // Do nothing
                }

                @Override
                public void onAdClosed(@NonNull GfpRewardedAdAdapter adapter) {
                    // Do nothing
                }

                @Override
                public void onAdCompleted(@NonNull GfpRewardedAdAdapter adapter, @NonNull GfpRewardItem rewardItem) {
                    // Do nothing
                }
            };
        }
        return adapterListener;
    }

    public void setRewardCallbackParam(
        RewardCallbackParam param,
        RewardVerificationListener listener
    ) {
        // Must be called before requestAdVerification; the external listener it sets is notified
        // ahead of this adapter's own hooks.
        this.rewardVerificationParam = param;
        this.rewardVerificationListener = listener;
    }

    public void requestAdVerification() {
        if (rewardVerificationParam == null) {
            return;
        }

        if (verificationTokenSource == null) {
            verificationTokenSource = new CancellationTokenSource();
        }

        // The lambda reads rewardVerificationParam and verificationTokenSource from the fields
        // when it runs in the background, not when it is scheduled.
        Deferrer.callInBackground(() -> {
            RewardCallbackResponse response = SyncRequestExecutor.execute(
                new RewardCallbackRequest.Factory(rewardVerificationParam),
                rewardVerificationParam.getCallTimeoutMillis(),
                verificationTokenSource.getToken()
            );
            // The response is reduced to a LoadState, and handleRewardStatus runs on the same
            // background thread.
            LoadState rewardStatus = LoadState.fromResponse(response);
            handleRewardStatus(rewardStatus);
            return response;
        }).addFailureCallbackInBackground(exception -> {
            NasLogger.w(TAG9, "requestAdVerification failed - " + exception.getClass().getSimpleName());
            if (rewardVerificationListener != null) { // 외부에 등록된 Listener 우선 호출
                rewardVerificationListener.onReceiveErrorServerRewardVerification();
            }
            onReceiveErrorServerRewardVerification();
        });
    }

    @VisibleForTesting
    public void handleRewardStatus(LoadState rewardStatus) {
        NasLogger.d(TAG9, "handleRewardStatus: " +rewardStatus.name());
        // SUCCESS reports success. FAIL reports a rejection with a REWARDED_ERROR built here.
        // Every other state reports a receive error.
        if (rewardStatus == LoadState.SUCCESS) {
            if (rewardVerificationListener != null) { // 외부에 등록된 Listener 우선 호출
                rewardVerificationListener.onSuccessServerRewardVerification();
            }
            onSuccessServerRewardVerification();
        } else if (rewardStatus == LoadState.FAIL) {
            GfpError error = GfpError.invoke(GfpErrorType.REWARDED_ERROR, "GFP_INTERNAL_ERROR",
                    "Receive reject status from server");
            if (rewardVerificationListener != null) { // 외부에 등록된 Listener 우선 호출
                rewardVerificationListener.onFailedServerRewardVerification(error);
            }
            onFailedServerRewardVerification(error);
        } else {
            if (rewardVerificationListener != null) { // 외부에 등록된 Listener 우선 호출
                rewardVerificationListener.onReceiveErrorServerRewardVerification();
            }
            onReceiveErrorServerRewardVerification();
        }
    }

    /**
     * Does nothing in this class.
     */
    public void requestToClose() {
    }

    @Override
    public void onSuccessServerRewardVerification() {
        // Each of these hooks only writes a debug log; they run after any external listener has
        // been notified.
        NasLogger.d(TAG9, "onSuccessServerRewardVerification");
    }

    @Override
    public void onFailedServerRewardVerification(@NonNull GfpError gfpError) {
        NasLogger.d(TAG9, "onFailedServerRewardVerification");
    }

    @Override
    public void onReceiveErrorServerRewardVerification() {
        NasLogger.d(TAG9, "onReceiveErrorServerRewardVerification");
    }
}
