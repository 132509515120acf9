/*
 * Lays out a splash-style native ad template and binds an ad's assets to it. Construction inflates
 * the layout and caches the ad-choices, icon and media child views. bind colors the background,
 * shows or hides the icon, and hands the three views to the GfpNativeAdView. The media view's
 * width is set later, in a posted task, from the parent's laid-out height and the media aspect
 * ratio. Factory builds instances from a Context.
 */
package com.naver.gfpsdk.mediation.nativetemplate

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.naver.gfpsdk.GfpAdChoicesView
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.R
import com.naver.gfpsdk.mediation.NativeAssetProvider
import com.naver.gfpsdk.mediation.NativeTemplateAdView

class SplashNativeTemplateAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr), NativeTemplateAdView {

    private val adChoicesView: GfpAdChoicesView
    private val iconView: ImageView
    private val mediaView: GfpMediaView

    init {
        // Inflating with attachToRoot true makes the layout's views children of this view, so the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__splash_native_template_ad_view, this, true)
        adChoicesView = findViewById(R.id.ad_choices)
        iconView = findViewById(R.id.ad_icon)
        mediaView = findViewById(R.id.ad_media)
    }

    override fun bind(nativeAdView: GfpNativeAdView, nativeAssetProvider: NativeAssetProvider, renderingOptions: NativeTemplateAdView.RenderingOptions) {
        // Falls back to white when there is no style option or it yields no color.
        val background = nativeAssetProvider.adStyleOption?.getBackgroundColor(context) ?: Color.WHITE
        setBackgroundColor(background)

        nativeAssetProvider.icon?.let {
            iconView.visibility = View.VISIBLE
            iconView.setImageDrawable(it.drawable)
            nativeAdView.iconView = iconView
        } ?: run {
            iconView.visibility = View.GONE
        }

        val videoAspectRatio = renderingOptions.mediaData.aspectRatio
        // Posted so the height is read after layout; before layout it can be 0, which would give a
        // width of 0.
        post {
            updateMediaViewWidth(this, videoAspectRatio)
        }
        adChoicesView.visibility = GONE
        nativeAdView.adChoicesView = adChoicesView
        nativeAdView.mediaView = mediaView
    }

    private fun updateMediaViewWidth(parentView: View, videoAspectRatio: Float) {
        // The media view takes a fixed share of the parent's height and its width follows the aspect ratio.
        val calculatedHeight = (parentView.height * DEFAULT_MEDIA_HEIGHT_WEIGHT).toInt()
        // For example, a parent height of 1000 gives a height of 450, and a ratio of 1.5 gives a
        // width of 675; toInt drops any fraction.
        val calculatedWidth = (calculatedHeight * videoAspectRatio).toInt()
        val params = mediaView.layoutParams
        params.width = calculatedWidth
        mediaView.layoutParams = params
    }
        companion object {
    private const val DEFAULT_MEDIA_HEIGHT_WEIGHT = 0.45f
}

    override fun onUserShowInterestChanged(
        showInterest: Boolean,
        nativeAssetProvider: NativeAssetProvider,
        renderingOptions: NativeTemplateAdView.RenderingOptions,
    ) {
    }

    class Factory : NativeTemplateAdView.Factory {
        override fun create(context: Context): NativeTemplateAdView = SplashNativeTemplateAdView(context)
    }
}
