package com.naver.gfpsdk.internal

import android.net.Uri
import android.os.Bundle
import com.naver.ads.image.ImageRequest
import com.naver.ads.image.decode.LimitedDecoder
import com.naver.ads.image.tramsform.Transformation

/**
 * Builds the image requests of an NDA ad's assets. Each request carries its asset key as the
 * "tag" of its extra, which ResourceLoader keys the loaded images by.
 */
internal class ImageRequestFactory @JvmOverloads constructor(
    private val densityFactor: Double,
    @Suppress("unused") private val decoderFactory: LimitedDecoder.Factory? = null,
) {
    fun create(url: Uri, key: String, transform: Transformation? = null): ImageRequest {
        return ImageRequest(url, densityFactor, transform, Bundle().apply { putString("tag", key) })
    }
}
