package com.naver.gfpsdk.internal

/**
 * The product type that a mediator requests.
 */
enum class AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED,
    INSTREAM_VIDEO;

    val label: String
        get() = name
}
