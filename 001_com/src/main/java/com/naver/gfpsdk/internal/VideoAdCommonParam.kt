package com.naver.gfpsdk.internal

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Common video ad parameters.
 *
 * @property vastSkippable Flag to force skip ads.
 * @property vastMaxRedirect Maximum number of redirects for VAST(DAST) request. (default: 5)
 * @property videoLoadTimeout Timeout duration for video loading. (default: 8000)
 */
@Parcelize
internal data class VideoAdCommonParam(
    val vastSkippable: Boolean,
    val vastMaxRedirect: Int,
    val videoLoadTimeout: Long
) : Parcelable {

    companion object {
        // parse extra key
        const val VIDEO_LOAD_TIMEOUT_KEY = "video_load_timeout"

        // extra key
        internal const val VIDEO_AD_COMMON_PARAM_KEY = "video_ad_common_param"

        /**
         * Also the timeout used by DEFAULT.
         */
        const val DEFAULT_TIMEOUT_MILLIS = 8000L

        // default values
        internal val DEFAULT = VideoAdCommonParam(
            vastSkippable = false,
            vastMaxRedirect = 5,
            videoLoadTimeout = DEFAULT_TIMEOUT_MILLIS
        )

        /**
         * Returns the same instance on every call.
         */
        fun getDefault(): VideoAdCommonParam = DEFAULT

        /**
         * A null bundle or a missing key gives DEFAULT. API 33 and later use the typed lookup, and
         * older versions use the deprecated one.
         */
        fun fromBundle(bundle: Bundle?): VideoAdCommonParam =
            (
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    bundle?.getParcelable(VIDEO_AD_COMMON_PARAM_KEY, VideoAdCommonParam::class.java)
                else
                    @Suppress("DEPRECATION")
                    bundle?.getParcelable(VIDEO_AD_COMMON_PARAM_KEY)
                ) ?: getDefault()
    }
}
