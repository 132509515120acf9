package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import com.naver.ads.util.DeviceUtils
import com.naver.gfpsdk.GfpNativeSimpleBackgroundStyle
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.internal.NativeData
import com.naver.gfpsdk.internal.StyleRecord as AdStyle2
import com.naver.gfpsdk.isDarkMode
import com.naver.gfpsdk.mediation.NativeAdResolveResult

/**
 * 네이티브 광고의 스타일 및 높이 해석을 담당하는 클래스
 *
 * extension의 ImageStyle이 있으면 이를 우선 사용하고,
 * 없으면 GfpNativeSimpleBackgroundStyle 선언 파라미터에서 backgroundStyle을 선택한다.
 */
internal class NativeAdStyleResolver(
    private val extension: NativeData.Extension?,
    private val theme: GfpTheme,
    private val resolveResult: NativeAdResolveResult,
    private val defaultBackgroundStyle: GfpNativeSimpleBackgroundStyle? = null,
    private val darkBackgroundStyle: GfpNativeSimpleBackgroundStyle? = null,
) {

    // 캐시된 style record
    private var lastDarkMode: Boolean? = null
    private var cachedStyleRecord: AdStyle2? = null

    // Extension height 계산을 위한 캐시들
    private var cachedExtendedHeight: Float? = null
    private var cachedTotalHeightPx: Int? = null
    private var cachedBottomMarginPx: Int? = null

    // Gradient 관련 캐시
    private var cachedGradientHeightPx: Int? = null
    private var cachedAdditionalMarginPx: Int? = null

    /**
     * AdStyle2 생성 (다크모드별 캐시)
     * @param context 다크모드 판별을 위한 Context
     */
    fun resolveStyleRecord(context: Context): AdStyle2? {
        // Dark mode is checked on every call, but the ImageStyle path below is rebuilt each time
        // and never cached.
        val isDarkMode = isDarkMode(theme.resolvedTheme, context)

        // ImageStyle 우선 처리
        extension?.style?.let { imageStyle ->
            return imageStyle
        }

        // ImageStyle이 없을 때만 default/dark background style 선택
        if (lastDarkMode != isDarkMode || cachedStyleRecord == null) {
            // The record is rebuilt only when dark mode flips. A null selection leaves the cache
            // empty, so it is retried on the next call.
            cachedStyleRecord = selectBackgroundStyle(isDarkMode)?.toStyleRecord()
            lastDarkMode = isDarkMode
        }
        return cachedStyleRecord
    }

    /**
     * 하단 영역의 총 높이(px)를 계산한다.
     * Extension height와 margin 포함
     * @param context 다크모드 판별을 위한 Context
     * @param isNeededBottomMargin 하단 마진 필요 여부
     * @return 총 하단 영역 높이 (px)
     */
    fun getTotalHeightPx(context: Context, isNeededBottomMargin: Boolean): Int {
        val isDarkMode = isDarkMode(theme.resolvedTheme, context)
        val extendedHeight = getExtendedBottomHeight(isDarkMode)

        // The cache is keyed on the dp value only, so a context with another density reuses the
        // old pixel value until clearCache.
        if (cachedExtendedHeight != extendedHeight || cachedTotalHeightPx == null) {
            cachedExtendedHeight = extendedHeight
            cachedTotalHeightPx = DeviceUtils.dpToPixels(context, extendedHeight)
        }

        val bottomMarginPx =
            if (isNeededBottomMargin) {
                // The 8dp margin is converted once and then reused, for example about 16px at
                // density 2.
                cachedBottomMarginPx
                    ?: DeviceUtils.dpToPixels(context, defaultBottomMarginDp).also {
                        cachedBottomMarginPx = it
                    }
            } else {
                0
            }

        // Example at density 2: a 40dp extension gives 80px, plus a 16px margin, for 96px in
        // total.
        return (cachedTotalHeightPx ?: 0) + bottomMarginPx
    }

    /**
     * 하단 그라디언트 필요 여부
     * @param context 다크모드 판별을 위한 Context
     */
    fun hasBottomGradient(context: Context): Boolean {
        val isDarkMode = isDarkMode(theme.resolvedTheme, context)
        return selectBackgroundStyle(isDarkMode)?.useBottomGradient ?: false
    }

    /**
     * 그라디언트 높이(px)를 계산한다.
     * @param context 픽셀 변환을 위한 Context
     * @return 그라디언트 높이 (px)
     */
    fun getGradientHeightPx(context: Context): Int {
        // Only the default style's gradient height counts, whichever mode is active. A missing
        // style gives 0px.
        return cachedGradientHeightPx
            ?: DeviceUtils.dpToPixels(
                context,
                defaultBackgroundStyle?.specialDAGradientHeight ?: 0f,
            ).also { cachedGradientHeightPx = it }
    }

    /**
     * 추가 마진(px)을 계산한다.
     * @param context 픽셀 변환을 위한 Context
     * @return 추가 마진 (px)
     */
    fun getAdditionalMarginPx(context: Context): Int {
        return cachedAdditionalMarginPx
            ?: DeviceUtils.dpToPixels(
                context,
                defaultBackgroundStyle?.specialDAAdditionalMargin ?: 0f,
            ).also { cachedAdditionalMarginPx = it }
    }

    /**
     * 캐시 해제
     */
    fun clearCache() {
        lastDarkMode = null
        cachedStyleRecord = null
        cachedExtendedHeight = null
        cachedTotalHeightPx = null
        cachedBottomMarginPx = null
        cachedGradientHeightPx = null
        cachedAdditionalMarginPx = null
    }

    /**
     * 배경 표시 스타일 선택
     */
    private fun selectBackgroundStyle(isDarkMode: Boolean): GfpNativeSimpleBackgroundStyle? {
        // A dark-mode request falls back to the default style when no dark style is set.
        return if (isDarkMode && darkBackgroundStyle != null) {
            darkBackgroundStyle
        } else {
            defaultBackgroundStyle
        }
    }

    /**
     * 확장 높이 계산 - 다크모드 고려
     */
    private fun getExtendedBottomHeight(isDarkMode: Boolean): Float {
        val darkHeight = darkBackgroundStyle?.extendedBottomBackgroundHeight ?: 0f

        return when {
            // The dark height wins only when it is positive. Zero falls back to the default height
            // even when a dark style exists.
            isDarkMode && darkHeight > 0f -> darkHeight
            else -> defaultBackgroundStyle?.extendedBottomBackgroundHeight ?: 0f
        }
    }

    companion object {
        /**
         * 하단 마진 기본 높이 (dp)
         */
        private const val defaultBottomMarginDp = 8f
    }
}
