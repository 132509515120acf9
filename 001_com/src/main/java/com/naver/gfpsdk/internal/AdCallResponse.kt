/*
 * Holds one ad call reply and can be passed between Android components as a Parcelable. toJson
 * writes each field under the companion's KEY_ constants, and createFromJSONObject reads the same
 * keys back. Nested parts are handed to the Head, EventTracking, AdConfig and PickedAd parsers.
 * Absent numbers come back as zero, and absent nested objects come back as null.
 */
package com.naver.gfpsdk.internal

import android.os.Parcelable
import com.naver.ads.util.json.JSONUnmarshallable
import kotlinx.parcelize.Parcelize
import org.json.JSONArray
import org.json.JSONObject

@Parcelize
data class AdCallResponse(
    val requestId: String,
    val head: Head?,
    val eventTracking: EventTracking?,
    val adUnit: String,
    val ads: List<PickedAd>,
    val randomNumber: Int,
    val adDuplicationKeys: List<String>,
    val advertiserDomains: List<String>,
    val videoSkipMin: Int,
    val videoSkipAfter: Int,
    val config: AdConfig?,
    val cachedTimeMillis: Long? = null
) : Parcelable {

    /**
     * Putting a null value into a JSONObject removes that key, so a null head, eventTracking or
     * config is left out of the output.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put(KEY_REQUEST_ID, requestId)
        put(KEY_HEAD, head?.toJSONObject())
        put(KEY_EVENT_TRACKING, eventTracking?.toJson())
        put(KEY_AD_UNIT, adUnit)
        put(KEY_ADS, JSONArray(ads.map { it.toJson() }))
        put(KEY_RANDOM_NUMBER, randomNumber)
        put(KEY_AD_DUPLICATION_KEYS, JSONArray(adDuplicationKeys))
        put(KEY_ADVERTISER_DOMAINS, JSONArray(advertiserDomains))
        put(KEY_VIDEO_SKIP_MIN, videoSkipMin)
        put(KEY_VIDEO_SKIP_AFTER, videoSkipAfter)
        put(KEY_CONFIG, config?.toJson())
        // Written only when set; a missing key reads back as null in createFromJSONObject.
        cachedTimeMillis?.let {
            put(KEY_CACHED_TIME_MILLIS, it)
        }
    }

    companion object : JSONUnmarshallable<AdCallResponse> {
        const val KEY_REQUEST_ID = "requestId"
        const val KEY_HEAD = "head"
        const val KEY_EVENT_TRACKING = "eventTracking"
        const val KEY_AD_UNIT = "adUnit"
        const val KEY_ADS = "ads"
        const val KEY_RANDOM_NUMBER = "randomNumber"
        const val KEY_AD_DUPLICATION_KEYS = "adDuplicationKeys"
        const val KEY_ADVERTISER_DOMAINS = "advertiserDomains"
        const val KEY_VIDEO_SKIP_MIN = "videoSkipMin"
        const val KEY_VIDEO_SKIP_AFTER = "videoSkipAfter"
        const val KEY_CONFIG = "config"
        const val KEY_CACHED_TIME_MILLIS = "cachedTimeMillis"

        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): AdCallResponse? = runCatching {
            require(jsonObject != null)
            AdCallResponse(
                requestId = jsonObject.optString(KEY_REQUEST_ID),
                head = Head.createFromJSONObject(jsonObject.optJSONObject(KEY_HEAD)),
                eventTracking = EventTracking.createFromJSONObject(
                    jsonObject.optJSONObject(
                        KEY_EVENT_TRACKING
                    )
                ),
                adUnit = jsonObject.optString(KEY_AD_UNIT),
                ads = jsonObject.optJSONArray(KEY_ADS).toList(AdItemParser),
                randomNumber = jsonObject.optInt(KEY_RANDOM_NUMBER),
                adDuplicationKeys = jsonObject.optJSONArray(KEY_AD_DUPLICATION_KEYS).toStringList(),
                advertiserDomains = jsonObject.optJSONArray(KEY_ADVERTISER_DOMAINS).toStringList(),
                videoSkipMin = jsonObject.optInt(KEY_VIDEO_SKIP_MIN),
                videoSkipAfter = jsonObject.optInt(KEY_VIDEO_SKIP_AFTER),
                config = AdConfig.createFromJSONObject(jsonObject.optJSONObject(KEY_CONFIG)),
                cachedTimeMillis = if (jsonObject.optLong(KEY_CACHED_TIME_MILLIS) == 0L) {
                    // optLong returns 0 for a missing key, so 0 means not cached; a stored value
                    // of 0 also reads back as null.
                    null
                } else {
                    jsonObject.optLong(KEY_CACHED_TIME_MILLIS)
                }
            )
        }.getOrNull()

        /**
         * Adapts PickedAd.fromJson to the JSONUnmarshallable form used for the ads array,
         * returning null instead of throwing for a null or malformed element.
         */
        object AdItemParser : JSONUnmarshallable<PickedAd> {
            override fun createFromJSONObject(jsonObject: JSONObject?): PickedAd? = runCatching {
                requireNotNull(jsonObject)
                PickedAd.fromJson(jsonObject)
            }.getOrNull()
        }
    }
}
