// Stand-in for the base library's VideoAdPlayer contract and display container (com.naver.ads.video.player): written from the callers in this project.
package com.naver.ads.video.player

import android.view.ViewGroup
import com.naver.ads.video.VideoAdPlayError
import com.naver.ads.video.VideoProgressUpdate
import com.naver.ads.video.vast.ResolvedAdMediaInfo
import com.naver.ads.video.vast.ResolvedAdPodInfo

/** The player the ads manager drives; it reports back through [VideoAdPlayerListener]. */
interface VideoAdPlayer {
    fun getAdProgress(): VideoProgressUpdate

    fun addListener(listener: VideoAdPlayerListener)

    fun removeListener(listener: VideoAdPlayerListener)

    fun loadAd(adMediaInfo: ResolvedAdMediaInfo, adPodInfo: ResolvedAdPodInfo)

    fun playAd(adMediaInfo: ResolvedAdMediaInfo)

    fun pauseAd(adMediaInfo: ResolvedAdMediaInfo)

    fun stopAd(adMediaInfo: ResolvedAdMediaInfo)

    fun seekTo(adMediaInfo: ResolvedAdMediaInfo, positionMs: Long)

    fun release()

    fun mute(mute: Boolean)

    fun isMuted(): Boolean

    fun isEnded(): Boolean

    /** 0..100. */
    fun getVolume(): Int

    interface VideoAdPlayerListener {
        fun onBuffering(adMediaInfo: ResolvedAdMediaInfo)

        fun onPrepared(adMediaInfo: ResolvedAdMediaInfo)

        fun onPlay(adMediaInfo: ResolvedAdMediaInfo)

        fun onResume(adMediaInfo: ResolvedAdMediaInfo)

        fun onPause(adMediaInfo: ResolvedAdMediaInfo)

        fun onEnded(adMediaInfo: ResolvedAdMediaInfo)

        fun onMuteChanged(adMediaInfo: ResolvedAdMediaInfo, muted: Boolean)

        fun onError(adMediaInfo: ResolvedAdMediaInfo, error: VideoAdPlayError)
    }
}

/** Where an ad plays: the view group for its overlay, the player, and an optional companion slot. */
class VideoAdDisplayContainer(
    val adContainer: ViewGroup,
    val adPlayer: VideoAdPlayer,
    val companionAdSlot: CompanionAdSlot?,
)
