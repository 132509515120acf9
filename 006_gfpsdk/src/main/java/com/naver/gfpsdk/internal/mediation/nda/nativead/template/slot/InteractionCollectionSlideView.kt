/*
 * Shows a slot native ad as a single media view inside a container. The companion always picks the
 * DEFAULT case, whose base width and height are both 393dp. Measuring scales that square base by
 * the smaller of the available width and height ratios and sizes the container exactly. Layout
 * then centers the container horizontally. renderTemplate binds the media view and sets its
 * description, which getAccessibilityLabel reads back.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import com.naver.ads.ui.NasFrameLayout
import com.naver.ads.util.MeasureUtils
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.internal.mediation.nativead.SlotResolvedAd
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.SlotNativeTemplateView.AspectRatioCase
import com.naver.gfpsdk.mediation.nda.R
import kotlin.math.roundToInt

internal class InteractionCollectionSlideView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : SlotNativeTemplateView<InteractionCollectionSlideView.InteractionCollectionSlideCase>(context, attrs, defStyleAttr),
    DensityConverter
{
    companion object InteractionCollectionSlideCaseResolver {
        private val TAG = InteractionCollectionSlideView::class.java.simpleName

        private const val SLIDE_BASE_WIDTH_DP    = 393f

        // --- Slide Aspect Ratio ---
        private const val SLIDE_MIN_WIDTH_DP     = 393f
        private const val SLIDE_MAX_WIDTH_DP     = 393f
        private const val SLIDE_DEFAULT_WIDTH_DP = 393f

        @JvmStatic
        fun create(viewGroup: ViewGroup, resolvedAd: SlotResolvedAd): InteractionCollectionSlideCase {

            return InteractionCollectionSlideCase.DEFAULT

        }

    }

    enum class InteractionCollectionSlideCase(
        override val baseHeight: Float,
    ) : AspectRatioCase {

        DEFAULT(
            SLIDE_BASE_WIDTH_DP
        );

        override val baseWidth: Float = SLIDE_BASE_WIDTH_DP

        override val isExtraHeightScaled: Boolean = true
    }

    private val mediaContainer: NasFrameLayout
    private val media: GfpMediaView

    override val baseWidthInDp: Float = SLIDE_BASE_WIDTH_DP

    init {
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__interaction_collection_slide_view, this)
        mediaContainer = findViewById(R.id.media_container)
        media = findViewById(R.id.media)
    }

    // Scales the base to fit the given space. For example, at density 2 the base is 786px; a
    // 786x600 space gives a scale of min(1, 0.763) = 0.763, so the container becomes a 600x600
    // square.
    override fun measureAllChildrenWithRatio(width: Int, height: Int) {

        val scale = calculateScale(width, height)

        val containerWidth = scaledSize(SLIDE_BASE_WIDTH_DP, scale). roundToInt()
        val containerHeight = scaledSize(SLIDE_BASE_WIDTH_DP, scale). roundToInt()

        MeasureUtils.measureExactly(mediaContainer, containerWidth, containerHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Centers the container horizontally at the top. For example, a 1080px view with a 600px
        // container gives an offset of 240. The offset is clamped to 0 when the container is wider
        // than the view.
        val xOffset = offsetFor(measuredWidth, mediaContainer.measuredWidth)
        mediaContainer.layoutAt(xOffset, 0)
    }

    @SuppressLint("SetTextI18n")
    override fun renderTemplate(
        nativeAdView: GfpNativeAdView,
        resolvedAdForTemplate: SlotResolvedAd,
        isDarkMode: Boolean,
        isMediaOverlayDimEnabled: Boolean
    ) {
        // If there is no main_image asset, the media's content description is set to null.
        val image = resolvedAdForTemplate.getImageAsset("main_image")

        nativeAdView.mediaView = media
        media.contentDescription = image?.let { getImageAdDescription(it) }
    }

    override fun getAccessibilityLabel(): CharSequence {
        // Skips a null or blank description, so this returns an empty string when the media has
        // none.
        return listOf(
            media.contentDescription
        ).filterNot { it.isNullOrBlank() }.joinToString(" ")
    }

    // Taking the smaller ratio keeps the scaled square inside both the available width and height.
    private fun calculateScale(width: Int, height: Int): Float {
        return minOf(
            width.toFloat() / baseWidthInPixels,
            height.toFloat() / baseHeightInPixels,
        )
    }

    private fun offsetFor(
        viewWidth: Int,
        mediaWidth: Int,
    ): Int = ((viewWidth - mediaWidth) / 2f).toInt().coerceAtLeast(0)

    private fun scaledSize(
        size: Float,
        scaleFactor: Float,
    ): Float = dpToPx(size) * scaleFactor
}
