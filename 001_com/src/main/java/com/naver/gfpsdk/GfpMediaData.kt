package com.naver.gfpsdk

import com.naver.gfpsdk.internal.VideoAdPlayer

/**
 * Media information of an ad.
 */
interface GfpMediaData {
    /**
     * Returns a [GfpMediaType] for the media file.
     */
    val mediaType: GfpMediaType

    /**
     * Returns the aspect ratio of this media file.
     */
    val aspectRatio: Float

    /**
     * May be null, so callers must handle media without a player.
     */
    val nativeMediaData: VideoAdPlayer?
    val metadata: Map<String, String>
}
