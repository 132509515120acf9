/*
 * An image view that scales its picture to the view width and slides it vertically as the view
 * moves across the screen. While the view is attached, each pre-draw pass posts at most one
 * Choreographer frame callback. On that frame, the view's screen position becomes a progress value
 * from 0 to 1, and applyProgress turns it into a vertical offset in the image matrix.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.naver.ads.util.DeviceUtils
import com.naver.gfpsdk.ResolvedImage
import com.naver.gfpsdk.internal.ImageViewFactory

internal class ParallaxImageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ResolvedImageView(context, attrs, defStyleAttr), ViewTreeObserver.OnPreDrawListener {

    private val frameCallback = Choreographer.FrameCallback { onFrame(it) }
    /**
     * Stops a second callback from being posted before the pending one runs; it is cleared in
     * onFrame and on detach.
     */
    private var frameScheduled = false
    private var matrix = Matrix()
    private var progress = 0f

    init {
        // With MATRIX, imageMatrix takes effect; width and height are still 0 here, so
        // updateMatrix returns early.
        scaleType = ImageView.ScaleType.MATRIX
        updateMatrix()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnPreDrawListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnPreDrawListener(this)
        // Removing the pending callback and clearing the flag lets scheduling start fresh after a
        // later attach.
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        frameScheduled = false
    }

    override fun onPreDraw(): Boolean {
        scheduleFrame()
        // Returning true lets the draw go ahead; the offset is updated on the next frame.
        return true
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateMatrix()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height follows the width, giving a square view, unless the parent sets a positive
        // exact height.
        val measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val measuredHeight = if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY &&
            View.MeasureSpec.getSize(heightMeasureSpec) > 0
        ) {
            View.MeasureSpec.getSize(heightMeasureSpec)
        } else {
            measuredWidth
        }
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    fun scheduleFrame() {
        if (!frameScheduled) {
            frameScheduled = true
            Choreographer.getInstance().postFrameCallback(frameCallback)
        }
    }

    fun updateMatrix() {
        // This is the resting matrix: a width-fit scale with vertical centering, the same matrix
        // that applyProgress builds for progress 0.5.
        val drawable = drawable ?: return
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        if (viewWidth <= 0 || viewHeight <= 0) return

        val drawableWidth = drawable.intrinsicWidth.toFloat()
        val drawableHeight = drawable.intrinsicHeight.toFloat()
        if (drawableWidth <= 0 || drawableHeight <= 0) return

        // Scale to the view width, keeping the aspect ratio, and center vertically
        val scale = viewWidth / drawableWidth
        // Since scale is viewWidth / drawableWidth, dx works out to zero.
        val dx = (viewWidth - drawableWidth * scale) * 0.5f
        val dy = (viewHeight - drawableHeight * scale) * 0.5f

        matrix.reset()
        matrix.setScale(scale, scale)
        matrix.postTranslate(dx, dy)
        imageMatrix = matrix
    }

    fun updateParallax() {
        if (!isAttachedToWindow) return
        if (visibility != View.VISIBLE) return

        val progress = calculateProgress() ?: return
        this.progress = progress
        applyProgress(progress)
    }

    fun calculateProgress(): Float? {
        val location = IntArray(2)
        getLocationOnScreen(location)

        val viewTop = location[1]
        val viewBottom = viewTop + height
        val screenHeight = DeviceUtils.getScreenHeightInPixels(context)?.toFloat() ?: return null

        if (viewBottom <= 0 || viewTop >= screenHeight) return null

        // Example: height 200 and screen 1000 give bounds -100 and 900 and distance 1000; viewTop
        // 400 gives 1 - 500/1000 = 0.5, viewTop -100 gives 1 and viewTop 900 gives 0.
        val halfHeight = height * 0.5f
        val topBound = -halfHeight
        val bottomBound = screenHeight - halfHeight
        val distance = bottomBound - topBound

        val progress = if (distance > 0f) 1f - ((viewTop.toFloat() - topBound) / distance) else 0.5f
        // Partly visible views past the bounds are clamped; viewTop -150 would give 1.05 and
        // becomes 1.
        return progress.coerceIn(0f, 1f)
    }

    fun applyProgress(progress: Float) {
        val drawable = drawable ?: return
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        if (viewWidth <= 0f || viewHeight <= 0f) return

        val drawableWidth = drawable.intrinsicWidth.toFloat()
        val drawableHeight = drawable.intrinsicHeight.toFloat()
        if (drawableWidth <= 0f || drawableHeight <= 0f) return

        val scale = viewWidth / drawableWidth
        val scaledHeight = drawableHeight * scale

        // Calculate vertical offset based on progress
        val shiftRange = scaledHeight - viewHeight
        val dx = (viewWidth - drawableWidth * scale) * 0.5f
        val dy = -shiftRange * progress

        matrix.reset()
        matrix.setScale(scale, scale)
        matrix.postTranslate(dx, dy)

        imageMatrix = matrix
    }

    private fun onFrame(timestampNs: Long) {
        // Cleared before updating, so the next pre-draw can post a fresh callback.
        frameScheduled = false
        updateParallax()
    }

    class ParallaxImageViewFactory : ImageViewFactory {
        override fun createImageView(context: Context, image: ResolvedImage, renderListener: ImageViewFactory.RenderListener): ImageView {
            // The render listener is set before resolvedImage, so it is in place when the image is
            // assigned.
            return ParallaxImageView(context).apply {
                setRenderListener(renderListener)
                resolvedImage = image
            }
        }
    }
}
