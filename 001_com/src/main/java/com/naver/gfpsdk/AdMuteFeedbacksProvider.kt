package com.naver.gfpsdk

/**
 * Ad choices data that offers ad mute feedback options.
 */
interface AdMuteFeedbacksProvider {
    val adMuteFeedbacks: List<AdMuteFeedback>
}
