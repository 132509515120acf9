/*
 * Drives one interstitial ad through a mediator and reports the outcome to a listener. Every load
 * goes through createLoadRequest, which refuses to run after destroy, tears down the previous
 * InterstitialAdMediator, marks the state LOADING and builds a new mediator from the current
 * context and adParam. The mediator then calls back into notifyLoaded or notifyLoadFailed, which
 * record loadStat and error before informing the listener. setAdListener replays a finished load,
 * so a listener attached after the result still hears it. Queries such as isLoaded, showAd and
 * getResponseInfo return false or null while no mediator exists.
 */
package com.naver.gfpsdk;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.naver.ads.NasLogger;
import com.naver.ads.util.ClickHandler;
import com.naver.ads.util.Validate;
import com.naver.gfpsdk.internal.AdCallResponse;
import com.naver.gfpsdk.internal.LoadRequest;
import com.naver.gfpsdk.internal.AdProviderManager;

/**
 * Base implementation of {@link GfpInterstitialAd}.
 *
 * @see GfpInterstitialAd
 */
public class GfpInterstitialAdManagerBase extends GfpInterstitialAd {

    public static final String TAG = "GfpInterstitialAdManagerBase";

    public final Context context;
    public AdParam adParam;
    @VisibleForTesting
    public InterstitialAdMediator mediator;
    @VisibleForTesting
    public GfpInterstitialAdOptions options;
    public ClickHandler clickHandler = null;
    @VisibleForTesting
    public long timeoutMillis;
    @VisibleForTesting
    public InterstitialAdListener adListener;

    /**
     * Moves from IDLE to LOADING in createLoadRequest, then to LOADED or ERROR through the notify
     * methods; DESTROYED is final, because createLoadRequest rejects it.
     */
    @VisibleForTesting
    public LoadStat loadStat = LoadStat.IDLE;
    /**
     * Holds the last load failure so setAdListener can replay it; a new load does not reset it,
     * but the LOADING state stops it from being replayed.
     */
    @VisibleForTesting
    public GfpError error = null;

    public GfpInterstitialAdManagerBase(@NonNull Context context, @NonNull AdParam adParam) {
        // The context is kept as given: an ad network that builds its ad from an Activity
        // (AppLovin MAX) gets the Activity passed in.
        this.context = context;
        this.adParam = adParam;
    }

    @Override
    public synchronized void loadAd() {
        // createLoadRequest must run first, because it builds the mediator this line uses.
        LoadRequest loadRequest = createLoadRequest();
        mediator.requestAd(AdProviderManager.interstitialAdapterClasses, loadRequest);
    }

    /**
     * Takes the same path as loadAd but hands an already obtained AdCallResponse to the mediator;
     * unlike loadAd it is not synchronized.
     */
    public void loadAdInternal(AdCallResponse adCallResponse) {
        LoadRequest loadRequest = createLoadRequest();
        mediator.requestAdWithParam(adCallResponse, AdProviderManager.interstitialAdapterClasses, loadRequest);
    }

    public void setClickHandlerInternal(ClickHandler clickHandler) {
        this.clickHandler = clickHandler;
    }

    @Override
    public boolean showAd(@NonNull Activity activity) {
        // Returns false if no load was ever started or the ad was destroyed, since clear leaves
        // mediator null.
        return mediator != null && mediator.showAd(activity);
    }

    @VisibleForTesting
    public void clear() {
        if (mediator != null) {
            mediator.destroy();
        }
        mediator = null;
    }

    @Override
    public void destroy() {
        // The listener is dropped before the mediator is torn down, so any notify call from then
        // on reaches no listener; the DESTROYED state then makes any later load throw.
        adListener = null;
        clear();
        loadStat = LoadStat.DESTROYED;
    }

    @Override
    public AdParam getAdParam() {
        return adParam;
    }

    @Override
    public String getAdProviderName() {
        return mediator != null ? mediator.getAdProviderName() : null;
    }

    @Override
    public GfpResponseInfo getResponseInfo() {
        return mediator != null ? mediator.getResponseInfo() : null;
    }

