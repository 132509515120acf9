/*
 * Describes a viewable-impression rule as a visible ratio from 0 to 1 plus a minimum visible time,
 * with preset rules and a builder that turns a config into a rule and falls back to 50% for one
 * second.
 */
package com.naver.gfpsdk.internal

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Viewable impression criteria: the visible ratio and how long it must stay visible.
 */
@Parcelize
internal data class ActiveViewImpressionType(
    val visibleRatio: Double,
    val visibleTimeMillis: Long,
    val desc: String,
) : Parcelable {

    companion object {

        const val MAX_RATIO_PERCENT = 100.0

        @JvmField
        val HALF_ONE_SECOND = ActiveViewImpressionType(0.5, 1_000, "50%+1s")

        @JvmField
        val HALF_TWO_SECONDS = ActiveViewImpressionType(0.5, 2_000, "50%+2s")

        @JvmField
        val FULL_NO_DELAY = ActiveViewImpressionType(1.0, 0, "100%+0s")

        fun fromConfig(viewableImpConfig: ViewableImpConfig?): ActiveViewImpressionType =
            viewableImpConfig?.run {
                // A negative value in either field discards the whole config rather than only that
                // field.
                if (ratio < 0 || ms < 0) {
                    HALF_ONE_SECOND
                } else {
                    // Config ratio is a percent: 150 is capped to 100 and gives 1.0, and 50 gives
                    // 0.5; ms passes through unchanged.
                    ActiveViewImpressionType(
                        ratio.coerceAtMost(MAX_RATIO_PERCENT) / MAX_RATIO_PERCENT,
                        ms,
                        "From Waterfall",
                    )
                }
            } ?: HALF_ONE_SECOND
    }
}
