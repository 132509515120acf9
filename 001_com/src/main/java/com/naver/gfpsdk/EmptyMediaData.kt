package com.naver.gfpsdk

import com.naver.gfpsdk.internal.VideoAdPlayer

/**
 * Media data of an ad that has no media (yet): unknown type, no aspect ratio, no player.
 */
class EmptyMediaData : GfpMediaData {
    override val mediaType: GfpMediaType = GfpMediaType.UNKNOWN
    override val aspectRatio: Float = -1f
    override val nativeMediaData: VideoAdPlayer? = null
    override val metadata: Map<String, String> = emptyMap()
}
