/*
 * Holds a tag, an optional transformation and a dark mode flag, and turns a source Uri into an
 * ImageRequest. The request carries the transformation, plus the tag and flag in an extras Bundle
 * under the keys "tag" and "darkMode".
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.net.Uri
import com.naver.ads.image.ImageRequest
import com.naver.ads.image.tramsform.Transformation
import android.os.Bundle

internal class ImageRequestConfig(
    private val tag: String,
    private val transformation: Transformation? = null,
    private val darkMode: Boolean = false
) {
    internal fun getTag(): String = tag

    internal fun isDarkMode(): Boolean = darkMode

    internal fun createImageRequest(source: Uri): ImageRequest {
        // Both values go into one Bundle, built fresh for each request.
        val extra = Bundle().apply { putString("tag", tag) }.also {
            it.putBoolean("darkMode", darkMode)
        }

        return ImageRequest(
            source,
            2.0,
            transformation,
            extra
        )
    }
}
