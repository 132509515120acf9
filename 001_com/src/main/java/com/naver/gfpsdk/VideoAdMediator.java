/*
 * Runs the mediation for an in-stream video ad on behalf of a BaseInStreamAdManager. Each picked
 * adapter is wrapped in a VideoAdapterStrategy tied to the manager and requested through the
 * adapter processor. Failures are logged and passed to the manager. destroy() drops the manager,
 * after which failures are only logged and the timeout falls back to the SDK default.
 */
package com.naver.gfpsdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.naver.ads.NasLogger;
import com.naver.ads.util.Validate;
import com.naver.gfpsdk.caching.GfpAdCacheError;
import com.naver.gfpsdk.internal.AdType;
import com.naver.gfpsdk.internal.VideoAdMutableParam;
import com.naver.gfpsdk.mediation.GfpVideoAdAdapter;

final class VideoAdMediator extends AdMediator<GfpVideoAdAdapter, VideoAdMutableParam> {

    public static final String TAG5 = "VideoAdMediator";

    @Nullable public BaseInStreamAdManager adManager;

    public VideoAdMediator(
            @NonNull Context context,
            @NonNull AdParam adParam,
            @NonNull BaseInStreamAdManager adManager
    ) {
        super(context, adParam, false);
        this.adManager = adManager;
    }

    @Override
    public void destroy() {
        super.destroy();
        adManager = null;
    }

    @Override
    public AdType getProductType() {
        return AdType.INSTREAM_VIDEO;
    }

    @Override
    public long getRequestTimeout() {
        // A positive manager timeout is used as is, so 5000 returns 5000. A value of 0, a negative
        // value or a missing manager gives the SDK-wide video ad timeout.
        long timeout = -1;
        if (adManager != null) {
            timeout = adManager.getTimeoutMillis();
        }
        if (timeout > 0L) {
            return timeout;
        } else {
            return GfpSdk.getSdkProperties().getVideoAdRequestTimeout();
        }
    }

    @Override
    public boolean isCustomTimeout() {
        // True exactly when getRequestTimeout returns the manager's own value.
        return adManager != null && adManager.getTimeoutMillis() > 0;
    }

    @Override
    public void onPickedAdapter(@NonNull GfpVideoAdAdapter adAdapter) {
        // Both mutableParam and adManager must be non-null when an adapter is picked. The strategy
        // is set before requestAd() is called.
        adapterProcessor.setAdapterStrategy(
                new VideoAdapterStrategy(
                        adAdapter,
                        Validate.checkNotNull(mutableParam),
                        Validate.checkNotNull(adManager)
                )
        );
        // Called only after the strategy is set, so the processor requests through this video
        // strategy.
        adapterProcessor.requestAd();
    }

    @Override
    public void onFailed(@NonNull GfpError gfpError) {
        // Logged at error level, whether or not a manager is still attached.
        NasLogger.e(TAG5, "onFailed: code[%d] subCode[%s] message[%s]", gfpError.getErrorCode(), gfpError.getErrorSubCode(), gfpError.getErrorMessage());

        if (adManager != null) {
            adManager.failedToLoad(gfpError);
        }
    }

    /**
     * Cache errors are ignored for video ads.
     */
    @Override
    public void onCacheError(@NonNull GfpAdCacheError cacheError) {
    }
}
