/*
 * Maps a content-type key to its constant by case-insensitive comparison; a null key, or one
 * matching no constant, yields NOT_SUPPORTED.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import kotlin.text.equals

internal enum class AdContentType(
    val key: String
) {
    MRAID("mraid"),
    GFP_TAG("gfptag"),
    GLAD_MEDIATOR("glad"),
    GLAD_AD_MUTE("gladAdMute"),
    DATA_URL("data"),
    NOT_SUPPORTED(""),

    ;

    companion object {
        @JvmStatic
        fun findByKey(key: String?) =
            values().find {
                it.key.equals(key, ignoreCase = true)
            } ?: NOT_SUPPORTED
    }
}
