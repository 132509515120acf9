/*
 * Lays out a native ad template by inflating one fixed layout, filling it from a
 * NativeAssetProvider and registering each filled view with the GfpNativeAdView passed to bind.
 * Every color and the badge come from resource pairs chosen by RenderingOptions.isDarkMode. The
 * call-to-action area can switch to an "inverted" color scheme: onUserShowInterestChanged stores
 * the new flag, cancels any running animation, then either animates to the inverted colors over
 * 500 ms or applies the plain colors at once. Cancelling an animation always ends with
 * applyColorState, so the colors settle on whatever the stored flag says.
 */
package com.naver.gfpsdk.mediation

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.naver.ads.ui.NasFrameLayout
import com.naver.gfpsdk.GfpAdChoicesView
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.Image
import com.naver.gfpsdk.R
import com.naver.gfpsdk.mediation.NativeTemplateAdView.RenderingOptions

/**
 * Usable both from XML, through the JvmOverloads constructors, and from code through Factory,
 * which passes only a context.
 */
class DefaultNativeTemplateAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), NativeTemplateAdView {
    private val adIconContainer: NasFrameLayout
    private val iconView: ImageView
    private val titleView: TextView
    private val badgeView: ImageView
    private val adChoicesView: GfpAdChoicesView
    private val mediaView: GfpMediaView
    private val bodyView: TextView
    private val callToActionContainer: NasFrameLayout
    private val callToActionView: TextView
    private val callToActionArrow: ImageView
    /**
     * Latest value given to onUserShowInterestChanged; applyColorState reads it to choose between
     * the inverted and the plain call-to-action colors.
     */
    private var userShowInterest = false
    /**
     * The AnimatorSet started by the last interest animation, kept so a later state change can
     * cancel it; it stays set after the animation finishes.
     */
    private var interestAnimator: Animator? = null

