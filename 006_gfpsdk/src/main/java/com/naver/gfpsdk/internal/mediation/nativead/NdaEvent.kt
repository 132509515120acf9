package com.naver.gfpsdk.internal.mediation.nativead

/**
 * An event of an NDA ad, raised by its renderers and handled by the adapters.
 */
interface NdaEvent {
    val type: EventType
    val data: Map<String, String>

    enum class EventType {
        AD_CLICKED,
        AD_SLOT_CLICKED,
        AD_MUTED,
        PRIVACY_CLICKED,
        LAZY_RENDER_MEDIA_FAILED,
        MARKUP_AD_LOADED,
        MARKUP_AD_RESIZED,
        MARKUP_AD_META_CHANGED,
        MARKUP_AD_UNLOADED,
        FULL_SCREEN_AD_START,
        FULL_SCREEN_AD_IMPRESSION,
        FULL_SCREEN_AD_COMPLETE,
        FULL_SCREEN_AD_CLOSED,
    }

    interface Listener {
        fun onAdEvent(adEvent: NdaEvent)
    }
}
