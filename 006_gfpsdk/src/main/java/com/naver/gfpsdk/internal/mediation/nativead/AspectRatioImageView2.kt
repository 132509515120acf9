/*
 * Measures a center-cropped image view so that its size follows the resolved image's scaled
 * dimensions while fitting the parent's limits, and provides a factory that builds these views for
 * ImageViewFactory callers. Wide or square images are fitted to the height first and then to the
 * width. Tall images are scaled from the available width. If any scaled or image size is not
 * positive, the platform's own measurement is used.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.naver.gfpsdk.ResolvedImage
import com.naver.gfpsdk.internal.ImageViewFactory

internal class AspectRatioImageView2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ResolvedImageView(context, attrs, defStyle) {

    init {
        // Crops the bitmap instead of letterboxing it when the measured box has a different ratio
        // from the image.
        scaleType = ImageView.ScaleType.CENTER_CROP
    }

    // Fits the view into the measure spec, scaling the scaled and image sizes by the same ratio.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Any zero size falls back to super, which also prevents division by a zero scaledWidth or
        // scaledHeight further down.
        if (scaledWidth > 0 && scaledHeight > 0 && imageWidth > 0 && imageHeight > 0) {
            var maxW = View.MeasureSpec.getSize(widthMeasureSpec)
            var maxH = View.MeasureSpec.getSize(heightMeasureSpec)
            // The measurement shrinks these local copies, so the view's stored sizes stay the same
            // across measure passes.
            var scaledWidth = this.scaledWidth
            var scaledHeight = this.scaledHeight
            var imageWidth = this.imageWidth
            var imageHeight = this.imageHeight
            if (imageWidth >= imageHeight) {
                var maxWpRatio: Float
                // If the height is 0, as an unspecified spec can report, or if it already fits,
                // the scaled height becomes the target instead.
                if (1 <= maxH && maxH < scaledHeight) {
                    maxWpRatio = maxH.toFloat() / scaledHeight.toFloat()
                    scaledWidth = (scaledWidth.toFloat() * maxWpRatio).toInt()
                    imageWidth = (imageWidth.toFloat() * maxWpRatio).toInt()
                } else {
                    maxH = scaledHeight
                }
                if (maxW >= scaledWidth) {
                    if (maxW > imageWidth) {
                        // The width is capped at the image width, which the branch above may
                        // already have reduced.
                        maxW = imageWidth
                    }
                } else {
                    // When the width is too narrow, the height follows the scaled ratio. For
                    // example, scaled 200x100 with maxW 150 and a roomy height gives 150x75.
                    maxH = (maxW.toFloat() / (scaledWidth.toFloat() / maxH.toFloat())).toInt()
                }
            } else {
                val maxWpRatio = maxW.toFloat() / scaledWidth.toFloat()
                // With no height limit, the height is the image height multiplied by the width
                // ratio.
                if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
                    maxH = (imageHeight.toFloat() * maxWpRatio).toInt()
                } else {
                    if (maxH >= scaledHeight || 1 <= maxW && maxW < scaledWidth) {
                        scaledHeight = (scaledHeight.toFloat() * maxWpRatio).toInt()
                        imageHeight = (imageHeight.toFloat() * maxWpRatio).toInt()
                        scaledWidth = maxW
                    }

                    if (maxH >= scaledHeight) {
                        if (maxH > imageHeight) {
                            maxH = imageHeight
                        }
                    } else {
                        // When the height is limited, the width follows the scaled ratio. For
                        // example, scaled 100x200 with maxW 300 and an exact maxH of 400 first
                        // scales to 300x600, then yields 200x400.
                        maxW = (maxH.toFloat() * (scaledWidth.toFloat() / scaledHeight.toFloat())).toInt()
                    }
                }
            }

            setMeasuredDimension(maxW, maxH)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    class AspectRatioImageViewFactory : ImageViewFactory {
        override fun createImageView(
            context: Context,
            image: ResolvedImage,
            listener: ImageViewFactory.RenderListener
        ): ImageView {
            // Each call returns a new view wired to the given listener and image.
            return AspectRatioImageView2(context).apply {
                setRenderListener(listener)
                resolvedImage = image
            }
        }
    }
}