    init {
        // Inflates with this view as the root, so the layout's children become children of this
        // ConstraintLayout; the findViewById lookups below depend on that happening first.
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__default_native_template_ad_view, this)
        adIconContainer = findViewById(R.id.ad_icon_container)
        iconView = findViewById(R.id.ad_icon)
        titleView = findViewById(R.id.ad_title_advertiser)
        badgeView = findViewById(R.id.ad_badge)
        adChoicesView = findViewById(R.id.ad_choices_view)
        mediaView = findViewById(R.id.ad_media)
        bodyView = findViewById(R.id.ad_body)
        callToActionContainer = findViewById(R.id.ad_call_to_action_container)
        callToActionView = findViewById(R.id.ad_call_to_action)
        callToActionArrow = findViewById(R.id.ad_call_to_action_arrow)
    }

    /**
     * Applies the theme colors and fills the title, body, call-to-action and icon, hiding any
     * block whose asset is null and registering only the shown views with nativeAdView; the
     * AdChoices and media views are always registered.
     */
    override fun bind(
        nativeAdView: GfpNativeAdView,
        nativeAssetProvider: NativeAssetProvider,
        renderingOptions: RenderingOptions
    ) {
        setBackgroundColor(
            getBackgroundColor(renderingOptions)
        )

        val headline = nativeAssetProvider.title
        val advertiser = nativeAssetProvider.advertiserName

        // Hidden first, so when neither a headline nor an advertiser name exists the title view
        // stays hidden, even on a view that was bound before.
        titleView.visibility = View.GONE
        if (headline != null || advertiser != null) {
            titleView.visibility = View.VISIBLE
            titleView.setTextColor(getAdvertiserFontColor(renderingOptions))
            // The headline wins when both exist; for example, with a null title and advertiser
            // "Shop", the view shows "Shop" and is registered as advertiserView rather than
            // titleView.
            titleView.text = headline ?: advertiser
            if (headline != null) {
                nativeAdView.titleView = titleView
            } else {
                nativeAdView.advertiserView = titleView
            }
        }

        // The badge drawable is set on every bind, whatever assets are present.
        badgeView.setImageDrawable(
            getBadgeDrawable(renderingOptions)
        )

        val body: String? = nativeAssetProvider.body
        if (body != null) {
            bodyView.visibility = View.VISIBLE
            bodyView.setTextColor(getBodyFontColor(renderingOptions))
            bodyView.text = body
            nativeAdView.bodyView = bodyView
        } else {
            bodyView.visibility = View.GONE
        }

        val callToAction: String? = nativeAssetProvider.callToAction
        // The container, not just the text view, gets the background, border and registration, so
        // the call-to-action view handed to nativeAdView is the whole container including the
        // arrow.
        if (callToAction != null) {
            callToActionContainer.visibility = View.VISIBLE
            callToActionContainer.setBackgroundColor(
                getCallToActionBackgroundColor(renderingOptions)
            )
            callToActionContainer.setBorderColor(
                getCallToActionBorderColor(renderingOptions)
            )
            // The arrow is colored through its background tint; the animation and applyColorState
            // change that same property.
            callToActionArrow.backgroundTintList = ColorStateList.valueOf(
                getCallToActionArrowColor(renderingOptions)
            )
            callToActionView.setTextColor(getCallToActionFontColor(renderingOptions))
            callToActionView.text = callToAction
            nativeAdView.callToActionView = callToActionContainer
        } else {
            callToActionContainer.visibility = View.GONE
        }

        val icon: Image? = nativeAssetProvider.icon
        // The whole icon container is shown or hidden, not only the image view.
        if (icon != null) {
            adIconContainer.visibility = View.VISIBLE
            iconView.setImageDrawable(icon.drawable)
            nativeAdView.iconView = iconView
        } else {
            adIconContainer.visibility = View.GONE
        }

        // Registered with no asset check.
        nativeAdView.adChoicesView = adChoicesView
        nativeAdView.mediaView = mediaView
    }

    /**
     * The flag must be stored before cancel(): cancelling fires onAnimationCancel, which calls
     * applyColorState, and that reads userShowInterest. When interest turns on during a running
     * animation, the colors snap to inverted and a new animation then runs again from the plain
     * colors.
     */
    override fun onUserShowInterestChanged(
        showInterest: Boolean,
        nativeAssetProvider: NativeAssetProvider,
        renderingOptions: RenderingOptions
    ) {
        userShowInterest = showInterest
        interestAnimator?.cancel()
        if (showInterest) {
            startInterestAnimation(nativeAssetProvider, renderingOptions)
        } else {
            applyColorState(nativeAssetProvider, renderingOptions)
        }
    }

    private fun startInterestAnimation(nativeAssetProvider: NativeAssetProvider, renderingOptions: RenderingOptions) {
        // From the themed plain color to the highlighted color, which may come from the ad's own
        // call-to-action option.
        val containerAnimator = ValueAnimator.ofArgb(
            getCallToActionBackgroundColor(renderingOptions),
            getInvertedCallToActionBackgroundColor(nativeAssetProvider)
        )
        // All three animators use the same 500 ms, so background, text and arrow change in step.
        containerAnimator.duration = 500
        containerAnimator.addUpdateListener {
            callToActionContainer.setBackgroundColor(it.animatedValue as Int)
        }

        val callToActionFontAnimator = ValueAnimator.ofArgb(
            getCallToActionFontColor(renderingOptions),
            getInvertedCallToActionFontColor()
        )
        callToActionFontAnimator.duration = 500
        callToActionFontAnimator.addUpdateListener {
            callToActionView.setTextColor(it.animatedValue as Int)
        }

        val callToActionArrowAnimator = ValueAnimator.ofArgb(
            getCallToActionArrowColor(renderingOptions),
            getInvertedCallToActionArrowColor()
        )
        callToActionArrowAnimator.duration = 500
        callToActionArrowAnimator.addUpdateListener {
            callToActionArrow.backgroundTintList = ColorStateList.valueOf(it.animatedValue as Int)
        }

        interestAnimator = AnimatorSet().apply {
            // The three color animators run at the same time; the set is stored so the next state
            // change can cancel it.
            playTogether(containerAnimator, callToActionFontAnimator, callToActionArrowAnimator)
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}

                // Only cancellation applies a final state; a normal end already leaves the last
                // animated values in place. The provider and options used here are the ones
                // captured when this animation started.
                override fun onAnimationCancel(animation: Animator) {
                    applyColorState(nativeAssetProvider, renderingOptions)
                }
            })
            start()
        }
    }

    /**
     * Sets the three call-to-action colors at once, with no animation: inverted colors while
     * userShowInterest is true, themed plain colors otherwise.
     */
    private fun applyColorState(nativeAssetProvider: NativeAssetProvider, renderingOptions: RenderingOptions) {
        if (userShowInterest) {
            callToActionContainer.setBackgroundColor(getInvertedCallToActionBackgroundColor(nativeAssetProvider))
            callToActionView.setTextColor(getInvertedCallToActionFontColor())
            callToActionArrow.backgroundTintList = ColorStateList.valueOf(
                getInvertedCallToActionArrowColor()
            )
        } else {
            callToActionContainer.setBackgroundColor(getCallToActionBackgroundColor(renderingOptions))
            callToActionView.setTextColor(getCallToActionFontColor(renderingOptions))
            callToActionArrow.backgroundTintList = ColorStateList.valueOf(
                getCallToActionArrowColor(renderingOptions)
            )
        }
    }

    /**
     * This getter and the ones below share one rule: a dark resource when isDarkMode is set, a
     * light one otherwise.
     */
    @ColorInt
    private fun getBackgroundColor(
        renderingOptions: RenderingOptions
    ): Int =
        if (renderingOptions.isDarkMode) {
            ContextCompat.getColor(context, R.color.gfp__ad__native_template_background_color_dark)
        } else {
            ContextCompat.getColor(context, R.color.gfp__ad__native_template_background_color_light)
        }

    @ColorInt
    private fun getAdvertiserFontColor(
        renderingOptions: RenderingOptions
    ): Int =
        if (renderingOptions.isDarkMode) {
            ContextCompat.getColor(context, R.color.gfp__ad__native_template_advertiser_font_color_dark)
        } else {
            ContextCompat.getColor(context, R.color.gfp__ad__native_template_advertiser_font_color_light)
        }

    private fun getBadgeDrawable(
        renderingOptions: RenderingOptions
    ): Drawable? =
        if (renderingOptions.isDarkMode) {
            ContextCompat.getDrawable(context, R.drawable.gfp__ad__ad_badge_dark)
        } else {
            ContextCompat.getDrawable(context, R.drawable.gfp__ad__ad_badge_light)
        }

    @ColorInt
    private fun getBodyFontColor(
        renderingOptions: RenderingOptions
    ): Int =
        if (renderingOptions.isDarkMode) {
            ContextCompat.getColor(context, R.color.gfp__ad__native_template_body_font_color_dark)
        } else {
            ContextCompat.getColor(context, R.color.gfp__ad__native_template_body_font_color_light)
        }

    @ColorInt
    private fun getCallToActionBackgroundColor(
        renderingOptions: RenderingOptions
    ) = if (renderingOptions.isDarkMode) {
        ContextCompat.getColor(context, R.color.gfp__ad__native_template_cta_background_color_dark)
    } else {
        ContextCompat.getColor(context, R.color.gfp__ad__native_template_cta_background_color_light)
    }

    /**
     * Uses the highlighted background color from callToActionWithOption; if that option is
     * missing, or it yields no color, the inverted color resource is used instead.
     */
    @ColorInt
    private fun getInvertedCallToActionBackgroundColor(nativeAssetProvider: NativeAssetProvider): Int {
        val ctaWithOption = nativeAssetProvider.callToActionWithOption ?: return ContextCompat.getColor(context, R.color.gfp__ad__native_template_cta_background_color_inverted)
        return ctaWithOption.getHighlightedBgColor(context) ?: ContextCompat.getColor(context, R.color.gfp__ad__native_template_cta_background_color_inverted)
    }

    @ColorInt
    private fun getCallToActionBorderColor(
        renderingOptions: RenderingOptions
    ) =
        if (renderingOptions.isDarkMode) {
            ContextCompat.getColor(context, R.color.gfp__ad__native_template_cta_border_color_dark)
        } else {
            ContextCompat.getColor(context, R.color.gfp__ad__native_template_cta_border_color_light)
        }

    @ColorInt
    private fun getCallToActionFontColor(
        renderingOptions: RenderingOptions
    ) =
        if (renderingOptions.isDarkMode) {
            ContextCompat.getColor(context, R.color.gfp__ad__native_template_cta_font_color_dark)
        } else {
            ContextCompat.getColor(context, R.color.gfp__ad__native_template_cta_font_color_light)
        }

    /**
     * The inverted font and arrow colors ignore dark mode; only the inverted background can vary,
     * and only per ad.
     */
    @ColorInt
    private fun getInvertedCallToActionFontColor() =
        ContextCompat.getColor(context, R.color.gfp__ad__native_template_cta_font_color_inverted)

    @ColorInt
    private fun getCallToActionArrowColor(
        renderingOptions: RenderingOptions
    ) =
        if (renderingOptions.isDarkMode) {
            ContextCompat.getColor(context, R.color.gfp__ad__native_template_cta_arrow_color_dark)
        } else {
            ContextCompat.getColor(context, R.color.gfp__ad__native_template_cta_arrow_color_light)
        }

    @ColorInt
    private fun getInvertedCallToActionArrowColor() =
        ContextCompat.getColor(context, R.color.gfp__ad__native_template_cta_arrow_color_inverted)

    /**
     * Creates a view with only a context, so the attrs and defStyleAttr defaults apply.
     */
    internal class Factory : NativeTemplateAdView.Factory {
        override fun create(context: Context): NativeTemplateAdView {
            return DefaultNativeTemplateAdView(context)
        }
    }
}
