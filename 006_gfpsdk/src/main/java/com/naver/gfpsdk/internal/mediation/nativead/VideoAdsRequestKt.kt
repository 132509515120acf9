/*
 * Reads a request's video load timeout, falling back to 8000 ms when extra is null.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.ads.video.VideoAdsRequest

internal const val DEFAULT_VIDEO_LOAD_TIMEOUT_MILLIS = 8000L

internal fun VideoAdsRequest.getVideoLoadTimeout(): Long =
    extra?.getLong("video_load_timeout") ?: DEFAULT_VIDEO_LOAD_TIMEOUT_MILLIS
