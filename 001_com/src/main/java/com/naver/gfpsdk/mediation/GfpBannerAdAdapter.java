/*
 * Base for banner mediation adapters: it stores a request's options and listener, then routes
 * provider events through an active-state gate into event tracking and listener callbacks.
 * requestAd copies settings from BannerAdMutableParam into fields and then calls
 * internalRequestAd, and preRequestAd checks that the options and listener were set. Subclasses
 * supply the view and size through getAdView and getAdSize and call adLoaded, adClicked and the
 * other ad* methods as the provider reports events. Success events act only while isActive() is
 * true, while the two error methods always report. destroy clears the listener, after which
 * getAdapterListener substitutes a no-op one.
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
import com.naver.gfpsdk.BannerViewLayoutType;
import com.naver.gfpsdk.EventTrackingStatType;
import com.naver.gfpsdk.GfpBannerAdOptions;
import com.naver.gfpsdk.GfpBannerAdSize;
import com.naver.gfpsdk.GfpError;
import com.naver.gfpsdk.GfpErrorType;
import com.naver.gfpsdk.HostParam;
import com.naver.gfpsdk.UserShowInterestListener;
import com.naver.gfpsdk.internal.AdFormat;
import com.naver.gfpsdk.internal.BannerAdMutableParam;
import com.naver.gfpsdk.internal.EventReporterQueries;
import com.naver.gfpsdk.internal.EventTracker;
import com.naver.gfpsdk.internal.PickedAd;

import java.util.Map;

/**
 * Base class for Banner Adapters.
 */
public abstract class GfpBannerAdAdapter extends GfpAdAdapter {

    public static final String logTag = "GfpBannerAdAdapter";

    /**
     * Taken from the banner options on each requestAd, together with hostParam and the
     * background-observing flag.
     */
    protected BannerViewLayoutType layoutType;

    protected GfpBannerAdOptions bannerAdOptions;

    /**
     * Receives load, click, impression and error callbacks. It is set in requestAd, cleared in
     * destroy, and replaced by a no-op instance when read through getAdapterListener while null.
     */
    @VisibleForTesting
    public BannerAdapterListener adapterListener;

    /**
     * Null when the request parameter supplies none; cleared on destroy.
     */
    @Nullable
    protected UserShowInterestListener userShowInterestListener;

    protected HostParam hostParam;

    public GfpBannerAdAdapter(
            @NonNull final Context context,
            @NonNull final AdParam adParam,
            @NonNull final PickedAd ad,
            @NonNull final EventTracker eventTracker,
            @NonNull final Bundle extraParameters) {

        super(context, adParam, ad, eventTracker, extraParameters);
    }

    /**
     * Copies every per-request setting into fields before calling internalRequestAd, so the
     * request logic and preRequestAd see this request's values. A second call overwrites the
     * previous listener and options.
     */
    public final void requestAd(@NonNull final BannerAdMutableParam p, @NonNull final BannerAdapterListener l) {
        adapterListener = l;
        bannerAdOptions = p.getBannerAdOptions();
        clickHandler = p.getClickHandler();
        userShowInterestListener = p.getUserShowInterestListener();
        // These three values all derive from bannerAdOptions, so the options must be assigned
        // first.
        layoutType = bannerAdOptions.getBannerViewLayoutType();
        hostParam = bannerAdOptions.getHostParam();
        activateObservingOnBackground = bannerAdOptions.isActivateObservingOnBackground();
        internalRequestAd();
    }

    /**
     * Overrides must call super. This adds checks that requestAd stored the banner options and a
     * listener, throwing from Validate when either is null.
     */
    @CallSuper
    @Override
    public void preRequestAd() throws Exception {
        super.preRequestAd();
        Validate.checkNotNull(bannerAdOptions, "Banner ad options is null.");
        Validate.checkNotNull(adapterListener, "Adapter listener is null.");
    }

    /**
     * Nulling both listeners after the parent teardown means later error callbacks reach only the
     * no-op listener built by getAdapterListener.
     */
    @CallSuper
    @Override
    public void destroy() {
        super.destroy();
        adapterListener = null;
        userShowInterestListener = null;
    }

    @Nullable
    public abstract View getAdView();

    @Nullable
    public abstract GfpBannerAdSize getAdSize();

    @Nullable
    @Override
    public UserShowInterestListener getUserShowInterestListener() {
        return userShowInterestListener;
    }

    /**
     * Attachment is forwarded to adAttached, which fires ATTACHED only while active; subclasses
     * may override this hook.
     */
    @Override
    public void onAttached() {
        adAttached();
    }

