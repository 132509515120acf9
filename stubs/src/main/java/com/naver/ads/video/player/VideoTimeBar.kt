// Stand-in for the base library's VideoTimeBar (com.naver.ads.video.player): written from the callers in this project.
package com.naver.ads.video.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.naver.ads.video.VideoAdState
import com.naver.ads.video.VideoProgressUpdate

/** A thin bar showing the played and buffered parts of the ad; updated through its overlay. */
class VideoTimeBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr), Updatable {

    private val trackPaint = Paint().apply { color = 0x33FFFFFF }
    private val bufferedPaint = Paint().apply { color = 0x66FFFFFF }
    private val playedPaint = Paint().apply { color = Color.WHITE }
    private var positionMs = 0L
    private var bufferedMs = 0L
    private var durationMs = 0L

    override fun update(state: VideoAdState, adProgress: VideoProgressUpdate, muted: Boolean) {
        durationMs = adProgress.durationTimeMillis.coerceAtLeast(0L)
        positionMs = adProgress.currentTimeMillis.coerceAtLeast(0L)
        bufferedMs = adProgress.bufferedTimeMillis.coerceAtLeast(0L)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        canvas.drawRect(left, top, right, bottom, trackPaint)
        if (durationMs <= 0L) return
        canvas.drawRect(left, top, left + (right - left) * fraction(bufferedMs), bottom, bufferedPaint)
        canvas.drawRect(left, top, left + (right - left) * fraction(positionMs), bottom, playedPaint)
    }

    private fun fraction(ms: Long): Float = (ms.toFloat() / durationMs).coerceIn(0f, 1f)
}
