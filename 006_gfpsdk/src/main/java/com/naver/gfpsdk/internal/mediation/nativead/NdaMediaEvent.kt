/*
 * Maps media event keys to constants, folding unknown keys into NOT_SUPPORTED.
 */
package com.naver.gfpsdk.internal.mediation.nativead

enum class NdaMediaEvent(val key: String) {
    AD_MUTE_COMPLETED("adMuteCompleted"),
    TOUCH_STARTED("touchStarted"),
    TOUCH_ENDED("touchEnded"),
    NOT_SUPPORTED("notSupported");

    companion object {

        @JvmStatic
        fun fromKey(key: String?): NdaMediaEvent {
            // Matching ignores case, so "TOUCHSTARTED" gives TOUCH_STARTED; a null or unmatched
            // key falls through to NOT_SUPPORTED.
            values().forEach {
                if (it.key.equals(key, ignoreCase = true)) {
                    return it
                }
            }
            return NOT_SUPPORTED
        }
    }
}