    /**
     * Final, so every viewable signal goes through adViewableImpression and its event tracking.
     */
    @Override
    public final void onActiveView() {
        adViewableImpression();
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
     * While active, a null view turns the load into a no-fill error and returns early, skipping
     * the ack impression below. Otherwise the state moves to LOADED and then RENDERED, observation
     * starts on the view, and the listener is notified. When inactive, none of that runs, but the
     * ack impression is still tracked.
     */
    public final void adLoaded() {
        NasLogger.i(logTag, createEventLogMessage("adLoaded"));
        if (isActive()) {
            if (getAdView() == null) {
                adError(GfpError.invoke(GfpErrorType.LOAD_NO_FILL_ERROR, "GFP_NO_FILL", "Banner ad view is null."));
                return;
            }
            saveState(AdapterState.LOADED);
            saveState(AdapterState.RENDERED);
            startViewObserver(getAdView());
            getAdapterListener().onAdLoaded(this, getAdView(), getAdSize());
        }
        // The ad-call response time comes from extraParameters; Bundle.getLong yields 0 if that
        // key is absent.
        eventReporter.trackAckImpression(new EventReporterQueries.Builder()
                .setCreativeType(AdFormat.BANNER)
                .setBannerAdSize(getAdSize())
                .setResponseTimeMillis(getAckImpressionTimeMillis())
                .setAdCallResTimeMillis(extraParameters.getLong("adcall_response_time"))
                .setElapsedTimeMillisFromCaching(getElapsedTimeMillisFromCaching())
                .setEventTrackingStatType(EventTrackingStatType.NORMAL)
                .build());
    }

    /**
     * Runs the parent click handling before firing CLICKED with the banner size, then notifies the
     * listener. An inactive adapter drops the click entirely.
     */
    @Override
    public final void adClicked() {
        NasLogger.i(logTag, createEventLogMessage("adClicked"));
        if (isActive()) {
            super.adClicked();
            fireEvent(AdapterEventType.CLICKED, new EventReporterQueries.Builder()
                    .setCreativeType(AdFormat.BANNER)
                    .setBannerAdSize(getAdSize())
                    .build());
            getAdapterListener().onAdClicked(this);
        }
    }

    /**
     * The map is appended to the log message and passed unchanged to the listener.
     */
    public final void adMetaChanged(Map<String, String> map) {
        NasLogger.i(logTag, createEventLogMessage("adMetaChanged") + map);
        if (isActive()) {
            getAdapterListener().onAdMetaChanged(this, map);
        }
    }

    /**
     * The size reported is whatever getAdSize returns at the moment of this call.
     */
    public final void adSizeChanged() {
        NasLogger.i(logTag, createEventLogMessage("adSizeChanged") + getAdSize());
        if (isActive()) {
            getAdapterListener().onAdSizeChanged(this, getAdSize());
        }
    }

    public final void adAttached() {
        NasLogger.i(logTag, createEventLogMessage("adAttached"));
        if (isActive()) {
            fireEvent(AdapterEventType.ATTACHED, new EventReporterQueries.Builder()
                    .setCreativeType(AdFormat.BANNER)
                    .setBannerAdSize(getAdSize())
                    .build());
        }
    }

    /**
     * Returns true only when the event fired and the listener was told, so an overriding subclass
     * can tell the inactive case (false) apart.
     */
    @CallSuper
    public boolean adRenderedImpression() {
        NasLogger.i(logTag, createEventLogMessage("adRenderedImpression"));
        if (isActive()) {
            fireEvent(AdapterEventType.OCCURRED_RENDERED_IMPRESSION, new EventReporterQueries.Builder()
                    .setCreativeType(AdFormat.BANNER)
                    .setBannerAdSize(getAdSize())
                    .build());

            getAdapterListener().onAdRendered(this);
            return true;
        }
        return false;
    }

    /**
     * Reached through onActiveView. Returns whether the impression was reported, which is false
     * when inactive.
     */
    @CallSuper
    public boolean adViewableImpression() {
        NasLogger.i(logTag, createEventLogMessage("adViewableImpression"));
        if (isActive()) {
            fireEvent(AdapterEventType.OCCURRED_VIEWABLE_IMPRESSION, new EventReporterQueries.Builder()
                    .setCreativeType(AdFormat.BANNER)
                    .setBannerAdSize(getAdSize())
                    .build());

            getAdapterListener().onAdImpression(this);
            return true;
        }
        return false;
    }

    /**
     * Fires MUTED with the banner size and then calls onAdMuted, only while active.
     */
    @CallSuper
    public void adMuted() {
        NasLogger.i(logTag, createEventLogMessage("adMuted"));
        if (isActive()) {
            fireEvent(AdapterEventType.MUTED, new EventReporterQueries.Builder()
                    .setCreativeType(AdFormat.BANNER)
                    .setBannerAdSize(getAdSize())
                    .build());
            getAdapterListener().onAdMuted(this);
        }
    }

    /**
     * Unlike the success events, this has no isActive check. The error event always fires and the
     * listener is always called, which after destroy is the no-op one.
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
     * Never returns null. If the field is null, because requestAd has not run or destroy cleared
     * it, a listener whose methods all do nothing is stored and returned.
     */
    public final BannerAdapterListener getAdapterListener() {
        if (adapterListener == null) {
            adapterListener = new BannerAdapterListener() {
                @Override
                public void onAdLoaded(@NonNull GfpBannerAdAdapter adapter, @NonNull View view, @Nullable GfpBannerAdSize size) {
                    // NO OP
                }

                @Override
                public void onAdClicked(@NonNull GfpBannerAdAdapter adapter) {
                    // NO OP
                }

                @Override
                public void onAdImpression(@NonNull GfpBannerAdAdapter adapter) {
                    // NO OP
                }

                @Override
                public void onAdRendered(@NonNull GfpBannerAdAdapter adapter) {
                    // NO OP
                }

                @Override
                public void onAdMuted(@NonNull GfpBannerAdAdapter adapter) {
                    // NO OP
                }

                @Override
                public void onAdMetaChanged(@NonNull GfpBannerAdAdapter adapter, @NonNull Map<String, String> data) {
                    // NO OP
                }

                @Override
                public void onAdSizeChanged(@NonNull GfpBannerAdAdapter adapter, @Nullable GfpBannerAdSize size) {
                    // NO OP
                }

                @Override
                public void onLoadError(@NonNull GfpBannerAdAdapter adapter, @NonNull GfpError errorInfo) {
                    // NO OP
                }

                @Override
                public void onStartError(@NonNull GfpBannerAdAdapter adapter, @NonNull GfpError errorInfo) {
                    // NO OP
                }
            };
        }
        return adapterListener;
    }
}
