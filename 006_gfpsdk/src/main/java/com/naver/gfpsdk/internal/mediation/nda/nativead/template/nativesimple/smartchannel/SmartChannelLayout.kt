/*
 * Computes every size a smart-channel slot needs from the parent view group's measured size and
 * the ad's title text. The init block derives a scale from the height and a base width from the
 * width. It then works out pixel margins, the square media side and the text size. Last, it runs
 * the title through a StaticLayout to get its line count and width, which the view reads to
 * measure and lay out its children. init sets these values only once, so they do not follow later
 * changes to the parent's size.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead.template.nativesimple.smartchannel

import android.content.Context
import android.text.TextPaint
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import com.naver.ads.ui.NasTextView
import com.naver.ads.util.DeviceUtils
import com.naver.ads.util.TextViewUtils
import com.naver.gfpsdk.internal.mediation.nativead.SlotResolvedAd
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.SlotNativeTemplateView

internal class SmartChannelLayout(
    viewGroup: ViewGroup,
    val indexInSlots: Int,
    val productText: String
) : SlotNativeTemplateView.AspectRatioCase {

    private val visible = true

    var lineCount: Int = 1

    override var scale: Float = 1f

    /**
     * Parent height in dp, capped at 100; an unmeasured parent counts as the full 100.
     */
    private val measuredHeight = if (viewGroup.measuredHeight > 0) {
        DeviceUtils.pixelsToDpAsFloat(viewGroup.context, viewGroup.measuredHeight)
            .coerceAtMost(MAX_HEIGHT_DP)
    } else {
        MAX_HEIGHT_DP
    }

    /**
     * Parent width in dp without its horizontal margins; if the parent is unmeasured, this falls
     * back to the screen width, or to 0 when that is null.
     */
    private val measuredWidth = if (viewGroup.measuredWidth > 0) {
        DeviceUtils.pixelsToDpAsFloat(
            viewGroup.context,
            viewGroup.measuredWidth
                    - ((viewGroup.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0)
                    - ((viewGroup.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0)
        )
    } else {
        DeviceUtils.getScreenWidth(viewGroup.context)?.toFloat() ?: 0f
    }

    private val baseWidthDp: Float

    var textWidth = 0f
    var mediaLeftMargin = 0f
    var endGap = 0f
    var mediaSize = 0f
    var productHeight = 0f
    var topMargin = 0f
    var textSize = 0f
    var spacing = 0f

    init {
        val heightRatio = measuredHeight / HEIGHT_RATIO_BASE_DP
        // Example: a 60 dp parent gives 60 / 80 = 0.75, while any height of 80 dp or more gives 1,
        // since ratioLimits caps the ratio at 1.
        scale = ratioLimits(heightRatio)
        // Example at scale 1: a 360 dp width has a title offset of 126, giving 234 dp. A 600 dp
        // width has an offset of 0, so the base is 24 + 240 = 264 dp, or 260 for slot index 1.
        baseWidthDp = if (titleOffset(measuredWidth, scale) > 0) {
            measuredWidth - titleOffset(measuredWidth, scale)
        } else {
            (gapWidth(measuredWidth, scale) + MAX_TEXT_WIDTH_DP) * scale
        }

        mediaLeftMargin =
            DeviceUtils.dpToPixelsAsFloat(viewGroup.context, mediaStartMargin() * scale)
        endGap =
            DeviceUtils.dpToPixelsAsFloat(
                viewGroup.context,
                gapWidth(measuredWidth, scale) * scale
            )
        // The media side is the parent height minus the top and bottom margins; at density 1 and
        // scale 1, an 80 dp parent gives 80 - 22 = 58 px.
        mediaSize =
            DeviceUtils.dpToPixelsAsFloat(viewGroup.context, measuredHeight) -
                    DeviceUtils.dpToPixelsAsFloat(viewGroup.context, MARGIN_DP * scale * 2)
        topMargin = DeviceUtils.dpToPixelsAsFloat(viewGroup.context, MARGIN_DP * scale)
        spacing =
            DeviceUtils.dpToPixelsAsFloat(viewGroup.context, SUBTITLE_MARGIN_DP * scale)
        // availableTextWidth reads mediaSize, mediaLeftMargin and endGap, so it must run after
        // they are set above.
        var width = availableTextWidth(viewGroup.context) * scale

        textSize = DeviceUtils.dpToPixelsAsFloat(
            viewGroup.context,
            scale * TITLE_TEXT_SIZE_DP
        )

        val textParams = TextViewUtils.toTextMeasurementParams(
            NasTextView(viewGroup.context)
        )
        val contentPaint = TextPaint()
        contentPaint.textSize = textSize

        val textLayout = TextViewUtils.getStaticLayout(
            textParams.copy(
                textPaint = contentPaint, width = width.toInt()
            ), productText
        )

        lineCount = textLayout.lineCount.coerceAtMost(2)

        // The line count ignores lines past the second. For two lines, the width shrinks to the
        // wider of the two lines as drawn, so the text box fits the wrapped title rather than the
        // whole available width.
        if (lineCount == 2) {
            width =
                (textLayout.getLineMax(0).coerceAtLeast(textLayout.getLineMax(1)))
        }

        textWidth = width
        // The box height is 16 dp times scale for one line and 32 dp times scale for two.
        productHeight = DeviceUtils.dpToPixelsAsFloat(
            viewGroup.context,
            (if (lineCount == 2) LARGE_TEXT_SIZE_DP else TEXT_SIZE_DP) * scale
        )
    }

    // Width left for the product text after the media and both side gaps, in pixels.
    fun availableTextWidth(context: Context): Float {
        // Negative results are clamped to 0, for example when a parent under 50 dp wide makes
        // baseWidthDp negative through the title offset of 50.
        return (DeviceUtils.dpToPixelsAsFloat(context, baseWidthDp - SUBTITLE_MARGIN_DP) -
                mediaSize - mediaLeftMargin - endGap).coerceAtLeast(0f)
    }

    override val baseWidth: Float get() {
        return baseWidthDp
    }

    override val baseHeight: Float get() {
        return measuredHeight
    }

    private fun ratioLimits(ratio: Float): Float {
        // Zero, negative or NaN ratios fall back to 1, so every size keeps its full value.
        return if (ratio <= 0 || ratio.isNaN())
            1f
        else ratio.coerceAtMost(1f)
    }

    @VisibleForTesting
    internal fun gapWidth(measuredWidth: Float, scale: Float): Float =
        when {
            indexInSlots == 1 -> LARGE_GAP_DP
            measuredWidth < (WIDE_LAYOUT_THRESHOLD_DP * scale) -> SMALL_GAP_DP
            else -> DEFAULT_PADDING_DP
        }

    @VisibleForTesting
    internal fun titleOffset(measuredWidth: Float, scale: Float): Float =
        when {
            // Thresholds are in dp; at 550 dp times scale or wider, no offset applies and the base
            // width comes from the fixed 240 dp text width instead.
            measuredWidth <= 250 -> 50f
            measuredWidth <= 320f -> 100f
            measuredWidth < (WIDE_LAYOUT_THRESHOLD_DP * scale) -> 126f
            else -> 0f
        }

    @VisibleForTesting
    internal fun mediaStartMargin(): Float {
        return when {
            // Only the slot at index 0 gets a leading media margin.
            indexInSlots == 0 -> LARGE_GAP_DP
            else -> 0f
        }
    }

    override val isExtraHeightScaled: Boolean get() {
        // visible is a constant true, so this always reports true.
        return visible
    }

    companion object {
        const val MAX_TEXT_WIDTH_DP = 240f
        const val LARGE_GAP_DP = 20f
        const val SMALL_GAP_DP = 16f
        const val DEFAULT_PADDING_DP = 24f
        const val WIDE_LAYOUT_THRESHOLD_DP = 550f
        const val MAX_HEIGHT_DP = 100f
        const val HEIGHT_RATIO_BASE_DP = 80f
        const val MARGIN_DP = 11f
        const val TEXT_SIZE_DP = 16f
        const val LARGE_TEXT_SIZE_DP = 32f
        const val TITLE_TEXT_SIZE_DP = 14f
        const val SUBTITLE_MARGIN_DP = 12f

        @JvmStatic
        fun create(
            viewGroup: ViewGroup,
            resolvedAd: SlotResolvedAd,
        ): SmartChannelLayout {
            // The slot position becomes indexInSlots, and a missing title becomes an empty string.
            return SmartChannelLayout(
                viewGroup,
                resolvedAd.slotPosition,
                resolvedAd.getTextAsset("title")?.text.orEmpty()
            )
        }
    }
}
