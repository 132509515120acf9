/*
 * Builds a non-linear ad description from resolved VAST creatives. The `of` function collects
 * creative-extension JSON objects that carry a targetId. It takes the first creative that is a
 * ResolvedNonLinear and matches its id against those targets to find an offset and duration in
 * seconds. These are stored in milliseconds in a NonLinearAdInfoImpl. Each instance also has a
 * mutable view reference and a started flag held in an AtomicBoolean.
 */
package com.naver.gfpsdk

import com.naver.ads.video.vast.ResolvedCreative
import com.naver.ads.video.vast.ResolvedNonLinear
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The private constructor lets only nested classes such as NonLinearAdInfoImpl extend this type.
 */
abstract class NonLinearAdInfo private constructor() {

    abstract val id: String?
    abstract val apiFrameworkType: VastApiFrameworkType?
    abstract val data: String?
    abstract val creativeViewUrl: String?
    abstract val clickThrough: String?
    abstract val clickTracking: String?
    abstract val offsetMillis: Long
    abstract val durationMillis: Long

    @get:Deprecated(
        "this will be replaced with offsetMillis",
        ReplaceWith("use offsetMillis"),
    )
    /**
     * Integer division truncates, so offsetMillis 2500 gives 2.
     */
    val offset: Long get() = offsetMillis / MILLIS_PER_SECOND

    @get:Deprecated(
        "this will be replaced with durationMillis",
        ReplaceWith("use durationMillis"),
    )
    val duration: Long get() = durationMillis / MILLIS_PER_SECOND

    /**
     * isStarted reads and writes this flag with plain get and set. No compare-and-set is used.
     */
    private val started = AtomicBoolean(false)

    var view: GfpNonLinearAdView? = null

    var isStarted: Boolean
        get() = started.get()
        set(value) {
            started.set(value)
        }

    data class NonLinearAdInfoImpl(
        override val id: String?,
        override val apiFrameworkType: VastApiFrameworkType?,
        override val data: String?,
        override val creativeViewUrl: String?,
        override val clickThrough: String?,
        override val clickTracking: String?,
        override val offsetMillis: Long,
        override val durationMillis: Long
    ) : NonLinearAdInfo()

    internal companion object {
        const val TARGET_ID_KEY = "targetId"
        const val OFFSET_KEY = "offset"
        const val DURATION_KEY = "duration"
        const val CREATIVE_VIEW_EVENT = "creativeView"
        /**
         * Extension offsets and durations are in seconds and are multiplied by this to get
         * milliseconds.
         */
        const val MILLIS_PER_SECOND = 1000L

        fun of(
            creatives: List<ResolvedCreative>,
        ): NonLinearAdInfo? {
            // Every extension value is parsed as JSON, and values that are not JSON objects are
            // skipped. Only objects with targetId are kept. Offset and duration may be strings or
            // numbers, and are null when missing.
            val creativeTargets = creatives
                .flatMap { it.creativeExtensions }
                .mapNotNull { extension -> extension.value?.let { value -> runCatching { JSONObject(value) }.getOrNull() } }
                .filter { it.has(TARGET_ID_KEY) }
                .map { value -> mapOf(
                    TARGET_ID_KEY to value.getString(TARGET_ID_KEY),
                    OFFSET_KEY to value.getStringOrLong(OFFSET_KEY),
                    DURATION_KEY to value.getStringOrLong(DURATION_KEY)
                ) }

            // The cast inside runCatching turns non-ResolvedNonLinear creatives into null, so the
            // first non-linear creative is chosen. With none, the result is null.
            val nonLinear = creatives
                .firstNotNullOfOrNull { runCatching { it as ResolvedNonLinear }.getOrNull() } ?: return null

            // This is null when the creative has no id or no extension targetId equals it.
            val currentAdInfo = nonLinear
                .id
                ?.let { id ->
                    creativeTargets.firstOrNull { it[TARGET_ID_KEY] == id }
                }
            // Values were kept as strings, so "5" becomes 5 here.
            val nonLinearOffset = currentAdInfo?.get(OFFSET_KEY)?.toLong()
            val nonLinearDuration = currentAdInfo?.get(DURATION_KEY)?.toLong()

            // A missing offset or duration becomes 0. For example, offset "5" gives offsetMillis
            // 5000.
            return NonLinearAdInfoImpl(
                id = nonLinear.id,
                apiFrameworkType = nonLinear.apiFramework.let { VastApiFrameworkType.valueOfDesc(it) },
                data = nonLinear
                    .staticResources
                    .firstOrNull()
                    ?.content,
                creativeViewUrl = nonLinear
                    .trackingEvents
                    .firstOrNull { CREATIVE_VIEW_EVENT.equals(it.event.key, ignoreCase = true) }
                    ?.url,
                clickThrough = nonLinear.clickThroughUrlTemplate,
                clickTracking = nonLinear.clickTrackingUrlTemplates.firstOrNull(),
                offsetMillis = (nonLinearOffset ?: 0L) * MILLIS_PER_SECOND,
                durationMillis = (nonLinearDuration ?: 0L) * MILLIS_PER_SECOND
            )
        }

        /**
         * This tries the value as a string first, then as a long turned into text. It gives null
         * when the key is absent or both reads fail.
         */
        private fun JSONObject.getStringOrLong(key: String): String? {
            return runCatching { getString(key) }.getOrNull()
                ?: runCatching { getLong(key).toString() }.getOrNull()
        }
    }
}
