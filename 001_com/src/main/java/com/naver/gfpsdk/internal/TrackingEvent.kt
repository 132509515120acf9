/*
 * Lists tracker event kinds, each exposing a key string and a oneTime flag through
 * AdEventTracker.TrackerKey.
 */
package com.naver.gfpsdk.internal

/**
 * Events used for Tracker.
 * DO NOT CHANGE ANY VALUE
 */
enum class TrackingEvent(
    override val key: String,
    override val oneTime: Boolean
) : AdEventTracker.TrackerKey {
    ACK_IMPRESSION("ackImpressions", true),
    CLICKED("clicks", false),
    COMPLETED("completions", true),
    MUTED("mute", true),
    ATTACHED("attached", true),
    RENDERED_IMPRESSION("renderedImpressions", true),
    VIEWABLE_IMPRESSION("viewableImpressions", true),
    LOAD_ERROR("loadErrors", true),
    START_ERROR("startErrors", false),
    LAZY_RENDER_MEDIA_FAILED("lazyRenderMediaFailed", true),
    CLOSED("close", true),
    V_IMP_1PX("vimp1px", true),
    V_IMP_100("vimp100", true),
    V_IMP_100P("vimp100p", true),
    BOUNCE("bounce", false),
    PRIV("priv", false);

    /**
     * Each constant is one shared instance, so this mutable flag is seen by every user of that
     * constant and starts as false.
     */
    override var progress: Boolean = false
}
