/*
 * A RelativeLayout banner that holds an ad parameter, an optional mediator and a listener, and
 * relays the mediator's events to that listener. loadAd destroys any previous mediator, builds a
 * new BannerAdMediator with the subclass's mutable parameters, and later notify* callbacks store
 * the reported size and forward the event. When a mediator of another type is passed to the
 * constructor, loadAd and every setter throw. destroy sets a permanent flag, drops the listener
 * and tears down the mediator, after which loadAd fails its state check.
 */
package com.naver.gfpsdk;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.naver.ads.NasLogger;
import com.naver.ads.util.Validate;
import com.naver.gfpsdk.internal.AdDebugInfoProvider;
import com.naver.gfpsdk.internal.DebuggerOpenActionDetector;
import com.naver.gfpsdk.internal.BannerAdMutableParam;
import com.naver.gfpsdk.internal.AdProviderManager;
import com.naver.gfpsdk.mediation.GfpBannerAdAdapter;

import java.util.Map;

public abstract class GfpBannerAdViewBase extends RelativeLayout implements GfpBannerAd, AdDebugInfoProvider {

    public static final String TAG = "GfpBannerAdViewBase";

    /**
     * Thrown by loadAd and the setters when the view was built around a mediator that is not a
     * BannerAdMediator.
     */
    protected static final String NOT_AVAILABLE_METHOD =
            "Method not available in GfpBannerAdView loaded through GfpAdLoader.";

    public AdParam adParam;
    /**
     * Null until loadAd runs or the three-argument constructor supplies one; clear() destroys it
     * and sets it back to null.
     */
    public AdMediator<?, ?> adMediator;
    @VisibleForTesting
    public BannerAdListener bannerAdListener;
    @VisibleForTesting
    public GfpBannerAdOptions bannerAdOptions;
    @VisibleForTesting
    public long timeoutMillis;
    @VisibleForTesting
    public GfpBannerAdSize bannerAdSize;

    /**
     * Sees every touch event before normal dispatch, through dispatchTouchEvent.
     */
    public final DebuggerOpenActionDetector touchHandler;
    /**
     * Set only by destroy and never reset, so once true every later loadAd fails.
     */
    public boolean destroyed = false;

    public GfpBannerAdViewBase(@NonNull Context context, @NonNull AdParam adParam) {
        super(context);
        this.adParam = adParam;
        touchHandler = new DebuggerOpenActionDetector(this);
    }

    public GfpBannerAdViewBase(@NonNull Context context, @NonNull AdParam adParam,
                        @NonNull UnifiedAdMediator adMediator) {
        this(context, adParam);
        this.adMediator = adMediator;
    }

    /**
     * True before any mediator exists and for BannerAdMediator; false only when another mediator
     * type was supplied, which turns loadAd and the setters into UnsupportedOperationException.
     */
    public final boolean isBannerAdMediator() {
        return adMediator instanceof BannerAdMediator || adMediator == null;
    }

    @Override
    public AdParam getAdParam() {
        return adParam;
    }

    @Override
    public String getAdProviderName() {
        // These getters return null whenever no mediator is held: before the first load, after
        // clear(), and after destroy().
        return adMediator != null ? adMediator.getAdProviderName() : null;
    }

    @Override
    public GfpResponseInfo getResponseInfo() {
        return adMediator != null ? adMediator.getResponseInfo() : null;
    }

    @Override
    public @Nullable AdContextInfo getAdContextInfo() {
        return adMediator != null ? adMediator.getAdContextInfo() : null;
    }

    @Override
    public @Nullable String getAdCallId() {
        return adMediator != null ? adMediator.getRequestId() : null;
    }

    /**
     * @hide
     */
    @Override
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public @Nullable String getAdCallIdForDebugger() {
        return getAdCallId();
    }

    @Override
    @CallSuper
    public void loadAd() {
        // The type check comes first, so a view built around another mediator type throws
        // UnsupportedOperationException even after destroy.
        if (!isBannerAdMediator()) {
            throw new UnsupportedOperationException(NOT_AVAILABLE_METHOD);
        }
        Validate.checkState(!isDestroyed(),
                "Cannot " + "load ad after destroy. (it is no longer available)"
        );
        // Tears down the previous mediator and forgets the old size, so a reload never reports the
        // previous ad's size or events.
        clear();
        AdMediator<GfpBannerAdAdapter, BannerAdMutableParam> adMediator =
                new BannerAdMediator(getContext(), adParam, this);
        // The subclass's mutable parameters go with the adapter classes; a new mediator is created
        // on every load.
        adMediator.requestAd(AdProviderManager.bannerAdapterClasses, getMutableParam());
        this.adMediator = adMediator;
    }

