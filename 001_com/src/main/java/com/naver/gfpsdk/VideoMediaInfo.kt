package com.naver.gfpsdk

/**
 * Size of the media file of a video ad.
 */
data class VideoMediaInfo(
    val width: Int,
    val height: Int
)