    @Nullable
    @Override
    public String getAdCallId() {
        return mediator != null ? mediator.getRequestId() : null;
    }

    public Boolean isDestroyed() {
        return loadStat == LoadStat.DESTROYED;
    }

    @Nullable
    @Override
    public AdContextInfo getAdContextInfo() {
        return mediator != null ? mediator.getAdContextInfo() : null;
    }

    /**
     * Takes effect on the next load, when createLoadRequest passes adParam to a new mediator.
     */
    public void setAdParam(@NonNull AdParam adParam) {
        this.adParam = adParam;
    }

    public void setTimeoutMillis(@IntRange(from = 0) long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    @Override
    public boolean isLoaded() {
        return mediator != null && mediator.isLoaded();
    }

    @Override
    public boolean isAdInvalidated() {
        return mediator != null && mediator.isAdInvalidated();
    }

    @NonNull
    public GfpInterstitialAdOptions getOptions() {
        // Defaults are built once on first use and cached, so later calls return the same instance
        // unless options is assigned directly.
        if (options == null) {
            options = new GfpInterstitialAdOptions.Builder().build();
        }
        return options;
    }

    /**
     * Sets the listener and immediately reports an already finished load to it.
     *
     * @param adListener {@link InterstitialAdListener}
     */
    public synchronized void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
        if (adListener == null) {
            return;
        }

        // Replays a finished load: LOADED reports success and ERROR reports the stored error;
        // IDLE, LOADING and DESTROYED report nothing here.
        if (loadStat == LoadStat.LOADED) {
            adListener.onAdLoaded(this);
        } else if (loadStat == LoadStat.ERROR) {
            if (error != null) {
                adListener.onError(this, error);
            } else {
                // Used when the state is ERROR but no error was stored, so the listener still
                // receives a non-null GfpError.
                adListener.onError(this, GfpError.invoke(GfpErrorType.LOAD_ERROR, "GFP_INTERNAL_ERROR"));
            }
        }
    }

    public synchronized void notifyLoaded() {
        // The state is recorded before the listener is called, under the same lock as
        // setAdListener, so a listener attached at any time gets the result either here or by
        // replay.
        loadStat = LoadStat.LOADED;
        if (adListener != null) {
            adListener.onAdLoaded(this);
        }
    }

    public synchronized void notifyLoadFailed(GfpError error) {
        loadStat = LoadStat.ERROR;
        this.error = error;

        // error must not be null, because its fields are read here before the listener is called.
        NasLogger.w(TAG, "failedToLoad: code[%d] subCode[%s] message[%s]", error.getErrorCode(), error.getErrorSubCode(), error.getErrorMessage());

        if (adListener != null) {
            adListener.onError(this, error);
        }
    }

    public void notifyAdStarted() {
        if (adListener != null) {
            adListener.onAdStarted(this);
        }
    }

    public void notifyAdClicked() {
        if (adListener != null) {
            adListener.onAdClicked(this);
        }
    }

    public void notifyAdClosed() {
        if (adListener != null) {
            adListener.onAdClosed(this);
        }
    }

    /**
     * A show failure changes neither loadStat nor error, so it is not replayed to a listener set
     * later.
     */
    public void notifyShowFailed(GfpError error) {
        NasLogger.w(TAG, "failedToShow: code[%d] subCode[%s] message[%s]", error.getErrorCode(), error.getErrorSubCode(), error.getErrorMessage());

        if (adListener != null) {
            adListener.onError(this, error);
        }
    }

    public final LoadRequest createLoadRequest() {
        // Throws once destroy has run; the old mediator is destroyed before a new one replaces it,
        // so each instance keeps at most one live mediator.
        Validate.checkState(!isDestroyed(), "Cannot load ad after destroy. (it is no longer available)");
        clear();
        this.loadStat = LoadStat.LOADING;
        this.mediator = new InterstitialAdMediator(context, adParam, this);
        // Options come from getOptions, so a default set exists even when none was given;
        // clickHandler may still be null.
        return new LoadRequest(getOptions(), clickHandler);
    }

}
