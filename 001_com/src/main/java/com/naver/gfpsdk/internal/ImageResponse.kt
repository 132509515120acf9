/*
 * Pairs a required default image with an optional dark-mode variant.
 */
package com.naver.gfpsdk.internal

import com.naver.gfpsdk.ResolvedImage

internal data class ImageResponse(
    val defaultImage: ResolvedImage,
    val darkModeImage: ResolvedImage? = null
)
