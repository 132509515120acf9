/*
 * Holds an optional drawable and URI, both given at construction, behind the Image interface, and
 * always reports a scale of 1.0.
 */
package com.naver.gfpsdk.mediation

import android.graphics.drawable.Drawable
import android.net.Uri

import com.naver.gfpsdk.Image

/**
 * @suppress
 */
class FanImage(
    private val drawable: Drawable?,
    private val uri: Uri?
) : Image {
    override fun getDrawable(): Drawable? {
        return drawable
    }

    override fun getScale(): Double {
        return 1.0
    }

    override fun getUri(): Uri? {
        return uri
    }
}
