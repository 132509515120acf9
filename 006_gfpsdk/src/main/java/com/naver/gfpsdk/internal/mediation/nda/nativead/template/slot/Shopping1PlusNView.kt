/*
 * Shows a single square image with an optional overlay badge text, as a fixed-ratio slot template
 * for a native ad. Params declares a 100x100 base size, and the companion's create returns a new
 * Params for every ad, ignoring its arguments. The 12dp corner radius is set once at construction.
 * renderTemplate binds the image, its description and the badge to the GfpNativeAdView.
 * measureAllChildrenWithRatio sizes the media box as a square from the width alone, and onLayout
 * places it at the origin.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import com.naver.ads.ui.NasFrameLayout
import com.naver.ads.ui.NasTextView
import com.naver.ads.util.MeasureUtils
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.internal.mediation.nativead.SlotResolvedAd
import com.naver.gfpsdk.mediation.nda.R
import kotlin.math.roundToInt

internal class Shopping1PlusNView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : SlotNativeTemplateView<Shopping1PlusNView.Params>(context, attrs, defStyleAttr), DensityConverter {

    private val mediaContainer: NasFrameLayout
    private val mediaView: GfpMediaView
    private val overlayBadgeView: NasTextView

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.gfp__ad__shopping_1plusn_view, this)
        mediaContainer = findViewById(R.id.media_container)
        mediaView = findViewById(R.id.media)
        overlayBadgeView = findViewById(R.id.overlay_badge)
        val cornerRadius = dpToPixelsAsFloat(cornerRadiusInDp)
        mediaContainer.setCornerRadius(cornerRadius)
    }

    override fun renderTemplate(
        nativeAdView: GfpNativeAdView,
        resolvedAdForTemplate: SlotResolvedAd,
        isDarkMode: Boolean,
        isMediaOverlayDimEnabled: Boolean,
    ) {
        nativeAdView.mediaView = mediaView

        val mainImageAsset = resolvedAdForTemplate.getImageAsset("main_image")
        // The image's alt text is used when present; otherwise the generic image-ad description
        // string resource is used, so the description is never null.
        val mainImageDescription = mainImageAsset?.altText
            ?: resources.getString(com.naver.gfpsdk.R.string.gfp__ad__native_image_ad_desc)

        mediaView.contentDescription = mainImageDescription

        val overlayBadgeTextAsset = resolvedAdForTemplate.getTextAsset(OVERLAY_BADGE_TAG)
        // The badge stays hidden unless the ad has a text asset under the overlay badge tag. When
        // it does, the same tag registers the view as an extra text view.
        overlayBadgeView.visibility = GONE
        if (overlayBadgeTextAsset != null) {
            overlayBadgeView.visibility = VISIBLE
            overlayBadgeView.text = overlayBadgeTextAsset.text
            nativeAdView.setExtraTextView(OVERLAY_BADGE_TAG, overlayBadgeView)
        }
    }

    override fun measureAllChildrenWithRatio(width: Int, height: Int) {
        // The ratio cancels back out, so mediaSize is the width up to float rounding; for example,
        // a width of 300 over a base of 200 gives 1.5, and 200 * 1.5 = 300.
        val widthRatio = width.toFloat() / baseWidthInPixels
        val mediaSize = (baseWidthInPixels * widthRatio).roundToInt()

        // The height argument is not used; the square follows the width.
        MeasureUtils.measureExactly(mediaContainer, mediaSize, mediaSize)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        mediaContainer.layoutAt(0, 0)
    }

    override fun getAccessibilityLabel(): CharSequence {
        // The label is only the image description, which renderTemplate always sets; the badge
        // text is not included.
        return mediaView.contentDescription
    }

    /**
     * isExtraHeightScaled is set to true, while extraHeight is left at whatever the interface
     * supplies.
     */
    class Params : SlotNativeTemplateView.AspectRatioCase {
        override val baseWidth = 100f
        override val baseHeight = 100f
        override val isExtraHeightScaled = true
    }

    companion object Companion {
        private val defaultSizeInDp = 100f
        private val cornerRadiusInDp = 12f

        private const val OVERLAY_BADGE_TAG = "overlaybadge"

        /**
         * Creates the fixed aspect ratio case of this template.
         *
         * @param viewGroup A parent view of this view group.
         * @param resolvedAd The resolved ad for this template.
         * @return A new aspect ratio case.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun create(viewGroup: ViewGroup, resolvedAd: SlotResolvedAd): Params {
            return Params()
        }
    }
}
