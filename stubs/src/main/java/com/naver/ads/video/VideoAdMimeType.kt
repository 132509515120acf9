// Stand-in for the base library's VideoAdMimeType (com.naver.ads.video): written from the callers in this project.
package com.naver.ads.video

import com.naver.ads.video.vast.raw.Delivery

enum class VideoAdMimeType(val mimeType: String, val delivery: Delivery) {
    PROGRESSIVE_MP4("video/mp4", Delivery.PROGRESSIVE),
    STREAMING_HLS("application/x-mpegURL", Delivery.STREAMING),
}
