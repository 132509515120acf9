package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import androidx.annotation.VisibleForTesting
import com.naver.gfpsdk.ResolvedTheme
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.isDarkMode

/**
 * 하단 그라디언트 페이드 효과를 제공하는 View
 *
 * 상단 fadeDistancePx 구간에서 base 색(alpha 0) → accent 색으로 세로 페이드하고,
 * 그 아래는 accent 색으로 채운다.
 */
internal class GradientFadeView(context: Context) : View(context), DensityConverter {

    @VisibleForTesting
    var gradientHeight: Int = 0
        private set

    @VisibleForTesting
    var theme: ResolvedTheme? = null
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Fixed at construction from the display density.
     */
    private val fadeDistancePx: Float = dpToPxAsFloat(defaultFadeDp)

    private var cachedGradient: LinearGradient? = null
    private var cachedWidth: Int = 0
    private var cachedHeight: Int = 0

    init {
        // Decorative only: it is not clickable or focusable, so it does not consume taps.
        isClickable = false
        isFocusable = false
    }

    /**
     * Gradient 높이와 테마 업데이트
     * @param gradientHeight 그라디언트 높이 (px)
     * @param theme 테마 (다크모드 판별용)
     */
    fun updateGradient(gradientHeight: Int, theme: ResolvedTheme) {
        // Compared before assigning, so only a real change drops the gradient and redraws.
        val hasChanged = this.gradientHeight != gradientHeight || this.theme != theme

        this.gradientHeight = gradientHeight
        this.theme = theme

        if (hasChanged) {
            cachedGradient = null
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn before layout or while the gradient height is zero.
        if (gradientHeight <= 0 || width <= 0 || height <= 0) return

        val isDarkMode = theme?.let { isDarkMode(it, context) } ?: false
        val accentColor = if (isDarkMode) darkAccentColor else lightAccentColor
        val baseColor = if (isDarkMode) darkBaseColor else lightBaseColor

        val bottom = height.toFloat()
        // Clamped to 0 when the gradient is taller than the view.
        val top = (height - gradientHeight).coerceAtLeast(0).toFloat()

        // LinearGradient 생성을 캐시로 조정해서 allocation 방지
        if (cachedGradient == null || cachedWidth != width || cachedHeight != height) {
            // 페이드 끝 stop 위치 (0~1 정규화)
            val fadeEndStop = (fadeDistancePx / gradientHeight.toFloat()).coerceIn(0f, 1f)

            // Example: 12dp at density 3 is 36px, so with a 120px gradient the fade ends at 0.3. A
            // gradient shorter than 36px fades over its whole height.
            cachedGradient = LinearGradient(
                0f, top, 0f, bottom,
                intArrayOf(baseColor, accentColor, accentColor),
                floatArrayOf(0f, fadeEndStop, 1f),
                Shader.TileMode.CLAMP,
            )

            cachedWidth = width
            cachedHeight = height
        }

        paint.shader = cachedGradient
        canvas.drawRect(0f, top, width.toFloat(), bottom, paint)
    }

    private companion object {
        // 페이드 구간 높이 (dp)
        private const val defaultFadeDp = 12f

        // 페이드 끝 색 (opaque)
        private const val lightAccentColor: Int = -0x120F0C
        private const val darkAccentColor: Int = -0xECECED

        // base = accent와 RGB 동일 + alpha 0
        private const val lightBaseColor: Int = 0x00EDF0F4
        /**
         * A transparent base with the accent's RGB keeps the fade from darkening midway.
         */
        private const val darkBaseColor: Int = 0x00131313
    }
}
