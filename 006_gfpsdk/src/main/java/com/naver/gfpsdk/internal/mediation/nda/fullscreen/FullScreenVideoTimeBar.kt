/*
 * Draws a thin progress bar for a video ad in three layers: an unplayed track, the buffered span
 * and the played span, plus an optional circular marker at a set time. The video player calls
 * update on each progress tick. updateRects turns the stored duration, position and buffered times
 * into pixel rectangles and then invalidates, so onDraw repaints. onLayout sets the bar rectangle
 * and recomputes the spans, so they stay correct after a resize.
 */
package com.naver.gfpsdk.internal.mediation.nda.fullscreen

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.naver.ads.util.DeviceUtils
import com.naver.ads.video.VideoAdState
import com.naver.ads.video.VideoProgressUpdate
import com.naver.ads.video.player.Updatable
import com.naver.gfpsdk.mediation.nda.R

/**
 * A UI component that visually displays the playback progress of a video ad.
 */
internal class FullScreenVideoTimeBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Updatable {
    private val barRect = RectF()
    private val playedRect = RectF()
    private val bufferedRect = RectF()
    private val playedPaint = Paint()
    private val bufferedPaint = Paint()
    private val unplayedPaint = Paint()

    /**
     * Fixed bar height in pixels, used to measure the view, place the bar and size the marker.
     */
    private val barHeightPx = DeviceUtils.dpToPixels(context, BAR_HEIGHT_DP)

    private var durationMs = 0L
    private var positionMs = 0L
    private var bufferedMs = 0L
    /**
     * Time at which the circle marker is drawn; zero hides it.
     */
    private var thumbPositionMs = 0L

    init {
        playedPaint.color = ContextCompat.getColor(context, R.color.gfp__ad__fullscreen_video_time_bar_playing)
        bufferedPaint.color = ContextCompat.getColor(context, R.color.gfp__ad__fullscreen_video_time_bar_buff)
        unplayedPaint.color = ContextCompat.getColor(context, R.color.gfp__ad__fullscreen_video_time_bar_def)

        // drawProgress subtracts the vertical padding from the bar height, so the drawn track is
        // thinner than barHeightPx. The horizontal padding is zero, so the bar spans the full
        // width.
        setPadding(
            0,
            DeviceUtils.dpToPixels(context, VERTICAL_PADDING_DP),
            0,
            DeviceUtils.dpToPixels(context, VERTICAL_PADDING_DP)
        )
    }

    /**
     * Only stores the value; the marker appears at the next redraw, for example after the next
     * update.
     */
    fun setThumbPositionMs(rewardGrant: Long) {
        this.thumbPositionMs = rewardGrant
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        val size = MeasureSpec.getSize(heightMeasureSpec)

        // Height follows the parent when the spec is exact; otherwise it is barHeightPx, capped by
        // an AT_MOST limit. For example, 10 px with a limit of 6 gives 6. The width always takes
        // the spec size.
        val height = when (mode) {
            MeasureSpec.EXACTLY -> size
            MeasureSpec.AT_MOST -> barHeightPx.coerceAtMost(size)
            else -> barHeightPx
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Centers the bar vertically: a 30 px tall view with a 10 px bar gives y = 10.
        val y = (bottom - top - barHeightPx) / 2f
        val startX = paddingLeft.toFloat()
        val endX = (right - left - paddingRight).toFloat()

        barRect.set(startX, y, endX, y + barHeightPx)
        updateRects()
    }

    override fun onDraw(canvas: Canvas) {
        val save = canvas.save()
        try {
            drawProgress(canvas)
            drawThumb(canvas)
        } finally {
            canvas.restoreToCount(save)
        }
    }

    override fun update(
        videoAdState: VideoAdState,
        videoProgressUpdate: VideoProgressUpdate,
        muted: Boolean
    ) {
        // NOT_READY sets every time to zero, which makes drawProgress paint the whole bar as
        // unplayed.
        if (videoProgressUpdate == VideoProgressUpdate.NOT_READY) {
            durationMs = 0L
            positionMs = 0L
            bufferedMs = 0L
        } else {
            durationMs = videoProgressUpdate.durationTimeMillis
            positionMs = videoProgressUpdate.currentTimeMillis
            bufferedMs = videoProgressUpdate.bufferedTimeMillis
        }

        updateRects()
    }

    private fun drawProgress(canvas: Canvas) {
        val verticalPadding = paddingTop + paddingBottom
        // A 10 px bar with 4 px of padding above and below gives a 2 px track centered on the bar.
        val progressHeight = barRect.height() - verticalPadding
        val top = barRect.centerY() - (progressHeight / 2)
        val bottom = top + progressHeight

        // Without a duration nothing can be scaled, so the whole bar is painted unplayed at full
        // bar height.
        if (durationMs <= 0L) {
            // Basically full unplayed.
            canvas.drawRect(barRect.left, barRect.top, barRect.right, barRect.bottom, unplayedPaint)
            return
        }

        // Draw unplayed.
        val unplayedLeft = barRect.left.coerceAtLeast(bufferedRect.right).coerceAtLeast(playedRect.right)
        val unplayedRight = barRect.right
        if (unplayedLeft < unplayedRight) {
            canvas.drawRect(unplayedLeft, top, unplayedRight, bottom, unplayedPaint)
        }

        // Draw buffered.
        val bufferedLeft = bufferedRect.left.coerceAtLeast(playedRect.right)
        val bufferedRight = bufferedRect.right
        if (bufferedRect.right > bufferedLeft) {
            canvas.drawRect(bufferedLeft, top, bufferedRight, bottom, bufferedPaint)
        }

        // Draw played.
        if (playedRect.width() > 0f) {
            canvas.drawRect(playedRect.left, top, playedRect.right, bottom, playedPaint)
        }
    }

    private fun drawThumb(canvas: Canvas) {
        // No marker is drawn without a duration, without a marker time, or when the marker sits
        // exactly at the end.
        if (durationMs <= 0L || thumbPositionMs <= 0L || durationMs == thumbPositionMs) {
            return
        }
        // Marker x is the marker time's share of the bar width: 5000 of 10000 ms on a 300 px bar
        // gives 150.
        val centerX = barRect.width() * (thumbPositionMs.toFloat() / durationMs)
        val radius = barRect.height() / 2
        canvas.drawCircle(centerX, barRect.centerY(), radius, playedPaint)
    }

    private fun updateRects() {
        bufferedRect.set(barRect)
        playedRect.set(barRect)

        if (durationMs > 0L) {
            // Example: with a bar from 0 to 300 px, a 10000 ms duration, 5000 ms buffered and a
            // position of 2500 ms, buffered ends at 150 and played at 75; both are capped at the
            // bar end. The buffered edge is cut to whole pixels, the played edge is not.
            bufferedRect.right = (barRect.left + (barRect.width() * bufferedMs / durationMs).toInt())
                .coerceAtMost(barRect.right)
            playedRect.right = (barRect.left + barRect.width() * positionMs / durationMs).coerceAtMost(barRect.right)
        } else {
            // Without a duration both spans shrink to zero width at the start of the bar.
            bufferedRect.right = barRect.left
            playedRect.right = barRect.left
        }
        invalidate()
    }

    companion object {
        private const val BAR_HEIGHT_DP = 5f
        private const val VERTICAL_PADDING_DP = 2f
    }
}
