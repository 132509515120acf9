/*
 * Holds resolved images and VAST documents keyed by tag. An image entry carries both default and
 * dark-mode variants, while a dark VAST is stored under its own key, the tag plus "_dark". Unknown
 * tags return null.
 */
package com.naver.gfpsdk.internal

import com.naver.ads.video.vast.ResolvedVast
import com.naver.gfpsdk.ResolvedImage

internal data class ResourceResponse(
    val images: Map<String, ImageResponse>,
    val vasts: Map<String, ResolvedVast>,
) {

    fun getImage(tag: String): ResolvedImage? {
        return images[tag]?.defaultImage
    }

    fun getImageAlt(tag: String): ResolvedImage? {
        return images[tag]?.darkModeImage
    }

    fun getVast(tag: String): ResolvedVast? {
        return vasts[tag]
    }

    fun getVastDark(tag: String): ResolvedVast? {
        return vasts["${tag}_dark"]
    }
}
