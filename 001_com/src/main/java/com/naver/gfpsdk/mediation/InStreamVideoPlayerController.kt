/*
 * Controls an in-stream video ad player: start, pause, resume, destroy and the QoE, non-linear and
 * loudness data have no default, while overlay, skip and click calls default to doing nothing.
 */
package com.naver.gfpsdk.mediation

import com.naver.gfpsdk.GfpVideoAdQoeInfo
import com.naver.gfpsdk.NonLinearAdInfo

interface InStreamVideoPlayerController {
    fun start(enabled: Boolean)
    fun pause()
    fun resume()
    fun showOverlayUi() {}
    fun hideOverlayUi() {}
    fun skip() {}
    fun forceSkip() {}
    fun clickVideoAd() {}
    val gfpVideoAdQoeInfo: GfpVideoAdQoeInfo?
    val nonLinearAdInfo: NonLinearAdInfo?
    val loudnessInfo: String?
    fun destroy()
}
