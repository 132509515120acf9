/*
 * Mediates a unified ad request that may resolve to a banner, native or native-simple ad, and
 * relays every result and event to a UnifiedAdApi. The constructor creates one banner view and two
 * native ad objects up front. When the base mediator picks an adapter, onPickedAdapter wraps it in
 * a strategy built around the matching object and hands it to the adapter processor, which must
 * get the strategy before requestAd(). Load results, failures and user events then come back
 * through the callbacks below, and each is forwarded only while api is set. destroy() clears api
 * and the ad objects, so later callbacks do nothing.
 */
package com.naver.gfpsdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.naver.ads.NasLogger;
import com.naver.ads.util.Validate;
import com.naver.gfpsdk.caching.GfpAdCacheError;
import com.naver.gfpsdk.internal.AdCallResponse;
import com.naver.gfpsdk.internal.AdType;
import com.naver.gfpsdk.internal.UnifiedAdMutableParam;
import com.naver.gfpsdk.mediation.GfpAdAdapter;
import com.naver.gfpsdk.mediation.GfpBannerAdAdapter;
import com.naver.gfpsdk.mediation.GfpCombinedAdAdapter;
import com.naver.gfpsdk.mediation.GfpNativeAdAdapter;
import com.naver.gfpsdk.mediation.GfpNativeSimpleAdAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class UnifiedAdMediator extends AdMediator<GfpAdAdapter, UnifiedAdMutableParam> implements AdapterProcessorListener {

    public static final String TAG4 = "UnifiedAdMediator";

    /**
     * Passed to the base mediator and otherwise used only by the native and native-simple
     * strategies; the banner and combined strategies do not receive it.
     */
    public final boolean cacheEnabled;

    /**
     * Target of every notify call; it is null after destroy(), which is why each callback checks
     * it first.
     */
    @Nullable @VisibleForTesting public UnifiedAdApi api;
    /**
     * Created once per mediator and shared by the banner and combined strategies, so both load
     * into the same view.
     */
    @Nullable @VisibleForTesting public GfpBannerAdView bannerAdView;
    /**
     * Shared by the native and combined strategies; the native-simple path uses nativeSimpleAdImpl
     * instead.
     */
    @Nullable @VisibleForTesting public GfpNativeAdImpl nativeAdImpl;
    @Nullable @VisibleForTesting public GfpNativeSimpleAdImpl nativeSimpleAdImpl;

    public UnifiedAdMediator(
            @NonNull Context context,
            @NonNull AdParam adParam,
            @NonNull UnifiedAdApi api,
            boolean cacheEnabled
    ) {
        // Each mediator built through this constructor gets a fresh random UUID string as its
        // request id.
        this(context, adParam, api, cacheEnabled, UUID.randomUUID().toString());
    }

    public UnifiedAdMediator(
            @NonNull Context context,
            @NonNull AdParam adParam,
            @NonNull UnifiedAdApi api,
            boolean cacheEnabled,
            @NonNull String requestId
    ) {
        super(context, adParam, cacheEnabled, requestId);
        this.api = api;
        // The ad objects are created here, before any adapter can be picked, because
        // onPickedAdapter requires them to be non-null.
        this.bannerAdView = new GfpBannerAdView(context, adParam, this);
        this.nativeAdImpl = new GfpNativeAdImpl(adParam, this);
        this.nativeSimpleAdImpl = new GfpNativeSimpleAdImpl(adParam, this);
        this.cacheEnabled = cacheEnabled;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (nativeAdImpl != null) {
            nativeAdImpl.onRegistered();
        }
        if (nativeSimpleAdImpl != null) {
            nativeSimpleAdImpl.noOp();
        }
        // Clearing api turns every later callback into a no-op, and clearing the ad objects means
        // no new strategy can be built, since onPickedAdapter requires them non-null.
        api = null;
        bannerAdView = null;
        nativeAdImpl = null;
        nativeSimpleAdImpl = null;
    }

    @Override
    public void onReceivedAdCallResponse(@NonNull AdCallResponse adCallResponse) {
        // The base mediator handles the response first, and api is told afterwards.
        super.onReceivedAdCallResponse(adCallResponse);

        if (api != null) {
            api.notifyReceived(adCallResponse);
        }
    }

    @Override
    public void onCancelledAdCall() {
        if (api != null) {
            api.notifyCancelled();
        }
    }

    @Override
    public void onPickedAdapter(@NonNull GfpAdAdapter adAdapter) {
        AdapterStrategy strategy = null;
        // mutableParam must already be set when an adapter is picked.
        UnifiedAdMutableParam mutableParam = Validate.checkNotNull(this.mutableParam);

        // The first instanceof test that matches decides the strategy. For example, a native
        // adapter gets toNativeParam() and nativeAdImpl, while a combined adapter gets the whole
        // mutable param plus both the banner view and nativeAdImpl.
        if (adAdapter instanceof GfpBannerAdAdapter) {
            strategy = new BannerAdapterStrategy(
                    (GfpBannerAdAdapter) adAdapter,
                    mutableParam.toBannerParam(),
                    Validate.checkNotNull(bannerAdView)
            );
        } else if (adAdapter instanceof GfpNativeAdAdapter) {
            strategy = new NativeAdapterStrategy(
                    (GfpNativeAdAdapter) adAdapter,
                    mutableParam.toNativeParam(),
                    Validate.checkNotNull(nativeAdImpl),
                    cacheEnabled
            );
        } else if (adAdapter instanceof GfpCombinedAdAdapter) {
            strategy = new CombinedAdapterStrategy(
                    (GfpCombinedAdAdapter) adAdapter,
                    mutableParam,
                    Validate.checkNotNull(bannerAdView),
                    Validate.checkNotNull(nativeAdImpl)
            );
        } else if (adAdapter instanceof GfpNativeSimpleAdAdapter) {
            strategy = new NativeSimpleAdapterStrategy(
                    (GfpNativeSimpleAdAdapter) adAdapter,
                    mutableParam.toNativeSimpleParam(),
                    Validate.checkNotNull(nativeSimpleAdImpl),
                    cacheEnabled
            );
        }

        if (strategy != null) {
            // The strategy is set before requestAd() is called; keep this order.
            adapterProcessor.setAdapterStrategy(strategy);
            adapterProcessor.requestAd();
        } else {
            // An adapter of none of the four kinds cannot be served here, so the request is
            // cancelled instead of being left pending.
            cancel();
        }
    }

    @Override
    public AdType getProductType() {
        // Reported as the banner product type whatever format the request ends up loading.
        return AdType.BANNER;
    }

    @NonNull
    @Override
    public List<String> getAdFormatNames() {
        if (api == null) {
            return super.getAdFormatNames();
        }

        // Builds names from the api flags in a fixed order: flags 2, 4 and 8 add BANNER, NATIVE
        // and NATIVE_SIMPLE. With flags 2 and 8 set, the list is [BANNER, NATIVE_SIMPLE]. If none
        // is set, the base list is returned instead of an empty one.
        List<String> ret = new ArrayList<>();
        if (api.hasFlag(2)) ret.add("BANNER");
        if (api.hasFlag(4)) ret.add("NATIVE");
        if (api.hasFlag(8)) ret.add("NATIVE_SIMPLE");

        return ret.isEmpty() ? super.getAdFormatNames() : ret;
    }

    @Override
    public long getRequestTimeout() {
        // -1 is kept when api is null, so the check below falls through to the SDK default. A
        // positive api timeout wins, so 3000 returns 3000, while 0 or a negative value gives the
        // SDK-wide unified ad timeout.
        long timeout = -1;
        if (api != null) {
            timeout = api.getTimeoutMillis();
        }
        if (timeout > 0L) {
            return timeout;
        } else {
            return GfpSdk.getSdkProperties().getUnifiedAdRequestTimeout();
        }
    }

    @Override
    public boolean isCustomTimeout() {
        // Uses the same positive-timeout test as getRequestTimeout, so it is true exactly when
        // that method returns the api value.
        return api != null && api.getTimeoutMillis() > 0;
    }

    @Override
    public void onFailed(@NonNull GfpError gfpError) {
        // Logged as a warning before api is told; once api is cleared, only the log remains.
        NasLogger.w(TAG4, "onFailed: code[%d] subCode[%s] message[%s]", gfpError.getErrorCode(), gfpError.getErrorSubCode(), gfpError.getErrorMessage());
        if (api != null) {
            api.notifyFailedToLoad(gfpError);
        }
    }

    @Override
    public void onCacheError(@NonNull GfpAdCacheError cacheError) {
        if (api != null) {
            // Cache failures reach the api as prefetch failures.
            api.notifyPrefetchFailed(cacheError);
        }
    }

    @Override
    public void onSuccessToLoad(@NonNull GfpAd ad) {
        // The base mediator records the success before api is notified, and it still runs after
        // destroy().
        super.onSuccessToLoad(ad);

        if (api == null) {
            return;
        }

        // Dispatch is by runtime type; an ad of none of these three types produces no api
        // notification.
        if (ad instanceof GfpBannerAdView) {
            api.notifyBannerLoaded((GfpBannerAdView) ad);
        } else if (ad instanceof GfpNativeAd) {
            api.notifyNativeAdLoaded((GfpNativeAd) ad);
        } else if (ad instanceof GfpNativeSimpleAd) {
            api.notifyNativeSimpleAdLoaded((GfpNativeSimpleAd) ad);
        }
    }

    @Override
    public void onAdClicked() {
        if (api != null) {
            api.notifyAdClicked();
        }
    }

    @Override
    public void onAdSlotClicked(int viewType) {
        if (api != null) {
            // viewType is passed through unchanged.
            api.notifyAdSlotClicked(viewType);
        }
    }

    @Override
    public void onAdImpression() {
        if (api != null) {
            api.notifyAdImpression();
        }
    }

    @Override
    public void onAdRendered() {
        if (api != null) {
            api.notifyAdRendered();
        }
    }

    @Override
    public void onAdMuted() {
        if (api != null) {
            api.notifyAdMuted();
        }
    }

    @Override
    public void onAdError(@NonNull GfpError gfpError) {
        if (api != null) {
            api.notifyAdError(gfpError);
        }
    }

    @Override
    public void onAdMetaChanged(@NonNull Map<String, String> metaData) {
        if (api != null) {
            api.notifyAdMetaChanged(metaData);
        }
    }

    @Override
    public void onAdSizeChanged(@NonNull GfpBannerAdSize bannerAdSize) {
        if (api != null) {
            api.notifyAdSizeChanged(bannerAdSize);
        }
    }

    @Override
    public void onExpandableAdEvent(@NonNull ExpandableAdEvent expandableAdEvent) {
        if (api != null) {
            api.notifyExpandableAdEvent(expandableAdEvent);
        }
    }
}
