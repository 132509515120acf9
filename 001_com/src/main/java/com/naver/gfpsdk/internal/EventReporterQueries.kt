/*
 * Gathers optional ad event measurements into one parcelable value and flattens them into a map
 * keyed by short codes. Builder collects values through chained setters, and build() copies them
 * into the data class in constructor order. toMap() then adds an entry only for each field that is
 * set, using the keys in the companion object. Parcelize generates the Parcel code, so instances
 * can travel in Android bundles and intents.
 */
package com.naver.gfpsdk.internal

import android.os.Parcel
import android.os.Parcelable
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpBannerAdSize
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.mediation.NativeAdResolveResult
import kotlinx.parcelize.Parcelize

@Parcelize
data class EventReporterQueries(
    val creativeType: AdFormat? = null,
    val bannerAdSize: GfpBannerAdSize? = null,
    val error: GfpError? = null,
    val eventTrackingStatType: EventTrackingStatType? = null,
    val responseTimeMillis: Long? = null,
    val adCallResTimeMillis: Long? = null,
    val nativeAdResolveResult: NativeAdResolveResult? = null,
    val elapsedTimeMillis: Long? = null,
    val bounceBackTimeMillis: Long? = null,
    val elapsedTimeMillisFromCaching: Long? = null,
) : Parcelable {
    /**
     * Builds a new insertion-ordered map on each call, and null fields add nothing, so an instance
     * with every field null yields an empty map.
     */
    fun toMap(): Map<String, Any?> {
        val keyValuePairs = mutableMapOf<String, Any?>()
        creativeType?.let { keyValuePairs[CT_KEY] = it }
        bannerAdSize?.let { keyValuePairs[SIZE_KEY] = it }
        eventTrackingStatType?.let { keyValuePairs[STAT_KEY] = it }
        // This block runs after the stat type line, so when both error and eventTrackingStatType
        // are set, "st" ends up holding error.stat.
        error?.let {
            keyValuePairs[STAT_KEY] = it.stat
            keyValuePairs[ERROR_CODE_KEY] = it.errorCode
            keyValuePairs[ERROR_SUB_CODE_KEY] = it.errorSubCode
            keyValuePairs[ERROR_MESSAGE_KEY] = it.errorMessage
        }
        // A negative time is dropped: responseTimeMillis = -1 adds no "rt" entry, while 0 is kept.
        // The elapsed, bounce-back and caching times below are copied even when negative.
        responseTimeMillis?.takeIf { it >= 0 }?.let { keyValuePairs[RESPONSE_TIME_KEY] = it }
        adCallResTimeMillis?.takeIf { it >= 0 }?.let { keyValuePairs[AD_CALL_RES_TIME_KEY] = it }
        // NOT_PREMIUM counts as absent and writes no "prm" entry; any other result stores its
        // value property, not the enum constant.
        nativeAdResolveResult?.takeIf { it != NativeAdResolveResult.NOT_PREMIUM }
            ?.let { keyValuePairs[PREMIUM_KEY] = it.value }
        elapsedTimeMillis?.let { keyValuePairs[ELAPSED_TIME_KEY] = it }
        bounceBackTimeMillis?.let { keyValuePairs[BOUNCE_BACK_TIME_KEY] = it }
        elapsedTimeMillisFromCaching?.let { keyValuePairs[ELAPSED_FROM_CACHING_KEY] = it }
        return keyValuePairs
    }

    /**
     * Each setter returns this same Builder so calls can chain, and unset fields stay null.
     * build() can be called again, and each call snapshots the current values into a new instance.
     */
    class Builder {
        private var creativeType: AdFormat? = null
        private var bannerAdSize: GfpBannerAdSize? = null
        private var error: GfpError? = null
        private var eventTrackingStatType: EventTrackingStatType? = null
        private var responseTimeMillis: Long? = null
        private var adCallResTimeMillis: Long? = null
        private var nativeAdResolveResult: NativeAdResolveResult? = null
        private var elapsedTimeMillis: Long? = null
        private var bounceBackTimeMillis: Long? = null
        private var elapsedTimeMillisFromCaching: Long? = null

        fun setCreativeType(creativeType: AdFormat) = apply { this.creativeType = creativeType }
        /**
         * Only banner size, native resolve result and caching elapsed time accept null here, so
         * only those can be cleared after being set.
         */
        fun setBannerAdSize(bannerAdSize: GfpBannerAdSize?) = apply { this.bannerAdSize = bannerAdSize }
        fun setError(error: GfpError) = apply { this.error = error }
        fun setEventTrackingStatType(eventTrackingStatType: EventTrackingStatType) = apply { this.eventTrackingStatType = eventTrackingStatType }
        fun setResponseTimeMillis(responseTimeMillis: Long) = apply { this.responseTimeMillis = responseTimeMillis }
        fun setAdCallResTimeMillis(adCallResTimeMillis: Long) = apply { this.adCallResTimeMillis = adCallResTimeMillis }
        fun setNativeAdResolveResult(nativeAdResolveResult: NativeAdResolveResult?) = apply { this.nativeAdResolveResult = nativeAdResolveResult }
        fun setElapsedTimeMillis(elapsedTimeMillis: Long) = apply { this.elapsedTimeMillis = elapsedTimeMillis }
        fun setBounceBackTimeMillis(bounceBackTimeMillis: Long) = apply { this.bounceBackTimeMillis = bounceBackTimeMillis }
        fun setElapsedTimeMillisFromCaching(elapsedTimeMillisFromCaching: Long?) = apply { this.elapsedTimeMillisFromCaching = elapsedTimeMillisFromCaching }
        fun build() = EventReporterQueries(
            creativeType,
            bannerAdSize,
            error,
            eventTrackingStatType,
            responseTimeMillis,
            adCallResTimeMillis,
            nativeAdResolveResult,
            elapsedTimeMillis,
            bounceBackTimeMillis,
            elapsedTimeMillisFromCaching,
        )
    }

    /**
     * These are the map keys that toMap() writes. Internal visibility lets code in the same module
     * read entries by these names.
     */
    internal companion object {
        const val CT_KEY = "ct"
        const val SIZE_KEY = "sz"
        const val RESPONSE_TIME_KEY = "rt"
        const val STAT_KEY = "st"
        const val ERROR_CODE_KEY = "erc"
        const val ERROR_SUB_CODE_KEY = "ersc"
        const val ERROR_MESSAGE_KEY = "erm"
        const val AD_CALL_RES_TIME_KEY = "t0"
        const val PREMIUM_KEY = "prm"
        const val ELAPSED_TIME_KEY = "t2"
        const val ELAPSED_FROM_CACHING_KEY = "t3"
        const val BOUNCE_BACK_TIME_KEY = "bbt"
    }
}
