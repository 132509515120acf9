package com.naver.gfpsdk.internal

import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.caching.GfpAdCacheError
import com.naver.gfpsdk.mediation.GfpAdAdapter

/**
 * What [MediationProcessor] reports to its mediator: the response, each pick, and how the
 * mediation ends.
 */
interface MediationListener<T : GfpAdAdapter> {
    fun onReceivedAdCallResponse(adCallResponse: AdCallResponse)

    fun onPickedAdapter(adapter: T)

    fun onPickedAd(pickedAd: PickedAd)

    fun onErrorDuringAdapterPick(gfpError: GfpError)

    fun onFailedToMediate(gfpError: GfpError)

    fun onFailedToCache(gfpError: GfpAdCacheError)

    fun onCancelledAdCall() {
        // Do nothing
    }
}
