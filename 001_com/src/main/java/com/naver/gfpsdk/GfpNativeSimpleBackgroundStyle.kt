package com.naver.gfpsdk

import android.graphics.Color

import androidx.annotation.ColorInt

import com.naver.gfpsdk.internal.StyleRecord

/**
 * 네이티브 심플 광고의 배경 스타일 옵션입니다.
 *
 * @param color 배경색
 * @param alpha 배경 투명도
 * @param cornerRadius 배경 모서리 radius
 * @param leftMargin 왼쪽 margin
 * @param topMargin 위쪽 margin
 * @param rightMargin 오른쪽 margin
 * @param bottomMargin 아래쪽 margin
 * @param maxWidth 배경 최대 가로 크기
 * @param shadowColor 그림자 색깔
 * @param shadowAlpha 그림자 투명도
 * @param shadowX 그림자 X축 오프셋
 * @param shadowY 그림자 Y축 오프셋
 * @param shadowBlur 그림자 blur 처리 strength
 * @param extendedBottomBackgroundHeight bottom 배경의 추가 높이
 * @param useBottomGradient bottom 배경에 그라디언트를 사용할지 여부
 * @param specialDAGradientHeight special DA 그라디언트 높이
 * @param specialDAAdditionalMargin special DA 추가 여백
 */
data class GfpNativeSimpleBackgroundStyle(
    @ColorInt val color: Int = Color.parseColor("#edf0f4"),
    val alpha: Float = 0.74f,
    val cornerRadius: Int = 8,
    val leftMargin: Int = 8,
    val topMargin: Int = 0,
    val rightMargin: Int = 8,
    val bottomMargin: Int = 0,
    val maxWidth: Int = 414,
    @ColorInt val shadowColor: Int? = null,
    val shadowAlpha: Float = 0.0f,
    val shadowX: Int = 0,
    val shadowY: Int = 0,
    val shadowBlur: Int = 0,
    val extendedBottomBackgroundHeight: Float = 0.0f,
    val useBottomGradient: Boolean = false,
    val specialDAGradientHeight: Float = 0.0f,
    val specialDAAdditionalMargin: Float = 0.0f
) {
    /**
     * Arguments are passed by position, so their order must match StyleRecord's constructor. Slots
     * this style has no value for get null or 0, and color and shadowColor come last.
     * extendedBottomBackgroundHeight, useBottomGradient and the specialDA values are not carried
     * into the record.
     */
    internal fun toStyleRecord(): StyleRecord =
        StyleRecord(
            null,
            null,
            alpha,
            cornerRadius,
            leftMargin,
            topMargin,
            rightMargin,
            bottomMargin,
            null,
            shadowAlpha,
            shadowX,
            shadowY,
            shadowBlur,
            0,
            maxWidth,
            0,
            color,
            shadowColor
        )
}
