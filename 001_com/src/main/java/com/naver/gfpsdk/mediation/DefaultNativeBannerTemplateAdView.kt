/*
 * Lays out a native banner ad from a fixed layout and fills it from a NativeAssetProvider. The
 * constructor inflates the layout into this ConstraintLayout and caches its child views; bind then
 * sets text, images and light or dark colours from RenderingOptions.isDarkMode and registers each
 * filled view on the GfpNativeAdView. Construction must come first, since bind only uses the
 * cached views. The nested Factory lets callers get instances through the
 * NativeTemplateAdView.Factory interface.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.naver.ads.ui.NasImageView
import com.naver.gfpsdk.GfpAdChoicesView
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.R
import com.naver.gfpsdk.mediation.NativeTemplateAdView.RenderingOptions

class DefaultNativeBannerTemplateAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), NativeTemplateAdView {

    /**
     * Each public field is a child of the inflated layout, assigned once in init and non-null by
     * Kotlin typing, so its layout id must exist and be of a matching view type.
     */
    @JvmField
    val iconView: NasImageView
    @JvmField
    val titleAdvertiserView: TextView
    @JvmField
    val bodyView: TextView
    @JvmField
    val badgeView: ImageView
    @JvmField
    val adChoicesView: GfpAdChoicesView
    @JvmField
    val callToActionContainer: ViewGroup
    @JvmField
    val callToActionText: TextView
    @JvmField
    val callToActionArrow: ImageView

    /**
     * Inflating with this as root attaches the layout's views here, so the findViewById calls
     * below can reach them.
     */
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.gfp__ad__default_native_banner_template_ad_view, this)

        iconView = findViewById(R.id.ad_icon)
        titleAdvertiserView = findViewById(R.id.ad_title_advertiser)
        bodyView = findViewById(R.id.ad_body)
        badgeView = findViewById(R.id.ad_badge)
        adChoicesView = findViewById(R.id.ad_choices_view)
        callToActionContainer = findViewById(R.id.ad_call_to_action_container)
        callToActionText = findViewById(R.id.ad_call_to_action)
        callToActionArrow = findViewById(R.id.ad_call_to_action_arrow)
    }

    /**
     * Shows each optional asset only when the provider returns non-null and hides its view
     * otherwise, so a reused instance drops assets missing from a later ad.
     */
    override fun bind(
        nativeAdView: GfpNativeAdView,
        nativeAssetProvider: NativeAssetProvider,
        renderingOptions: NativeTemplateAdView.RenderingOptions
    ) {
        val isDarkMode = renderingOptions.isDarkMode
        val backgroundColor = if (isDarkMode) {
            ContextCompat.getColor(context, R.color.gfp__ad__native_banner_template_background_color_dark)
        } else {
            ContextCompat.getColor(context, R.color.gfp__ad__native_banner_template_background_color_light)
        }
        setBackgroundColor(backgroundColor)

        // Title takes precedence over the advertiser name in the shared text view
        val title = nativeAssetProvider.title
        val advertiser = nativeAssetProvider.advertiserName
        // Hidden first so the view stays GONE when both assets are null, even if an earlier bind
        // showed it.
        titleAdvertiserView.visibility = GONE
        if (title != null || advertiser != null) {
            titleAdvertiserView.visibility = VISIBLE
            val color = if (isDarkMode) {
                ContextCompat.getColor(context, R.color.gfp__ad__native_banner_template_advertiser_font_color_dark)
            } else {
                ContextCompat.getColor(context, R.color.gfp__ad__native_banner_template_advertiser_font_color_light)
            }
            titleAdvertiserView.setTextColor(color)
            // With title null and advertiser "Shop", the view shows "Shop" and is registered as
            // the advertiser view; when both are set, the advertiser name is neither shown nor
            // registered.
            titleAdvertiserView.text = title ?: advertiser
            if (title != null) {
                nativeAdView.titleView = titleAdvertiserView
            } else {
                nativeAdView.advertiserView = titleAdvertiserView
            }
        }

        // The badge has no null check and is set on every bind, chosen only by the dark-mode flag.
        val adBadge = if (isDarkMode) {
            ContextCompat.getDrawable(context, R.drawable.gfp__ad__ad_badge_dark)
        } else {
            ContextCompat.getDrawable(context, R.drawable.gfp__ad__ad_badge_light)
        }
        badgeView.setImageDrawable(adBadge)

        val body = nativeAssetProvider.body
        if (body != null) {
            bodyView.visibility = VISIBLE
            val color = if (isDarkMode) {
                ContextCompat.getColor(context, R.color.gfp__ad__native_banner_template_body_font_color_dark)
            } else {
                ContextCompat.getColor(context, R.color.gfp__ad__native_banner_template_body_font_color_light)
            }
            bodyView.setTextColor(color)
            bodyView.text = body
            nativeAdView.bodyView = bodyView
        } else {
            bodyView.visibility = GONE
        }

        val callToAction = nativeAssetProvider.callToAction
        if (callToAction != null) {
            // The CTA text gets the colour and string, but the whole container (text plus arrow)
            // is the view registered as the call-to-action.
            callToActionContainer.visibility = VISIBLE
            val color = if (isDarkMode) {
                ContextCompat.getColor(context, R.color.gfp__ad__native_banner_template_cta_font_color_dark)
            } else {
                ContextCompat.getColor(context, R.color.gfp__ad__native_banner_template_cta_font_color_light)
            }
            callToActionText.setTextColor(color)
            callToActionText.text = callToAction
            nativeAdView.callToActionView = callToActionContainer
        } else {
            callToActionContainer.visibility = GONE
        }

        val icon = nativeAssetProvider.icon
        // The border colour is set before the drawable, following the same dark or light choice as
        // the texts.
        if (icon != null) {
            iconView.visibility = VISIBLE
            val color = if (isDarkMode) {
                ContextCompat.getColor(context, R.color.gfp__ad__native_banner_template_icon_border_color_dark)
            } else {
                ContextCompat.getColor(context, R.color.gfp__ad__native_banner_template_icon_border_color_light)
            }
            iconView.setBorderColor(color)
            iconView.setImageDrawable(icon.getDrawable())
            nativeAdView.iconView = iconView
        } else {
            iconView.visibility = GONE
        }
        // Registered on every bind, whichever assets are present.
        nativeAdView.adChoicesView = adChoicesView
    }

    /**
     * Interest changes are ignored, so the layout keeps what bind last set.
     */
    override fun onUserShowInterestChanged(showInterest: Boolean, nativeAssetProvider: NativeAssetProvider, renderingOptions: NativeTemplateAdView.RenderingOptions) {
        // This template does not react to interest changes
    }

    /**
     * Builds an instance with only a Context; the caller must still call bind before it shows any
     * ad content.
     */
    class Factory : NativeTemplateAdView.Factory {
        override fun create(context: Context): NativeTemplateAdView {
            return DefaultNativeBannerTemplateAdView(context)
        }
    }
}
