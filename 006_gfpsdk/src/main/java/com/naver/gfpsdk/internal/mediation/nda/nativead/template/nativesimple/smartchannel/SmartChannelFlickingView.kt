/*
 * Renders a smart-channel slot ad as a square media area with a product title to its right, sized
 * and placed from the SmartChannelLayout held as the base view's aspectRatioCase. The companion
 * create builds that layout from the parent view group and the resolved ad. renderTemplate binds
 * the media and the title to the GfpNativeAdView. The children are then measured from the layout's
 * pixel values before onLayout places them, and if aspectRatioCase is null neither step does
 * anything.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead.template.nativesimple.smartchannel

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.naver.ads.ui.NasFrameLayout
import com.naver.ads.ui.NasTextView
import com.naver.ads.util.MeasureUtils
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.internal.mediation.nativead.SlotResolvedAd
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.SlotNativeTemplateView
import com.naver.gfpsdk.mediation.nda.R

internal class SmartChannelFlickingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SlotNativeTemplateView<SmartChannelLayout>(
    context, attrs, defStyleAttr
), DensityConverter {

    private val mediaContainer: NasFrameLayout
    private val mediaView: GfpMediaView
    private val productTextView: NasTextView

    init {
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__smart_channel_flicking_view, this)

        mediaContainer = findViewById(R.id.gfp__ad__media_container)
        mediaView = findViewById(R.id.gfp__ad__media)
        productTextView = findViewById(R.id.gfp__ad__product)
    }

    override fun renderTemplate(
        nativeAdView: GfpNativeAdView,
        resolvedAdForTemplate: SlotResolvedAd,
        isDarkMode: Boolean,
        isMediaOverlayDimEnabled: Boolean
    ) {
        with(nativeAdView) {
            this.mediaView = this@SmartChannelFlickingView.mediaView
            // The title view stays hidden and unregistered unless the ad has a "title" text asset,
            // so an ad without one shows only media.
            productTextView.isVisible = false

            resolvedAdForTemplate.getTextAsset("title")?.let { titleResource ->
                productTextView.isVisible = true
                productTextView.text = titleResource.text
                val textColorRes = if (isDarkMode) {
                    R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_dark
                } else {
                    R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_light
                }
                productTextView.setTextColor(productTextView.getColorCompat(textColorRes))
                titleView = productTextView
            }
        }
    }

    override fun measureAllChildrenWithRatio(width: Int, height: Int) {
        aspectRatioCase?.run {
            val mediaSize = this.mediaSize.toInt()
            MeasureUtils.measureExactly(mediaContainer, mediaSize, mediaSize)

            val productWidthPx = this.textWidth.toInt()
            val productHeightPx = this.productHeight.toInt()
            val productLines = this.lineCount

            // Set text size and max lines based on calculated values
            productTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize)
            // maxLines comes from the layout's lineCount, which is at most 2, so a title that
            // wrapped further during the layout's measurement is cut to two lines here.
            productTextView.maxLines = productLines

            MeasureUtils.measureExactly(productTextView, productWidthPx, productHeightPx)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        aspectRatioCase?.run {
            layoutChild(
                mediaContainer,
                (this.mediaLeftMargin).toInt(),
                (this.topMargin).toInt(),
            )

            // The text starts spacing pixels after the media's right edge, which layoutChild has
            // just set, so the media must be placed first.
            val productLeft = (mediaContainer.right + this.spacing).toInt()
            // Centers the text vertically on the media: with a media bottom of 188 and a height of
            // 158, the center is 109, so text 44 px tall gets a top of 87.
            val productTop = mediaContainer.bottom - mediaContainer.measuredHeight / 2 - productTextView.measuredHeight / 2
            layoutChild(productTextView, productLeft, productTop)
        }
    }

    override fun getAccessibilityLabel(): CharSequence? {
        return getVisibleText(productTextView)
    }

    companion object {
        @JvmStatic
        fun create(viewGroup: ViewGroup, resolvedAd: SlotResolvedAd): SmartChannelLayout {
            return SmartChannelLayout.create(viewGroup, resolvedAd)
        }
    }
}
