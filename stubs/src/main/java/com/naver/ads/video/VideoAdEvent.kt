// Stand-in for the base library's video ad events, states and progress (com.naver.ads.video): written from the callers in this project.
package com.naver.ads.video

import com.naver.ads.video.vast.SelectedAd

data class VideoProgressUpdate(
    val currentTimeMillis: Long,
    val bufferedTimeMillis: Long,
    val durationTimeMillis: Long,
) {
    companion object {
        @JvmField
        val NOT_READY = VideoProgressUpdate(-1L, -1L, -1L)
    }
}

enum class VideoAdState {
    STATE_NONE,
    STATE_PLAYING,
    STATE_PAUSED,
    STATE_ENDED,
}

enum class VideoAdEventType {
    LOADED,
    STARTED,
    RESUMED,
    PAUSED,
    PAUSE_CLICKED,
    RESUME_CLICKED,
    REWIND_CLICKED,
    MUTED,
    UNMUTED,
    FIRST_QUARTILE,
    MID_POINT,
    THIRD_QUARTILE,
    COMPLETED,
    SKIPPED,
    AD_CLICKED,
    AD_CLICKED_BUT_NOT_WORK,
    AD_CLOSE_REQUESTED,
    AD_PROGRESS,
}

class VideoAdEvent(val type: VideoAdEventType, val ad: SelectedAd?) {
    fun interface VideoAdEventListener {
        fun onVideoAdEvent(event: VideoAdEvent)
    }

    override fun toString(): String = "VideoAdEvent(type=$type)"
}

/** VAST error codes (`code` replaces the [ERRORCODE] macro of Error URLs). */
enum class VideoAdErrorCode(val code: Int) {
    XML_PARSING_ERROR(100),
    WRAPPER_ERROR(300),
    NO_ADS(303),
    MEDIA_LOAD_TIMEOUT(402),
    NO_SUPPORTED_MEDIA(403),
    VIDEO_PLAY_ERROR(405),
    COMPANION_AD_RENDERING_FAILED(602),
    COMPANION_AD_FETCHING_FAILED(603),
}

open class VideoAdError(
    val errorCode: VideoAdErrorCode,
    message: String?,
    cause: Throwable? = null,
) : Exception(message, cause) {
    override fun toString(): String = "${javaClass.simpleName}(errorCode=$errorCode, message=$message)"
}

class VideoAdLoadError(errorCode: VideoAdErrorCode, message: String) : VideoAdError(errorCode, message)

class VideoAdPlayError : VideoAdError {
    constructor(errorCode: VideoAdErrorCode, cause: Throwable) : super(errorCode, cause.message ?: cause.toString(), cause)
    constructor(errorCode: VideoAdErrorCode, message: String) : super(errorCode, message)
}

fun interface VideoAdErrorListener {
    fun onAdError(error: VideoAdError)
}
