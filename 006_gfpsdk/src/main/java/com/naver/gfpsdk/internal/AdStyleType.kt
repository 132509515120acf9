package com.naver.gfpsdk.internal

/**
 * The style type of an NDA native ad, as the ad style's "type" gives it.
 */
internal enum class AdStyleType(val key: String) {
    BANNER_IMAGE("BANNER_IMAGE"),
    BANNER_NATIVE("BANNER_NATIVE"),
    FEED_NATIVE("FEED_NATIVE");

    companion object {
        /**
         * Matching ignores case; a null or unknown type gives null.
         */
        @JvmStatic
        fun parse(type: String?): AdStyleType? = values().find { it.key.equals(type, ignoreCase = true) }
    }
}
