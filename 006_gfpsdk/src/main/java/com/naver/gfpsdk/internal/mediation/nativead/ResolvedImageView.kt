/*
 * Turns a ResolvedImage into a drawable and reports progress to an ImageViewFactory.RenderListener
 * instead of displaying the result itself. Assigning resolvedImage either hands over a ready
 * drawable or queues an ImageLoader request whose outcome reaches the listener later, so the
 * listener has to be set before the image is assigned. The size getters derive a scale from the
 * drawable's height against the declared image height and apply it to the required dimensions.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.naver.ads.image.ImageCallback
import com.naver.ads.image.ImageLoader
import com.naver.ads.image.ImageRequest
import com.naver.gfpsdk.ResolvedImage
import com.naver.gfpsdk.internal.ImageViewFactory
import kotlin.math.roundToInt

internal open class ResolvedImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {

    var resolvedImage: ResolvedImage? = null
        set(value) {
            if (value != null) {
                val drawable = value.drawable
                // A ready drawable is reported at once only when a listener exists; in every other
                // case the image is requested by uri and scale.
                if (drawable != null && renderListener != null) {
                    renderListener?.onRenderSuccess(this@ResolvedImageView, drawable)
                } else {
                    renderListener?.onRenderStart(this)
                    ImageLoader.enqueue(
                        ImageRequest(value.uri, value.scale),
                        object : ImageCallback {
                            override fun onFailure(request: ImageRequest, e: Exception) {
                                // A failure with no message is reported with a fixed fallback
                                // text.
                                renderListener?.onRenderFailure(this@ResolvedImageView, e.message ?: "Failed to request image.")
                            }

                            override fun onResponse(request: ImageRequest, response: Bitmap) {
                                renderListener?.onRenderSuccess(this@ResolvedImageView, BitmapDrawable(context.resources, response))
                            }
                        }
                    )
                }
            }
            // The field is stored after the request is queued; assigning null clears it without
            // any listener call.
            field = value
        }

    private var renderListener: ImageViewFactory.RenderListener? = null

    /**
     * Before a drawable is set, this falls back to the declared size, and to 0 when there is no
     * image.
     */
    val imageWidth: Int
        get() = drawable?.intrinsicWidth ?: (resolvedImage?.width ?: 0)

    val imageHeight: Int
        get() = drawable?.intrinsicHeight ?: (resolvedImage?.height ?: 0)

    val scaledWidth: Int
        get() {
            return resolvedImage?.run {
                (requiredWidth * this@ResolvedImageView.scale).roundToInt()
            } ?: 0
        }

    val scaledHeight: Int
        get() {
            return resolvedImage?.run {
                (requiredHeight * this@ResolvedImageView.scale).roundToInt()
            } ?: 0
        }

    /**
     * Example: a drawable 300 high for an image declared 150 high gives scale 2.0, so a
     * requiredWidth of 100 gives scaledWidth 200. With no drawable, imageHeight equals the
     * declared height and the scale is 1.0.
     */
    val scale: Float
        get() {
            return resolvedImage?.run {
                imageHeight.toFloat() / this.height
            } ?: 0F
        }

    fun setRenderListener(renderListener: ImageViewFactory.RenderListener) {
        this.renderListener = renderListener
    }

}
