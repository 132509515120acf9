/*
 * Bridges a rewarded adapter's callbacks to both the rewarded ad manager and the adapter
 * processor's listener. requestAd passes the shared mutable param and registers this object as the
 * adapter's listener. Load, click and show-failure events then reach the manager first and the
 * processor listener second. Start, close and completion reach only the manager.
 */
package com.naver.gfpsdk

import com.naver.gfpsdk.internal.RewardedAdMutableParam
import com.naver.gfpsdk.mediation.GfpRewardedAdAdapter
import com.naver.gfpsdk.mediation.RewardedAdapterListener

internal class RewardedAdapterStrategy(
    adapter: GfpRewardedAdAdapter,
    private val rewardedAdMutableParam: RewardedAdMutableParam,
    private val rewardedAdManager: GfpRewardedAdManagerBase
) : AdapterStrategy<GfpRewardedAdAdapter>(adapter), RewardedAdapterListener {

    override fun requestAd(adapterProcessorListener: AdapterProcessorListener, adCallId: String) {
        super.requestAd(adapterProcessorListener, adCallId)
        adapter.requestAd(rewardedAdMutableParam, this)
    }

    override fun onAdLoaded(adapter: GfpRewardedAdAdapter) {
        rewardedAdManager.onLoadSuccess()
        adapterProcessorListener?.onSuccessToLoad(rewardedAdManager)
    }

    /**
     * Only the processor listener learns of a load failure; the manager is not notified here.
     */
    override fun onAdFailedToLoad(adapter: GfpRewardedAdAdapter, error: GfpError) {
        adapterProcessorListener?.onFailedToLoad(error)
    }

    override fun onAdStarted(adapter: GfpRewardedAdAdapter) {
        rewardedAdManager.notifyAdStarted()
    }

    override fun onAdClicked(adapter: GfpRewardedAdAdapter) {
        rewardedAdManager.notifyAdClicked()
        adapterProcessorListener?.onAdClicked()
    }

    override fun onAdClosed(adapter: GfpRewardedAdAdapter) {
        rewardedAdManager.notifyAdClosed()
    }

    override fun onAdCompleted(adapter: GfpRewardedAdAdapter, rewardItem: GfpRewardItem) {
        rewardedAdManager.notifyAdCompleted()
    }

    override fun onAdFailedToShow(adapter: GfpRewardedAdAdapter, error: GfpError) {
        rewardedAdManager.onFailedToShow(error)
        adapterProcessorListener?.onAdError(error)
    }
}
