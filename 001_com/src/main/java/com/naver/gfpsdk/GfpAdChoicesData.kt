package com.naver.gfpsdk

/**
 * Represents data related to ad choices options.
 * Implementations provide the feedback information or URLs required
 * to display the ad choices view.
 */
interface GfpAdChoicesData {

    /**
     * Ad choices with ad mute options.
     *
     * @property adMuteFeedbacks the selectable mute feedback options
     */
    data class AdMute(
        override val adMuteFeedbacks: List<AdMuteFeedback>
    ) : GfpAdChoicesData, AdMuteFeedbacksProvider

    /**
     * Ad choices with opt out options (Privacy URL + ad mute options).
     *
     * @property privacyUrl the opt out URL
     * @property adMuteFeedbacks the selectable mute feedback options
     */
    data class OptOut(
        override val privacyUrl: String,
        override val adMuteFeedbacks: List<AdMuteFeedback>
    ) : GfpAdChoicesData, PrivacyUrlProvider, AdMuteFeedbacksProvider

    /**
     * Ad choices with privacy URL only.
     *
     * @property privacyUrl the privacy URL
     */
    data class Privacy(
        override val privacyUrl: String
    ) : GfpAdChoicesData, PrivacyUrlProvider
}
