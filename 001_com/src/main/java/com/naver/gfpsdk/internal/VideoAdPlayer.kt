/*
 * Contract for a video ad player that covers play, pause, stop, seeking, muting, state and frame
 * queries, and forwarding of player events. Listeners implement the nested VideoAdPlayerCallbacks
 * and register through addCallbacks to learn about play, pause, mute changes, progress, completion
 * and ad events.
 */
package com.naver.gfpsdk.internal

import android.graphics.Bitmap
import com.naver.ads.video.VideoAdEventType
import com.naver.ads.video.VideoProgressUpdate
import com.naver.ads.video.player.PlayerEvent

interface VideoAdPlayer {

    fun play()

    fun pause()

    fun stop()

    fun seekTo(positionMillis: Long)

    fun setMuted(muted: Boolean)

    fun sendPlayerEvent(event: PlayerEvent)

    fun isPlaying(): Boolean

    fun isMuted(): Boolean

    fun getProgress(): VideoProgressUpdate

    fun getCurrentFrame(): Bitmap?

    fun getCurrentPosition(): Long

    fun addCallbacks(callbacks: VideoAdPlayerCallbacks)

    interface VideoAdPlayerCallbacks {

        fun onPlay()

        fun onPause()

        fun onMuteChanged(muted: Boolean)

        fun onAdProgress(adProgress: VideoProgressUpdate)

        fun onAdCompleted()

        fun onAdEvent(eventType: VideoAdEventType)
    }
}
