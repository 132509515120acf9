package com.naver.gfpsdk.internal

import com.naver.gfpsdk.GfpMediaData
import com.naver.gfpsdk.GfpMediaType

/**
 * The media data of a rendered NDA native ad, read from its media renderer.
 */
internal data class MediaData(
    override val mediaType: GfpMediaType,
    override val aspectRatio: Float,
    val videoInfo: VideoAdPlayer?,
    val mediaMetadata: Map<String, String>,
) : GfpMediaData {
    override val nativeMediaData: VideoAdPlayer?
        get() = videoInfo

    override val metadata: Map<String, String>
        get() = mediaMetadata
}
