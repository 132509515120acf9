package com.naver.gfpsdk

import android.graphics.drawable.Drawable
import android.net.Uri

/**
 * An implementation of [Image] that holds resolved image data.
 *
 * @property drawable The drawable representation of the image.
 * @property uri The URI of the image.
 * @property scale The scale of the image.
 * @property width The width of the image in pixel.
 * @property height The height of the image in pixel.
 * @property requiredWidth The required width of the image in pixel. The default is the same as [width]
 * @property requiredHeight The required height of the image in pixel. The default is the same as [height]
 * @constructor Creates a ResolvedImage instance.
 * @param drawable The drawable representation of the image.
 * @param uri The URI of the image.
 * @param scale The scale of the image.
 * @param width The width of the image in pixel.
 * @param height The height of the image in pixel.
 * @param requiredWidth The required width of the image in pixel. The default is the same as [width]
 * @param requiredHeight The required height of the image in pixel. The default is the same as [height]
 */
open class ResolvedImage(
    private val drawable: Drawable?,
    private val uri: Uri,
    private val scale: Double,
    private val width: Int,
    private val height: Int,
    private val requiredWidth: Int = width,
    private val requiredHeight: Int = height,
) : Image {
    override fun getDrawable(): Drawable? = drawable
    override fun getUri(): Uri = uri
    override fun getScale(): Double = scale
    override fun getWidth(): Int = width
    override fun getHeight(): Int = height
    override fun getRequiredWidth(): Int = requiredWidth
    override fun getRequiredHeight(): Int = requiredHeight
}
