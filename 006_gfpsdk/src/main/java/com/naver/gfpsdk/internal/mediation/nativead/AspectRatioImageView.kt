/*
 * Lays out an image view whose height follows the resolved image's aspect ratio, using the
 * inherited imageWidth and imageHeight. It keeps the given width and derives the height only when
 * the height is not fixed. The nested factory builds the view, attaches the render listener and
 * assigns the image.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import com.naver.gfpsdk.ResolvedImage

import kotlin.math.roundToInt

internal class AspectRatioImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ResolvedImageView(context, attrs, defStyleAttr) {

    init {
        // FIT_CENTER scales the whole image into the bounds without cropping.
        scaleType = ScaleType.FIT_CENTER
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (imageWidth > 0 && imageHeight > 0) {
            val heightMode = MeasureSpec.getMode(heightMeasureSpec)
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = when (heightMode) {
                // Height is width times the image's height/width ratio, rounded; e.g. width 300
                // with a 600x400 image gives 300 × (400/600) = 200.
                MeasureSpec.AT_MOST, MeasureSpec.UNSPECIFIED -> (width * (imageHeight.toFloat() / imageWidth)).roundToInt()
                else -> MeasureSpec.getSize(heightMeasureSpec)
            }
            setMeasuredDimension(
                width,
                height
            )
        } else {
            // With a zero or negative image dimension there is no usable ratio, so normal
            // ImageView measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    class ImageViewFactory : com.naver.gfpsdk.internal.ImageViewFactory {
        override fun createImageView(
            context: Context,
            image: ResolvedImage,
            renderListener: com.naver.gfpsdk.internal.ImageViewFactory.RenderListener
        ): ImageView {
            return AspectRatioImageView(context).apply {
                setRenderListener(renderListener)
                resolvedImage = image
            }
        }
    }
}
