/*
 * A ResolvedImage whose scale factor is fixed at 2.0. The required width and height default to the
 * natural size, and the secondary constructor copies the drawable, uri, width and height of an
 * existing image but sets new required dimensions.
 */
package com.naver.gfpsdk.mediation

import android.graphics.drawable.Drawable
import android.net.Uri
import com.naver.gfpsdk.ResolvedImage

class NdaImage @JvmOverloads constructor(
    drawable: Drawable?,
    uri: Uri,
    width: Int,
    height: Int,
    requiredWidth: Int = width,
    requiredHeight: Int = height,
) : ResolvedImage(drawable, uri, IMAGE_SCALE_FACTOR.toDouble(), width, height, requiredWidth, requiredHeight) {
    constructor(image: ResolvedImage, requiredWidth: Int, requiredHeight: Int) : this(
        image.drawable,
        image.uri,
        image.width,
        image.height,
        requiredWidth,
        requiredHeight
    )
    companion object {
        const val IMAGE_SCALE_FACTOR = 2.0
    }
}
