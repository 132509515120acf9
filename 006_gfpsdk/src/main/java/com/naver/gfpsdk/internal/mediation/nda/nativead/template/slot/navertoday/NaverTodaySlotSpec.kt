/*
 * Computes the pixel and dp geometry of one slot item made of a title band, a media area and an
 * indicator area below it, and reports its size through the AspectRatioCase values. The init block
 * picks between a compact layout, with a one-line title and shortened media, used when the
 * available height is too small, and a full layout with square media and a title measured to at
 * most two lines. The create factory derives width, height and left margin from the parent
 * ViewGroup before constructing. applyOutline and getIndicatorPosition only read fields fixed in
 * init, so they reflect the size given at construction.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.navertoday

import android.content.Context
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.text.TextPaint
import android.util.Size
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.naver.ads.ui.NasTextView
import com.naver.ads.util.DeviceUtils
import com.naver.ads.util.TextViewUtils
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.SlotNativeTemplateView
import com.naver.gfpsdk.internal.mediation.nda.slots.DefaultSlotsView
import com.naver.gfpsdk.mediation.nda.R

internal class NaverTodaySlotSpec(
    context: Context,
    maxWidthInPixels: Float,
    maxHeightInPixels: Float,
    parentHorizontalMarginInPixels: Int,
    titleText: String,
) : SlotNativeTemplateView.AspectRatioCase {

    override val baseWidth: Float

    override val baseHeight: Float

    override val aspectRatio: Float

    private val titleTextSize: Float

    private val lineSpacing: Float

    /**
     * Title inset in pixels: the 16dp title padding with the parent's left margin subtracted; at
     * density 1 with a 16px margin it becomes 0, and contentWidth then equals the full width.
     */
    val horizontalPadding: Int

    val contentWidth: Int

    val titleLineCount: Int

    private val lineHeight: Float

    val titleHeight: Float

    private val gap: Float

    val mediaHeight: Float

    val maxWidth: Float

    val bottomSpacing: Float

    val indicatorAreaHeight: Int

    val mediaMarginTop: Int

    val mediaMarginBottom: Int

    private val cornerRadius: Int

    init {
        // The same width expressed in dp; baseHeight is set last, from the final pixel height.
        baseWidth = DeviceUtils.pixelsToDpAsFloat(context, maxWidthInPixels)

        // DP 기반 계산
        val titleTextSizeDp = 16f
        val lineSpacingDp = 3f
        val horizontalMarginDp = 16f
        val titlePaddingDp = 16f
        val lineHeightDp = 21f
        val gapDp = 10f
        val bottomSpacingDp = 14f
        val indicatorAreaHeightDp = 40f
        val mediaPaddingDp = 16f

        // DP → 픽셀 변환
        titleTextSize = DeviceUtils.dpToPixelsAsFloat(context, titleTextSizeDp)
        lineSpacing = DeviceUtils.dpToPixelsAsFloat(context, lineSpacingDp)
        horizontalPadding = DeviceUtils.dpToPixels(context, titlePaddingDp) - parentHorizontalMarginInPixels
        contentWidth = maxWidthInPixels.toInt() - 2 * horizontalPadding
        lineHeight = DeviceUtils.dpToPixelsAsFloat(context, lineHeightDp)
        gap = DeviceUtils.dpToPixelsAsFloat(context, gapDp)
        maxWidth = maxWidthInPixels
        bottomSpacing = DeviceUtils.dpToPixelsAsFloat(context, bottomSpacingDp)
        indicatorAreaHeight = DeviceUtils.dpToPixels(context, indicatorAreaHeightDp)
        mediaMarginTop = DeviceUtils.dpToPixels(context, horizontalMarginDp)
        mediaMarginBottom = DeviceUtils.dpToPixels(context, mediaPaddingDp)
        cornerRadius = context.resources.getDimensionPixelSize(R.dimen.gfp__ad__main_media_corner_radius)

        // Compact case, taken when a positive height is smaller than the width plus the indicator
        // area, two title lines and the gap. A height of 0 or less always takes the else branch.
        // Example at density 1: width 360 and height 400 give a threshold of 360+40+42+10 = 452,
        // so the layout is compact.
        if (0f < maxHeightInPixels && maxHeightInPixels < maxWidthInPixels + (
                indicatorAreaHeight +
                    lineHeight * 2 +
                    gap
                )
        ) {
            titleLineCount = 1
            titleHeight = lineHeight * titleLineCount
            // Continuing the example: the bottom area is 40+21+10 = 71, so media is min(360,
            // 400-71) = 329, and the total is exactly the 400 available.
            mediaHeight = maxWidthInPixels.coerceAtMost(maxHeightInPixels - getBottomAreaHeight())
        } else {
            // Measures the title with a default NasTextView's params, overridden with the 16dp
            // text size, the content width and the 3dp line spacing; the resulting count is capped
            // at two lines.
            val textParams = TextViewUtils.toTextMeasurementParams(NasTextView(context)).copy(
                textPaint = TextPaint().apply { textSize = titleTextSize },
                width = contentWidth,
                lineSpacingExtra = lineSpacing
            )
            titleLineCount = TextViewUtils.getTextLineCount(
                textParams,
                titleText
            ).coerceAtMost(2)
            titleHeight = lineHeight * titleLineCount
            // In this branch the media is as tall as it is wide.
            mediaHeight = maxWidthInPixels
        }
        // Width over total height; in the compact example this is 360 / (329+71) = 0.9.
        aspectRatio = maxWidthInPixels / (mediaHeight + getBottomAreaHeight())

        val finalHeightInPixels = mediaHeight + getBottomAreaHeight()
        baseHeight = DeviceUtils.pixelsToDpAsFloat(context, finalHeightInPixels)
    }

    /**
     * Builds the clip outline from three shapes. A plain rect covers the title band, inset by
     * horizontalPadding. A rounded rect of width maxWidth, centered in itemBounds, covers the
     * media and indicator area at the bottom. A final rect joins the title's bottom to the media's
     * top, so the gap is included.
     */
    override fun applyOutline(outPath: Path, itemBounds: Rect) {
        val left: Float = itemBounds.left + horizontalPadding.toFloat()
        val top: Float = itemBounds.top.toFloat()
        val right: Float = left + contentWidth.toFloat()
        val bottom: Float = top + titleHeight

        outPath.addRect(left, top, right, bottom, Path.Direction.CW)

        val marginLeft: Float = itemBounds.left + (itemBounds.width() - maxWidth) / 2
        outPath.addRoundRect(
            marginLeft,
            itemBounds.bottom - (mediaHeight + indicatorAreaHeight),
            marginLeft + maxWidth,
            itemBounds.bottom.toFloat(),
            cornerRadius.toFloat(),
            cornerRadius.toFloat(),
            Path.Direction.CW
        )

        outPath.addRect(
            left,
            bottom,
            right,
            itemBounds.bottom - (mediaHeight + indicatorAreaHeight),
            Path.Direction.CW
        )
    }

    /**
     * Centers the indicator horizontally and places its bottom edge above the indicator area and
     * the bottom margin.
     */
    override fun getIndicatorPosition(
        itemBounds: Rect,
        indicatorTotalSize: Size,
        indicatorMargins: Rect,
        recyclerView: RecyclerView
    ): PointF = PointF(
        itemBounds.left + (itemBounds.width() - indicatorTotalSize.width) / 2f,
        (itemBounds.bottom - indicatorTotalSize.height - indicatorMargins.bottom - indicatorAreaHeight).toFloat(),
    )

    /**
     * Height that is not media: the indicator area, the title lines and the gap. init calls it
     * only after titleHeight is assigned, since it reads that field.
     */
    fun getBottomAreaHeight(): Float = indicatorAreaHeight + titleHeight + gap

    companion object {

        private const val defaultWidthDp = 393f

        private const val horizontalMarginDp = 16f

        private const val separatorHeightDp = 3f

        private const val indicatorSizeDp = 21f

        private const val contentPaddingDp = 16f

        private const val gapDp = 10f

        private const val textGapDp = 14f

        private const val indicatorAreaDp = 40f

        private const val titlePaddingDp = 16f

        private const val mediaPaddingDp = 16f

        @JvmStatic
        fun create(viewGroup: ViewGroup, titleText: String): NaverTodaySlotSpec {
            val context = viewGroup.context

            // 부모 마진 먼저 파악
            val parentHorizontalMargin: Int = if (viewGroup.layoutParams is ViewGroup.MarginLayoutParams) {
                (viewGroup.layoutParams as ViewGroup.MarginLayoutParams).leftMargin
            } else {
                0
            }

            // 부모 너비 계산
            var maxWidth = viewGroup.measuredWidth
            // An unmeasured parent falls back to the screen width, or to 393dp in pixels if that
            // is unavailable.
            if (maxWidth <= 0) {
                // measuredWidth가 0 이하이면 화면 너비 기반 자동 설정 (393dp 기준을 px로 변환)
                maxWidth = DeviceUtils.getScreenWidthInPixels(context)
                    ?: DeviceUtils.dpToPixels(context, defaultWidthDp)
            }

            // 부모 높이 계산 (DefaultSlotsView인 경우 RecyclerView 패딩 제외)
            var maxHeight = viewGroup.measuredHeight

            // Padding is subtracted only from positive sizes, so an unmeasured height stays at 0
            // and the spec then measures the title instead of compacting.
            if (viewGroup is DefaultSlotsView) {
                val recyclerView = viewGroup.slotsRecyclerView
                val recyclerViewHorizontalPadding = recyclerView.paddingLeft + recyclerView.paddingRight
                val recyclerViewVerticalPadding = recyclerView.paddingTop + recyclerView.paddingBottom

                // 패딩 제거
                if (maxWidth > 0) {
                    maxWidth -= recyclerViewHorizontalPadding
                }
                if (maxHeight > 0) {
                    maxHeight -= recyclerViewVerticalPadding
                }
            }

            // NaverTodaySlotSpec 생성
            return NaverTodaySlotSpec(context, maxWidth.toFloat(), maxHeight.toFloat(), parentHorizontalMargin, titleText)
        }
    }
}