    public void clear() {
        bannerAdSize = null;
        if (adMediator != null) {
            adMediator.destroy();
        }
        adMediator = null;
    }

    /**
     * Destroys this banner ad view, rendering it inconsistent and unable to be reloaded.
     */
    @Override
    public void destroy() {
        // The listener is nulled before the mediator is destroyed, so any notify* call that
        // arrives during or after teardown reaches no listener.
        destroyed = true;
        bannerAdListener = null;
        clear();
    }

    public void setAdParam(@NonNull AdParam adParam) {
        if (isBannerAdMediator()) {
            this.adParam = adParam;
            return;
        }
        throw new UnsupportedOperationException(NOT_AVAILABLE_METHOD);
    }

    public void setTimeoutMillis(@IntRange(from = 0) long timeoutMillis) {
        if (isBannerAdMediator()) {
            this.timeoutMillis = timeoutMillis;
            return;
        }
        throw new UnsupportedOperationException(NOT_AVAILABLE_METHOD);
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setBannerAdOptions(@NonNull GfpBannerAdOptions bannerAdOptions) {
        if (isBannerAdMediator()) {
            this.bannerAdOptions = bannerAdOptions;
            return;
        }
        throw new UnsupportedOperationException(NOT_AVAILABLE_METHOD);
    }

    public GfpBannerAdOptions getBannerAdOptions() {
        // Created lazily with the FIXED layout type and kept, so later calls return the same
        // instance until setBannerAdOptions replaces it.
        if (this.bannerAdOptions == null) {
            this.bannerAdOptions = new GfpBannerAdOptions.Builder()
                    .setBannerViewLayoutType(BannerViewLayoutType.FIXED)
                    .build();
        }
        return this.bannerAdOptions;
    }

    /**
     * Supplies the per-load parameters that loadAd hands to the mediator's requestAd.
     */
    public abstract @NonNull BannerAdMutableParam getMutableParam();

    @Override
    public GfpBannerAdSize getBannerAdSize() {
        return bannerAdSize;
    }

    public void setAdListener(BannerAdListener listener) {
        if (isBannerAdMediator()) {
            this.bannerAdListener = listener;
            return;
        }
        throw new UnsupportedOperationException(NOT_AVAILABLE_METHOD);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's result is ignored; the event always continues through the normal dispatch
        // and its result is returned.
        touchHandler.onTouch(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The size is stored before the callback, so onAdLoaded can already read it through
     * getBannerAdSize.
     */
    public void notifyAdLoaded(GfpBannerAdSize adSize) {
        this.bannerAdSize = adSize;
        if (bannerAdListener != null) {
            bannerAdListener.onAdLoaded(this);
        }
    }

    public void notifyFailedToLoad(GfpError loadAdError) {
        // Failures are logged even when no listener is set.
        NasLogger.w(TAG, "failedToLoad: code[%d] subCode[%s] message[%s]",
                loadAdError.getErrorCode(), loadAdError.getErrorSubCode(),
                loadAdError.getErrorMessage());
        if (bannerAdListener != null) {
            bannerAdListener.onError(this, loadAdError);
        }
    }

    public void notifyAdClicked() {
        if (bannerAdListener != null) {
            bannerAdListener.onAdClicked(this);
        }
    }

    public void notifyAdImpression() {
        if (bannerAdListener != null) {
            bannerAdListener.onAdImpression(this);
        }
    }

    public void notifyAdRendered() {
        if (bannerAdListener != null) {
            bannerAdListener.onAdRendered(this);
        }
    }

    public void notifyAdMuted() {
        if (bannerAdListener != null) {
            bannerAdListener.onAdMuted(this);
        }
    }

    public void notifyAdMetaChanged(Map<String, String> meta) {
        if (bannerAdListener != null) {
            bannerAdListener.onAdMetaChanged(this, meta);
        }
    }

    public void notifyAdSizeChanged(GfpBannerAdSize adSize) {
        // As in notifyAdLoaded, the new size is stored before onAdSizeChanged fires.
        bannerAdSize = adSize;
        if (bannerAdListener != null) {
            bannerAdListener.onAdSizeChanged(this);
        }
    }

    public void notifyAdError(GfpError adError) {
        // Runtime errors and load failures both reach onError; only the logged tag text tells them
        // apart.
        NasLogger.w(TAG, "adError: code[%d] subCode[%s] message[%s]",
                adError.getErrorCode(), adError.getErrorSubCode(), adError.getErrorMessage());
        if (bannerAdListener != null) {
            bannerAdListener.onError(this, adError);
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
