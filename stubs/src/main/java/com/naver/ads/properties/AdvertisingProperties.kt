// Stand-in for the base library's AdvertisingProperties (com.naver.ads.properties): written from the callers in this project.
package com.naver.ads.properties

/** Advertising id data. Without Google Play services there is none: [EMPTY_ADVERTISING_PROPERTIES]. */
data class AdvertisingProperties(
    val advertiserId: String?,
    val isLimitAdTracking: Boolean,
    val appSetId: String?,
) {
    companion object {
        @JvmField
        val EMPTY_ADVERTISING_PROPERTIES = AdvertisingProperties(null, false, null)
    }
}
