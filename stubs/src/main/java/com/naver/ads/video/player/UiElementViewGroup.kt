// Stand-in for the base library's player UI framework (com.naver.ads.video.player): written from the callers in this project.
package com.naver.ads.video.player

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.naver.ads.video.VideoAdErrorCode
import com.naver.ads.video.VideoAdState
import com.naver.ads.video.VideoAdsRenderingOptions
import com.naver.ads.video.VideoAdsRequest
import com.naver.ads.video.VideoProgressUpdate
import com.naver.ads.video.vast.IconDisplayInfo
import com.naver.ads.video.vast.ResolvedAd
import com.naver.ads.video.vast.ResolvedCompanion

/** What a player UI element is bound to (a resolved ad or a companion); carries the tracking URLs. */
interface TrackingProvider

/** A view that follows the playback. */
interface Updatable {
    fun update(state: VideoAdState, adProgress: VideoProgressUpdate, muted: Boolean)
}

/** An event a player UI element sends to the ads manager. */
interface UiElementEvent

sealed class PlayerEvent : UiElementEvent {
    object Click : PlayerEvent()
    object Close : PlayerEvent()
    object Mute : PlayerEvent()
    object Unmute : PlayerEvent()
    object Pause : PlayerEvent()
    object Play : PlayerEvent()
    object Rewind : PlayerEvent()
    object Skip : PlayerEvent()
}

sealed class IconEvent : UiElementEvent {
    data class CreativeView(val iconDisplayInfo: IconDisplayInfo) : IconEvent()
    data class Click(val iconDisplayInfo: IconDisplayInfo) : IconEvent()
}

sealed class CompanionEvent : UiElementEvent {
    data class CreativeView(val resolvedCompanion: ResolvedCompanion) : CompanionEvent()
    data class Clicked(val resolvedCompanion: ResolvedCompanion) : CompanionEvent()
    data class Selected(val resolvedCompanion: ResolvedCompanion) : CompanionEvent()
    data class Error(val resolvedCompanion: ResolvedCompanion, val errorCode: VideoAdErrorCode) : CompanionEvent()
}

/** Whether an overlay shows its playback controls, and since when. */
sealed class PlaybackButtonVisibleState {
    object Hide : PlaybackButtonVisibleState()
    data class Show(val lastUpdateTimeMillis: Long) : PlaybackButtonVisibleState()
}

/**
 * Base of the overlay and companion views the ads manager drives: it binds them to what they show
 * ([initialize]), feeds them the playback ([update], which also updates every [Updatable] descendant) and takes
 * their events ([dispatchEvent]).
 */
abstract class UiElementViewGroup<T : TrackingProvider>(context: Context) : FrameLayout(context), Updatable {

    fun interface EventListener {
        fun onUiElementEvent(event: UiElementEvent)
    }

    private var eventListener: EventListener? = null

    /** The state of the previous [update]; still the previous one while [internalUpdate] runs. */
    var lastState: VideoAdState = VideoAdState.STATE_NONE
        private set

    open fun setEventListener(eventListener: EventListener?) {
        this.eventListener = eventListener
    }

    abstract fun initialize(trackingProvider: T, adsRequest: VideoAdsRequest, adsRenderingOptions: VideoAdsRenderingOptions)

    abstract fun internalUpdate(state: VideoAdState, adProgress: VideoProgressUpdate, muted: Boolean)

    final override fun update(state: VideoAdState, adProgress: VideoProgressUpdate, muted: Boolean) {
        internalUpdate(state, adProgress, muted)
        updateDescendants(this, state, adProgress, muted)
        lastState = state
    }

    fun dispatchEvent(event: UiElementEvent) {
        eventListener?.onUiElementEvent(event)
    }

    private fun updateDescendants(group: ViewGroup, state: VideoAdState, adProgress: VideoProgressUpdate, muted: Boolean) {
        for (index in 0 until group.childCount) {
            val child: View = group.getChildAt(index) ?: continue
            if (child is Updatable) child.update(state, adProgress, muted)
            if (child is ViewGroup && child !is UiElementViewGroup<*>) updateDescendants(child, state, adProgress, muted)
        }
    }
}

/** The overlay drawn over the playing ad (controls, skip, CTA...). */
abstract class ResolvedAdViewGroup(context: Context) : UiElementViewGroup<ResolvedAd>(context) {
    interface Factory {
        fun create(context: Context): ResolvedAdViewGroup
    }
}
