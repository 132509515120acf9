/*
 * Runs mediation for a rewarded ad and connects it to a GfpRewardedAdManagerBase. The base
 * AdMediator drives the request, and the overrides here hook into it. They keep the ad-call
 * request id, build server-to-server reward parameters from each picked ad, and hand the picked
 * adapter to a RewardedAdapterStrategy that loads it. Load failures and show errors go back to the
 * manager. showAd, isLoaded and isAdInvalidated ask whichever rewarded adapter the processor
 * currently holds.
 */
package com.naver.gfpsdk

import android.app.Activity
import android.content.Context
import androidx.annotation.VisibleForTesting
import com.naver.ads.NasLogger
import com.naver.ads.util.Validate
import com.naver.gfpsdk.caching.GfpAdCacheError
import com.naver.gfpsdk.internal.AdCallResponse
import com.naver.gfpsdk.internal.AdType
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.RewardCallbackParam
import com.naver.gfpsdk.internal.RewardedAdMutableParam
import com.naver.gfpsdk.mediation.GfpRewardedAdAdapter

internal class RewardedAdMediator(
    context: Context,
    adParam: AdParam,
    var rewardedAdManager: GfpRewardedAdManagerBase?,
) : AdMediator<GfpRewardedAdAdapter, RewardedAdMutableParam>(context, adParam, false) {

    /**
     * A manager timeout is used only when it is positive. Null, zero or negative becomes -1, which
     * the second takeIf rejects, so the SDK's rewarded default applies. For example, timeoutMillis
     * 0 gives -1 and then the default, while 5000 gives 5000.
     */
    override fun getRequestTimeout(): Long =
        (rewardedAdManager?.timeoutMillis?.takeIf { it > 0L } ?: -1L)
            .takeIf { it > 0L } ?: GfpSdk.getSdkProperties().rewardedAdRequestTimeout

    /**
     * Filled in from the ad-call response and copied into the reward callback parameters built in
     * createRewardCallbackParam.
     */
    private var adCallId: String = ""
    var currentRewardCallbackParam: RewardCallbackParam? = null

    override fun getProductType() = AdType.REWARDED

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    override fun destroy() {
        super.destroy()
        // With the manager cleared, later failures reach no callback: onFailed forwards nothing
        // and showAd errors are only logged.
        rewardedAdManager = null
    }

    override fun onFailed(error: GfpError) {
        NasLogger.w(
            LOG_TAG,
            "onFailed: code[%d] subCode[%s] message[%s]",
            error.errorCode,
            error.errorSubCode,
            error.errorMessage
        )
        rewardedAdManager?.onFailedToLoad(error)
    }

    override fun onCacheError(error: GfpAdCacheError) {
    }

    override fun onPickedAdapter(adapter: GfpRewardedAdAdapter) {
        // Both the mutable param and the manager are validated before the strategy is built; after
        // destroy the manager is null.
        adapterProcessor.setAdapterStrategy(
            RewardedAdapterStrategy(
                adapter,
                Validate.checkNotNull(mutableParam),
                Validate.checkNotNull(rewardedAdManager)
            )
        )
        adapterProcessor.requestAd()
    }

    override fun onReceivedAdCallResponse(adCallResponse: AdCallResponse) {
        super.onReceivedAdCallResponse(adCallResponse)

        adCallId = adCallResponse.requestId
    }

    override fun onPickedAd(currentAd: PickedAd) {
        super.onPickedAd(currentAd)

        // Rebuilt for each picked ad so the callback parameters describe the ad actually chosen.
        currentRewardCallbackParam = createRewardCallbackParam(currentAd)
    }

    // Builds the server-to-server reward callback parameters; null when the ad carries no S2S callback.
    fun createRewardCallbackParam(currentAd: PickedAd): RewardCallbackParam? {
        val responseData = currentAd.responseData
        val rewardedInfo = responseData?.rewardedInfo
        val s2sCallback = rewardedInfo?.s2sCallback
        return if (responseData == null || s2sCallback == null) {
            null
        } else {
            RewardCallbackParam(
                s2sCallback.url,
                adCallId,
                currentAd.adInfo,
                responseData.placeId,
                responseData.campaignId,
                responseData.creativeId,
                adParam.adUnitId,
                s2sCallback.callTimeoutMillis,
            )
        }
    }

    fun getAdapter(): GfpRewardedAdAdapter? {
        // Safe cast: null when no adapter is set or the one set is not a rewarded adapter.
        return adapterProcessor.adapter as? GfpRewardedAdAdapter?
    }

    override fun isCustomTimeout(): Boolean {
        // Uses the same positive-only test as getRequestTimeout, so it is true only when the
        // manager supplies its own timeout.
        return (rewardedAdManager?.timeoutMillis?.takeIf { it > 0L } ?: -1L) > 0L
    }

    fun showAd(activity: Activity): Boolean {
        // Returns true only when the adapter reports true, and false when there is no adapter. A
        // thrown exception becomes a REWARDED_RENDERING_ERROR passed to the manager, or only a log
        // line if no manager is left, and the result is false.
        return runCatching { getAdapter()?.showAd(activity) }
            .onFailure {
                rewardedAdManager?.onFailedToShow(
                    GfpError.invoke(
                        GfpErrorType.REWARDED_RENDERING_ERROR,
                        "GFP_FAILED_TO_RENDER_REWARDED_AD",
                        it.message
                    )
                ) ?: NasLogger.e(
                    LOG_TAG,
                    "Failed to show rewarded ad. Because the RewardedAdManager is null, error is not passed to the callback and are only logged"
                )
            }
            .getOrNull()
            ?: false
    }

    fun isLoaded(): Boolean {
        return getAdapter()?.isLoaded ?: false
    }

    fun isAdInvalidated(): Boolean {
        return getAdapter()?.isAdInvalidated ?: false
    }

    companion object {
        private val LOG_TAG = RewardedAdMediator::class.java.simpleName
    }
}
