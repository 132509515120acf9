package com.naver.gfpsdk

import androidx.annotation.IntDef
import com.naver.ads.util.ClickHandler

/**
 * This class defines the configuration for a rewarded ad.
 */
class GfpRewardedAdOptions internal constructor(builder: Builder) {
    /**
     * Constants for the experience type of a rewarded ad.
     */
    companion object {
        /**
         * The ad will be integrated as a rewarded ad directly.
         */
        const val EXPERIENCE_TYPE_REWARDED = 0

        /**
         * The ad will be integrated as a rewarded interstitial ad.
         */
        const val EXPERIENCE_TYPE_REWARDED_INTERSTITIAL = 1
    }

    /**
     * Annotation that defines the type of experience for a rewarded ad.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(EXPERIENCE_TYPE_REWARDED, EXPERIENCE_TYPE_REWARDED_INTERSTITIAL)
    annotation class ExperienceType

    /**
     * The type of experience for the rewarded ad.
     */
    @ExperienceType
    val experienceType: Int

    /**
     * A handler that determines the click behavior when users click on a rewarded ad.
     */
    var clickHandler: ClickHandler? = null
        private set

    /**
     * The theme for the rewarded ad.
     */
    val theme: GfpTheme?

    /**
     * Builder for [GfpRewardedAdOptions].
     */
    class Builder {
        /**
         * The theme for the rewarded ad.
         */
        @JvmField
        var theme: GfpTheme? = null

        /**
         * The type of experience for the rewarded ad.
         *
         * @see EXPERIENCE_TYPE_REWARDED
         * @see EXPERIENCE_TYPE_REWARDED_INTERSTITIAL
         */
        @JvmField
        @ExperienceType
        var experienceType: Int = EXPERIENCE_TYPE_REWARDED

        /**
         * Sets the theme for the rewarded ad.
         *
         * @param theme The theme for the rewarded ad.
         */
        fun setTheme(theme: GfpTheme): Builder {
            // Returning the builder allows chained calls.
            this.theme = theme
            return this
        }

        /**
         * Sets the experience type for the rewarded ad.
         *
         * @param experienceType The type of experience for the rewarded ad.
         */
        fun setExperienceType(@ExperienceType experienceType: Int): Builder {
            this.experienceType = experienceType
            return this
        }

        /**
         * Builds a [GfpRewardedAdOptions].
         *
         * @return A new [GfpRewardedAdOptions].
         */
        fun build(): GfpRewardedAdOptions {
            // Each call makes a new instance from the builder's current fields, so one builder can
            // produce several options.
            return GfpRewardedAdOptions(this)
        }
    }

    init {
        theme = builder.theme
        experienceType = builder.experienceType
    }
}
