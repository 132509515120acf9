/*
 * Pairs a mute reason's description with its code-specific tracking URL.
 */
package com.naver.gfpsdk

import androidx.annotation.StringRes

class AdMuteFeedback(
    muteUrl: String,
    code: String,
    val description: String,
    @StringRes val descriptionResId: Int,
) {

    /**
     * Replaces every placeholder occurrence; a URL without it is returned unchanged.
     */
    val trackingUrl = muteUrl.replace(MUTE_REASON_PLACEHOLDER, code)

    companion object {
        const val MUTE_REASON_PLACEHOLDER = "\${ADMUTE_REASON}"
    }
}
