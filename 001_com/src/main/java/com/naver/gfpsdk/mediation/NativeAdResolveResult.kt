package com.naver.gfpsdk.mediation

/**
 * Whether a native ad was resolved as a premium ad; sent with the ad's events (see
 * EventReporterQueries).
 */
enum class NativeAdResolveResult {
    PREMIUM,
    PREMIUM_BUT_FAILED,
    NOT_PREMIUM;

    val value: String
        get() = name
}
