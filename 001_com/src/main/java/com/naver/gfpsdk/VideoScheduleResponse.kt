/*
 * Models a video ad schedule read from JSON, with a head, ad breaks, ad sources and an error, all
 * Parcelable so they can be passed between Android components. Each companion's
 * createFromJSONObject reads its own keys with opt getters and builds the object inside
 * runCatching, so a null input or a thrown exception gives null instead of propagating. The
 * top-level parser hands the nested objects to the nested parsers. AdBreak turns its second-based
 * startDelay into a linear ad type and millisecond offsets, and the top-level companion can also
 * build a local single pre-roll schedule with randomized source delays.
 */
package com.naver.gfpsdk

import android.os.Parcelable
import androidx.annotation.Keep
import com.naver.ads.util.json.JSONUnmarshallable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import java.util.Random

@Parcelize
data class VideoScheduleResponse(
    val head: Head?,
    val requestId: String,
    val videoAdScheduleId: String,
    val adBreaks: List<AdBreak>,
    val error: Error?,
    val startOffsetUse: Int
) : Parcelable {

    @Keep
    @Parcelize
    data class Head(
        val version: String,
        val description: String
    ) : Parcelable {

        companion object : JSONUnmarshallable<Head> {
            private const val KEY_VERSION = "version"
            private const val KEY_DESCRIPTION = "description"

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): Head? {
                // A null jsonObject short-circuits to null; a missing key does not fail, since
                // optString gives an empty string.
                return jsonObject?.runCatching {
                    Head(
                        optString(KEY_VERSION),
                        optString(KEY_DESCRIPTION)
                    )
                }?.getOrNull()
            }
        }
    }

    @Keep
    @Parcelize
    data class AdBreak(
        val id: String,
        val startDelay: Long,
        val preFetch: Long,
        val adUnitId: String,
        val adSources: List<AdSource>
    ) : Parcelable {

        /**
         * A startDelay of 0 means pre-roll and -2 means post-roll; any other value, including
         * other negatives, is mid-roll, so a startDelay of 30 gives MID_ROLL.
         */
        val linearAdType: LinearAdType
            get() = when (startDelay) {
                START_DELAY_PRE_ROLL -> LinearAdType.PRE_ROLL
                START_DELAY_POST_ROLL -> LinearAdType.POST_ROLL
                else -> LinearAdType.MID_ROLL
            }

        /**
         * Converts seconds to milliseconds and clamps zero or negative values to 0, so a preFetch
         * of 3 gives 3000.
         */
        val preFetchMillis: Long
            get() = if (preFetch > 0) {
                preFetch * 1000
            } else {
                0
            }

        /**
         * Pre-rolls and mid-rolls are placed at startDelay seconds. A post-roll has no usable
         * startDelay, so it is placed at the content's end instead. A post-roll with durationSec
         * 120 gives 120000, while a mid-roll with startDelay 30 gives 30000 whatever the duration.
         */
        fun getTimeOffsetMillis(durationSec: Long): Long {
            val startDelaySeconds = when (linearAdType) {
                LinearAdType.PRE_ROLL, LinearAdType.MID_ROLL -> startDelay
                else -> durationSec
            }
            return startDelaySeconds * 1000
        }

        companion object : JSONUnmarshallable<AdBreak> {

            private const val KEY_ID = "id"
            private const val KEY_START_DELAY = "startDelay"
            private const val KEY_PRE_FETCH = "preFetch"
            private const val KEY_AD_UNIT_ID = "adUnitId"
            private const val KEY_AD_SOURCES = "adSources"

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): AdBreak? {
                // A missing adSources array yields an empty list. Entries that are not objects or
                // fail to parse are dropped by mapNotNull, but the survivors keep their original
                // indices, so a failed entry at index 1 leaves sequences 0 and 2.
                return jsonObject?.runCatching {
                    AdBreak(
                        optString(KEY_ID),
                        optLong(KEY_START_DELAY),
                        optLong(KEY_PRE_FETCH),
                        optString(KEY_AD_UNIT_ID),
                        optJSONArray(KEY_AD_SOURCES)?.let { adSourceArray ->
                            // Each ad source takes its position in the array as its sequence.
                            (0 until adSourceArray.length()).mapNotNull { index ->
                                AdSource.createFromJSONObject(adSourceArray.optJSONObject(index))
                                    ?.copy(sequence = index)
                            }
                        } ?: emptyList()
                    )
                }?.getOrNull()
            }

            /**
             * Sentinel startDelay values that linearAdType compares against.
             */
            internal const val START_DELAY_PRE_ROLL = 0L
            internal const val START_DELAY_POST_ROLL = -2L
        }
    }

    @Keep
    @Parcelize
    data class AdSource @JvmOverloads constructor(
        val id: String,
        val withRemindAd: Int,
        val delayMills: Long = 0,
        val isLiveContent: Boolean = false,
        val sequence: Int = INVALID_SEQUENCE,
        val isNonSkippableAd: Boolean = false,
    ) : Parcelable {

        companion object : JSONUnmarshallable<AdSource> {

            private const val KEY_ID = "id"
            private const val KEY_WITH_REMIND_AD = "withRemindAd"

            /**
             * Default sequence for a source that has not been given an array position.
             */
            const val INVALID_SEQUENCE = -1

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): AdSource? {
                return jsonObject?.runCatching {
                    AdSource(
                        optString(KEY_ID),
                        optInt(KEY_WITH_REMIND_AD),
                    )
                }?.getOrNull()
            }
        }
    }

    @Keep
    @Parcelize
    data class Error(
        val code: Int,
        val message: String
    ) : Parcelable {

        companion object : JSONUnmarshallable<Error> {

            private const val KEY_CODE = "code"
            private const val KEY_MESSAGE = "message"

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): Error? {
                return jsonObject?.runCatching {
                    Error(
                        optInt(KEY_CODE),
                        optString(KEY_MESSAGE)
                    )
                }?.getOrNull()
            }
        }
    }

    companion object : JSONUnmarshallable<VideoScheduleResponse> {

        const val KEY_HEAD = "head"
        const val KEY_REQUEST_ID = "requestId"
        const val KEY_VIDEO_AD_SCHEDULE_ID = "videoAdScheduleId"
        const val KEY_AD_BREAKS = "adBreaks"
        const val KEY_ERROR = "error"
        const val KEY_START_OFFSET_USE = "startOffsetUse"

        const val MILLIS_PER_SECOND = 1000
        /**
         * Five seconds, the default spacing bound for generated ad sources.
         */
        const val DEFAULT_AD_SOURCE_DELAY_INTERVAL_MILLIS = 5 * MILLIS_PER_SECOND.toLong()

        /**
         * One shared generator is used for the delay jitter of every generated schedule.
         */
        private val random = Random()

        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): VideoScheduleResponse? {
            // An absent head or error object makes optJSONObject return null, which the nested
            // parser turns into a null field.
            return jsonObject?.runCatching {
                VideoScheduleResponse(
                    Head.createFromJSONObject(optJSONObject(KEY_HEAD)),
                    optString(KEY_REQUEST_ID),
                    optString(KEY_VIDEO_AD_SCHEDULE_ID),
                    toList(optJSONArray(KEY_AD_BREAKS)) {
                        AdBreak.createFromJSONObject(it)
                    }, Error.createFromJSONObject(optJSONObject(KEY_ERROR)),
                    optInt(KEY_START_OFFSET_USE)
                )
            }?.getOrNull()
        }

        @JvmStatic
        @JvmOverloads
        fun generatePreRollVideoSchedule(
            adUnitId: String,
            adsCount: Int,
            isLiveContent: Boolean,
            isNonSkippableAd: Boolean = false,
            adSourceDelayInterval: Long = DEFAULT_AD_SOURCE_DELAY_INTERVAL_MILLIS
        ): VideoScheduleResponse {
            // A blank ad unit id or a count below 1 throws IllegalArgumentException.
            require(adUnitId.isNotBlank() && adsCount >= 1) {
                "'Ad Unit ID' and 'Number of ADs' are mandatory"
            }
            // The interval must exceed one second because maxDelay below is interval minus 1000
            // and is used as a nextInt bound, which must be positive.
            require(adSourceDelayInterval > MILLIS_PER_SECOND) {
                "'adSourceDelayInterval' must be greater than 1000 ms"
            }

            // With the default 5000, maxDelay is 4000, so sources after the first get delays from
            // 1000 to 4999 ms and the first gets 0 to 999 ms.
            val maxDelay = (adSourceDelayInterval - MILLIS_PER_SECOND).toInt()
            val adSources = mutableListOf<AdSource>().apply {
                for (i in 0 until adsCount) {
                    add(
                        AdSource(
                            (i + 1).toString(),
                            0,
                            // First source starts within a second, later ones after at least a second.
                            if (i == 0) random.nextInt(MILLIS_PER_SECOND).toLong() else 1000L + random.nextInt(maxDelay),
                            isLiveContent,
                            i,
                            isNonSkippableAd
                        )
                    )
                }
            }
            // A startDelay of 0 makes this break a pre-roll. The sources carry ids "1" to adsCount
            // and sequences 0 to adsCount minus 1, and the schedule has no head, no error and
            // empty request and schedule ids.
            return VideoScheduleResponse(
                null,
                "",
                "",
                listOf(AdBreak("generatedAdBreak", 0, 0, adUnitId, adSources)),
                null,
                0
            )
        }
    }
}
