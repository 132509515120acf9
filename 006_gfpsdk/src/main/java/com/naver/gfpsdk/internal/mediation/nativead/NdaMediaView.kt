/*
 * Frame layout that keeps an internal content layer beneath the children that callers add, and
 * sizes itself from those children. The content layer stacks a center-cropped image under an
 * overlay view, and the BlurCallback methods fill or clear both. removeView and removeAllViews
 * keep that layer attached. onMeasure measures the caller's children first, then stretches the
 * layer and any child tagged FOLLOW_MEDIA_VIEW_SIZE_TAG to the resulting size.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.naver.ads.util.MeasureUtils

@SuppressLint("ViewConstructor")
internal class NdaMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr),
    BlurCallback {

    private val contentLayout = FrameLayout(context).apply {
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    private val blurImageView = ImageView(context).apply {
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        scaleType = ImageView.ScaleType.CENTER_CROP
    }

    private val overlayView = View(context).apply {
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }
    init {
        contentLayout.addView(blurImageView)
        contentLayout.addView(overlayView)
        addView(contentLayout)

    }

    override fun removeView(view: View?) {
        // The content layer can't be removed this way; other views are removed as usual.
        if (contentLayout != view)
            super.removeView(view)
    }

    override fun removeAllViews() {
        super.removeAllViews()
        // Clearing drops the content layer too, so it is added back straight away to keep the blur
        // layers.
        super.addView(contentLayout) //Reset contentLayout
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With a single child, plain FrameLayout measurement is used.
        if (childCount == 1)  {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        var width = 0
        var height = 0
        for (index in 0 until childCount) {
            val view = getChildAt(index)
            // Only children that size themselves count here. For example, a 200 px child with 10
            // px side margins under an AT_MOST 300 spec gives resolveSize(220) = 220, and width
            // keeps the largest such value.
            if (view != contentLayout && view.tag != FOLLOW_MEDIA_VIEW_SIZE_TAG) {
                measureChildWithMargins(view, widthMeasureSpec, 0, heightMeasureSpec, 0)

                val lp = view.layoutParams as? MarginLayoutParams
                val l = view.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)

                width = resolveSize(maxOf(suggestedMinimumWidth, l), widthMeasureSpec)
                    .coerceAtLeast(width)

                val h = view.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)

                height = resolveSize(h, heightMeasureSpec).coerceAtLeast(height)
            }
        }

        for (index in 0 until childCount) {
            val view = getChildAt(index)
            if (view.tag == FOLLOW_MEDIA_VIEW_SIZE_TAG) {
                // Tagged children are sized after the loop, once width and height are final.
                MeasureUtils.measureExactly(view, width, height)
            }
        }

        MeasureUtils.measureExactly(contentLayout, width, height)

        setMeasuredDimension(width, height)
    }


    override fun onBlurred(blurDrawable: Drawable) {
        blurImageView.setImageDrawable(blurDrawable)
        // An alpha of 127 out of 255 lays a roughly half-transparent black layer over the blurred
        // image.
        overlayView.setBackgroundColor(Color.argb(127, 0, 0, 0))
    }

    override fun onBlurFailed() {
        blurImageView.setImageDrawable(null)
        overlayView.setBackgroundColor(Color.TRANSPARENT)
    }

    companion object {
        const val FOLLOW_MEDIA_VIEW_SIZE_TAG = "follow_media_view_size"
    }
}
