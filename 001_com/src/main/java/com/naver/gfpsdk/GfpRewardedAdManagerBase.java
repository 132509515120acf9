/*
 * Runs one rewarded ad at a time. loadAd builds a RewardedAdMediator that is given this manager,
 * and the public on and notify methods pass load, show, click, close and completion events to the
 * RewardedAdListener when one is set. loadStatus goes from IDLE to LOADING, then to LOADED or
 * ERROR, and destroy makes it DESTROYED. loadAd, setAdListener and the two load callbacks are
 * synchronized on the manager, so a listener set after loading finishes still gets that result
 * replayed. Server reward verification is set up on load success and can be requested once the ad
 * has completed.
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
import com.naver.gfpsdk.internal.AdProviderManager;
import com.naver.gfpsdk.internal.RewardCallbackParam;
import com.naver.gfpsdk.internal.RewardVerificationListener;
import com.naver.gfpsdk.internal.RewardedAdMutableParam;
import com.naver.gfpsdk.mediation.GfpRewardedAdAdapter;

public abstract class GfpRewardedAdManagerBase extends GfpRewardedAd {

    public static final String TAG = GfpRewardedAdManager.class.getSimpleName();

    public final Context context;
    public AdParam adParam;
    /**
     * DESTROYED is final: loadAd then fails its state check, and no later call moves the status
     * back.
     */
    protected LoadStat loadStatus = LoadStat.IDLE;
    @VisibleForTesting
    public GfpError error = null;
    protected ClickHandler clickHandler;

    @VisibleForTesting
    public RewardedAdMediator mediator;
    @VisibleForTesting
    public RewardedAdListener listener;
    /**
     * Set on each load success from the mediator; a non-null value makes isUseServerVerification
     * true.
     */
    @VisibleForTesting
    public RewardCallbackParam rewardCallbackParam;
    @VisibleForTesting
    public boolean rewardGranted = false;

    @VisibleForTesting
    public GfpRewardedAdOptions rewardedAdOptions;

    @VisibleForTesting
    public long timeoutMillis;

    /**
     * Forwards the three server verification outcomes to the app listener, passing this manager as
     * the ad. The listener is read at each call, so outcomes arriving after it is removed are
     * dropped.
     */
    public RewardVerificationListener serverRewardListener = new RewardVerificationListener() {

        @Override
        public void onSuccessServerRewardVerification() {
            if (listener != null) {
                listener.onSuccessServerRewardVerification(GfpRewardedAdManagerBase.this);
            }
        }

        @Override
        public void onFailedServerRewardVerification(@NonNull GfpError error) {
            if (listener != null) {
                listener.onFailedServerRewardVerification(GfpRewardedAdManagerBase.this, error);
            }
        }

        @Override
        public void onReceiveErrorServerRewardVerification() {
            if (listener != null) {
                listener.onReceiveErrorServerRewardVerification(GfpRewardedAdManagerBase.this);
            }
        }

    };

    public GfpRewardedAdManagerBase(@NonNull Context context, @NonNull AdParam adParam) {
        // The context is kept as given: an ad network that builds its ad from an Activity
        // (AppLovin MAX) gets the Activity passed in.
        this.context = context;
        this.adParam = adParam;
    }

    @Override
    public synchronized void loadAd() {
        // Throws once destroy has run, so a destroyed manager cannot start another load.
        Validate.checkState(!isDestroyed(), "Cannot load ad after destroy. (it is no longer available)");

        // Tears down the previous mediator and resets rewardGranted, so a reload starts with no
        // leftover adapter or reward.
        clear();

        loadStatus = LoadStat.LOADING;
        // A new mediator is created for each load and holds this manager as the target for its
        // results.
        mediator = new RewardedAdMediator(context, adParam, this);
        // The options are built on first use by getRewardedAdOptions. clickHandler is passed as it
        // stands and stays null unless it has been assigned.
        RewardedAdMutableParam mutableParam = new RewardedAdMutableParam(getRewardedAdOptions(), clickHandler);
        mediator.requestAd(AdProviderManager.rewardedAdapterClasses, mutableParam);
    }

    @Override
    public boolean showAd(@NonNull Activity activity) {
        // Returns false when no load has been started or the manager has been cleared.
        return mediator != null ? mediator.showAd(activity) : false;
    }

    public void clear() {
        if (mediator != null) {
            mediator.destroy();
        }
        mediator = null;
        rewardGranted = false;
    }

    @Override
    public void destroy() {
        // The listeners are dropped first, so the notify methods find no listener after destroy.
        listener = null;
        serverRewardListener = null;
        clear();
        loadStatus = LoadStat.DESTROYED;
    }

    @Override
    public AdParam getAdParam() {
        return adParam;
    }

    @Override
    public String getAdProviderName() {
        // These getters return null before the first load and after clear or destroy.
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

    @Nullable
    @Override
    public AdContextInfo getAdContextInfo() {
        return mediator != null ? mediator.getAdContextInfo() : null;
    }

    public void setAdParam(@NonNull AdParam adParam) {
        this.adParam = adParam;
    }

    /**
     * The IntRange annotation is only a lint hint; no range check is made at runtime.
     */
    public void setTimeoutMillis(@IntRange(from = 0) long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    @Override
    public boolean isLoaded() {
        return mediator != null ? mediator.isLoaded() : false;
    }

    @Override
    public boolean isAdInvalidated() {
        // With no mediator this returns false, so an unloaded manager does not count as
        // invalidated.
        return mediator != null ? mediator.isAdInvalidated() : false;
    }

    @NonNull
    public GfpRewardedAdOptions getRewardedAdOptions() {
        // Defaults are built once on demand. Setting the options to null makes the next call
        // rebuild the defaults.
        if (rewardedAdOptions == null) {
            this.rewardedAdOptions = new GfpRewardedAdOptions.Builder().build();
        }
        return rewardedAdOptions;
    }

    public void setRewardedAdOptions(GfpRewardedAdOptions rewardedAdOptions) {
        this.rewardedAdOptions = rewardedAdOptions;
    }

    /**
     * Replays a finished load to a newly set listener. For example, if a load failed before any
     * listener was set, this call delivers onError with the stored error, or with a LOAD_ERROR
     * "GFP_INTERNAL_ERROR" if none was stored. While the status is IDLE or LOADING, nothing is
     * replayed.
     */
    public synchronized void setAdListener(RewardedAdListener listener) {
        this.listener = listener;
        if (listener != null) {
            if (loadStatus == LoadStat.LOADED) {
                listener.onAdLoaded(this);
            } else if (loadStatus == LoadStat.ERROR) {
                if (error != null) {
                    listener.onError(this, error);
                } else {
                    listener.onError(this, GfpError.invoke(GfpErrorType.LOAD_ERROR, "GFP_INTERNAL_ERROR"));
                }
            }
        }
    }

    public synchronized void onLoadSuccess() {
        loadStatus = LoadStat.LOADED;

        // The reward callback param is fetched before onAdLoaded. When present, the adapter gets it
        // together with serverRewardListener, and isUseServerVerification becomes true.
        if (mediator != null) {
            rewardCallbackParam = mediator.getCurrentRewardCallbackParam();
            if (rewardCallbackParam != null) {
                GfpRewardedAdAdapter adapter = mediator.getAdapter();
                if (adapter != null) {
                    adapter.setRewardCallbackParam(rewardCallbackParam, serverRewardListener);
                }
            }
        }

        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    /**
     * The error must be non-null, because the log line reads its fields before the listener is
     * called.
     */
    public synchronized void onFailedToLoad(GfpError error) {
        loadStatus = LoadStat.ERROR;
        this.error = error;
        NasLogger.w(TAG, "failedToLoad: code[%d] subCode[%s] message[%s]", error.getErrorCode(), error.getErrorSubCode(), error.getErrorMessage());
        if (listener != null) {
            listener.onError(this, error);
        }
    }

    public void notifyAdStarted() {
        if (listener != null) {
            listener.onAdStarted(this);
        }
    }

    public void notifyAdClicked() {
        if (listener != null) {
            listener.onAdClicked(this);
        }
    }

    public void notifyAdClosed() {
        if (listener != null) {
            listener.onAdClosed(this);
        }
    }

    public void notifyAdCompleted() {
        // Set before the callback. It gates requestServerVerification and is reset by clear.
        rewardGranted = true;
        if (listener != null) {
            listener.onAdCompleted(this);
        }
    }

    /**
     * Reports the failure through onError like a load failure, but leaves loadStatus and the
     * stored error unchanged.
     */
    public void onFailedToShow(GfpError error) {
        NasLogger.w(TAG, "failedToShow: code[%d] subCode[%s] message[%s]", error.getErrorCode(), error.getErrorSubCode(), error.getErrorMessage());
        if (listener != null) {
            listener.onError(this, error);
        }
    }

    @Override
    public void requestServerVerification() {
        // Needs both completion and a loaded status. For example, once loadAd starts a new load,
        // rewardGranted is false and the status is LOADING, so only a warning is logged.
        if (rewardGranted && loadStatus == LoadStat.LOADED) {
            GfpRewardedAdAdapter adapter = mediator.getAdapter();
            if (adapter != null) {
                adapter.requestAdVerification();
            } else {
                NasLogger.w(TAG, "tryToGetVerifiedAd: current reward callback param is null");
            }
        } else {
            NasLogger.w(TAG, "Not ready to request server verification");
        }
    }

    @Override
    public void close() {
        // Asks the current adapter to close the ad. If there is no mediator or adapter, only a
        // warning is logged.
        GfpRewardedAdAdapter adapter = mediator != null ? mediator.getAdapter() : null;
        if (adapter != null) {
            adapter.requestToClose();
        } else {
            NasLogger.w(TAG, "close: current reward callback param is null");
        }
    }

    @Override
    public boolean isUseServerVerification() {
        // True only when the last load success returned a reward callback param.
        return rewardCallbackParam != null;
    }

    public boolean isDestroyed() {
        return loadStatus == LoadStat.DESTROYED;
    }

}
