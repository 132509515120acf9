// Stand-in for the base library's ResizableTextureView (com.naver.ads.video.player): written from the callers in this project.
package com.naver.ads.video.player

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/** A TextureView that keeps [aspectRatio] (width / height; 0 = none) inside the space it is given. */
class ResizableTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : TextureView(context, attrs, defStyleAttr) {

    var aspectRatio: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val ratio = aspectRatio
        if (ratio <= 0f || !ratio.isFinite() || measuredWidth == 0 || measuredHeight == 0) return
        var width = measuredWidth
        var height = measuredHeight
        if (width.toFloat() / height > ratio) {
            width = (height * ratio).toInt()
        } else {
            height = (width / ratio).toInt()
        }
        setMeasuredDimension(width, height)
    }
}
