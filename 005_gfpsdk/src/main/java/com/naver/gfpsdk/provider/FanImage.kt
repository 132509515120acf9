/*
 * Holds an ad image as a drawable and/or URI with a fixed scale of 1.0.
 */
package com.naver.gfpsdk.provider

import android.graphics.drawable.Drawable
import android.net.Uri
import com.naver.gfpsdk.Image

class FanImage(
    override val drawable: Drawable?,
    override val uri: Uri?
) : Image {

    override val scale: Double
        get() = 1.0
}
