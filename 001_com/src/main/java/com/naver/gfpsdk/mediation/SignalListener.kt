package com.naver.gfpsdk.mediation

/**
 * Receives the bidding signals of an [RtbProviderConfiguration].
 */
interface SignalListener {
    fun onSuccess(signals: String)

    fun onFailure(error: String)
}
