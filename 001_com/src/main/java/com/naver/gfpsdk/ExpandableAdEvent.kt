package com.naver.gfpsdk

import android.graphics.Rect
import com.naver.ads.video.vast.ResolvedLinear
import com.naver.ads.video.vast.ResolvedVast
import kotlin.math.abs

/**
 * Interface representing an expandable ad event.
 *
 * This interface provides information about the type and state of the expandable ad, along with
 * their previous and new positions.
 */
interface ExpandableAdEvent {

    /**
     * The type of the expandable ad event.
     *
     * @return The event type as an [ExpandableAdEvent.Type] enum.
     */
    val type: Type

    /**
     * The aspect ratio of the expandable ad.
     *
     * @return The ad's aspect ratio as an [ExpandableAdEvent.Ratio] enum.
     */
    val ratio: Ratio

    /**
     * The width of the expandable ad.
     *
     * @return The width of the ad.
     */
    val width: Int

    /**
     * The height of the expandable ad.
     *
     * @return The height of the ad.
     */
    val height: Int

    /**
     * The previous position and size of the expandable ad.
     *
     * @return The previous position and size of the expandable ad as a [Rect].
     */
    val oldRect: Rect

    /**
     * The new position and size of the expandable ad.
     *
     * @return The new position and size of the expandable ad as a [Rect].
     */
    val newRect: Rect

    /**
     * Enum representing the possible event types for an expandable ad.
     */
    enum class Type {
        /**
         * Triggered when the expandable ad starts expanding.
         */
        EXPAND_STARTED,

        /**
         * Triggered when the expandable ad has finished expanding.
         */
        EXPAND_ENDED,

        /**
         * Triggered when the expandable ad starts collapsing.
         */
        COLLAPSE_STARTED,

        /**
         * Triggered when the expandable ad has finished collapsing.
         */
        COLLAPSE_ENDED,

        /**
         * Triggered when the size of the expandable ad changes.
         */
        SIZE_CHANGED;
    }

    /**
     * Ratio values are width divided by height, so RATIO_16_9 is about 1.778 and RATIO_9_16 is
     * 0.5625. RATIO_UNKNOWN uses -1 so it can never match a real width and height.
     */
    enum class Ratio(val value: Float) {
        RATIO_16_9(16f / 9f),
        RATIO_9_16(9f / 16f),
        RATIO_1_1(1f),
        RATIO_UNKNOWN(-1f);

        companion object {
            // Maximum difference at which a value still matches a ratio.
            private const val DEFAULT_TOLERANCE = 0.10f

            /**
             * A null value gives RATIO_UNKNOWN.
             */
            fun of(value: Float?): Ratio =
                value?.let { fromRatio(it) } ?: RATIO_UNKNOWN

            /**
             * The first ratio within the tolerance wins. The known ratios are more than twice the
             * tolerance apart, so at most one can match. For example, 1.75 gives RATIO_16_9, while
             * 4:3 (1.333) gives RATIO_UNKNOWN.
             */
            fun fromRatio(value: Float): Ratio =
                values().firstOrNull {
                    abs(it.value - value) < DEFAULT_TOLERANCE
                } ?: RATIO_UNKNOWN

            /**
             * Only the first media file of the first linear creative across all ads is used. For
             * example, 720x1280 gives RATIO_9_16.
             */
            @JvmStatic
            fun fromVast(vast: ResolvedVast, `default`: Ratio = RATIO_16_9): Ratio =
                vast.resolvedAds.flatMap {
                    it.creatives
                }.filterIsInstance<ResolvedLinear>().flatMap {
                    it.mediaFiles
                }.firstOrNull()?.let {
                    // A height of zero gives Infinity or NaN, which matches no ratio.
                    fromRatio(it.width.toFloat() / it.height)
                }.takeIf {
                    // No media file, or a ratio that is not recognised, falls back to the given
                    // default.
                    it != RATIO_UNKNOWN
                } ?: `default`
        }
    }

    /**
     * Interface to handle expandable ad events via a listener callback.
     */
    interface ExpandableAdEventListener {
        /**
         * Called when an expandable ad event occurs.
         *
         * @param event The [ExpandableAdEvent] object containing details about the event.
         */
        fun onExpandableAdEvent(event: ExpandableAdEvent)
    }

    companion object {
        /**
         * Creates an instance of an [ExpandableAdEvent] with specified details.
         */
        fun create(
            type: Type,
            ratio: Ratio,
            width: Int,
            height: Int,
            oldRect: Rect,
            newRect: Rect
        ): ExpandableAdEvent = object : ExpandableAdEvent {
            // Both Rect objects are stored as passed in, so later changes the caller makes to them
            // show through this event.
            override val type: Type = type
            override val ratio: Ratio = ratio
            override val width: Int = width
            override val height: Int = height
            override val oldRect: Rect = oldRect
            override val newRect: Rect = newRect
        }
    }
}
