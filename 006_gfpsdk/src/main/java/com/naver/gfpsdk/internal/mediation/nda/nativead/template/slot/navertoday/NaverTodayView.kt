/*
 * Renders a slot native ad as a title above a centered media block, with a call-to-action strip
 * directly beneath the media. renderTemplate binds the assets to GfpNativeAdView and picks a light
 * or dark color theme. It also registers a visibility observer. While the view intersects, the
 * observer fades the non-highlighted CTA out over the highlighted one, and when the view stops
 * intersecting it restores full opacity. Window attach and detach pause and resume that observer,
 * and reset drops it.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.navertoday

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.VisibleForTesting
import com.naver.ads.animation.CubicBezierInterpolator
import com.naver.ads.util.MeasureUtils
import com.naver.ads.visibility.ViewObserver
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.internal.mediation.nativead.SlotResolvedAd
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.SlotNativeTemplateView
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.navertoday.NaverTodayCtaButton.Theme
import com.naver.gfpsdk.mediation.nda.R
import java.lang.ref.WeakReference

internal class NaverTodayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : SlotNativeTemplateView<NaverTodaySlotSpec>(context, attrs, defStyleAttr), DensityConverter {

    /**
     * Each theme holds only color resource ids and a CTA theme. renderTemplate resolves the text
     * color itself, while applyTo handles the CTA.
     */
    interface ColorTheme {
        @get:ColorRes
        val textColor: Int
        val ctaTheme: Theme
        @get:ColorRes
        val quoteColor: Int

        /**
         * Only the non-highlighted CTA follows the theme, because renderTemplate always sets the
         * highlighted one to dark.
         */
        fun applyTo(target: NaverTodayView) {
            with(target.ctaNotHighlighted) {
                theme = ctaTheme
            }
        }

        object LightTheme : ColorTheme {
            private val TEXT_COLOR = R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_light
            private val CTA_THEME = Theme.LIGHT
            private val QUOTE_COLOR = R.color.gfp__ad__naver_today_desc_quote_color_light

            override val textColor: Int
                get() = TEXT_COLOR
            override val ctaTheme: Theme
                get() = CTA_THEME
            override val quoteColor: Int
                get() = QUOTE_COLOR
        }

        object DarkTheme : ColorTheme {
            private val TEXT_COLOR = R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_dark
            private val CTA_THEME = Theme.DARK
            private val QUOTE_COLOR = R.color.gfp__ad__naver_today_desc_quote_color_dark

            override val textColor: Int
                get() = TEXT_COLOR
            override val ctaTheme: Theme
                get() = CTA_THEME
            override val quoteColor: Int
                get() = QUOTE_COLOR
        }
    }

    private val mediaContainer by lazy { findViewById<FrameLayout>(R.id.media_container) }
    val media by lazy { findViewById<GfpMediaView>(R.id.media) }
    private val title by lazy { findViewById<TextView>(R.id.title) }
    private val ctaContainer by lazy { findViewById<ViewGroup>(R.id.gfp__ad__naver_today_cta_container) }
    private val ctaNotHighlighted by lazy { findViewById<NaverTodayCtaButton>(R.id.gfp__ad__naver_today_cta_not_highlighted) }
    private val ctaHighlighted by lazy { findViewById<NaverTodayCtaButton>(R.id.gfp__ad__naver_today_cta_highlighted) }

    private var viewObserver: ViewObserver? = null
    /**
     * Runs alpha from 1 to 0 in 400 ms, and every frame writes the current value straight onto the
     * non-highlighted CTA.
     */
    private val animator = ValueAnimator.ofFloat(1.0f, 0.0f).apply {
        duration = 400L
        interpolator = CubicBezierInterpolator.EASE_IN
        addUpdateListener {
            ctaNotHighlighted.alpha = it.animatedValue as Float
        }
    }

    init {
        inflate(context, R.layout.gfp__ad__naver_today_view, this)
    }

    override fun reset() {
        super.reset()
        // Disconnecting, rather than only unobserving, means a later attach will not revive an
        // observer from the previous ad.
        viewObserver?.disconnect()
        viewObserver = null
    }

    /**
     * Stops observing and freezes the fade while off-window. onAttachedToWindow resumes the same
     * observer object.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewObserver?.unobserve()
        animator.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewObserver?.observe()
    }

    override fun measureAllChildrenWithRatio(width: Int, height: Int) {
        // If aspectRatioCase is null, no child is measured here.
        aspectRatioCase?.apply {
            MeasureUtils.measureExactly(mediaContainer, maxWidth.toInt(), mediaHeight.toInt())
            ctaNotHighlighted.applyLayout(this)
            ctaHighlighted.applyLayout(this)
            MeasureUtils.measureExactly(ctaContainer, maxWidth.toInt(), indicatorAreaHeight)
            title.maxLines = titleLineCount
            MeasureUtils.measureExactly(title, contentWidth, titleHeight.toInt())
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        title.layoutAt(aspectRatioCase?.horizontalPadding ?: 0, 0)
        // Centers the media horizontally. For example, a width of 400 with 16 padding on each side
        // and 300 of media gives (400 - 32 - 300) / 2 = 34.
        val mediaLeft = (measuredWidth - paddingLeft - paddingRight - mediaContainer.measuredWidth) / 2
        // Places the media so that the media and the CTA strip together end at the bottom of the
        // padded height.
        val mediaTop = measuredHeight - paddingTop - paddingBottom - (mediaContainer.measuredHeight + ctaContainer.measuredHeight)
        mediaContainer.layoutAt(mediaLeft, mediaTop)
        // The CTA strip shares the media's left edge and starts at the media's bottom edge.
        ctaContainer.layoutAt(
            mediaLeft,
            mediaContainer.bottom
        )
    }

    override fun renderTemplate(
        nativeAdView: GfpNativeAdView,
        resolvedAdForTemplate: SlotResolvedAd,
        isDarkMode: Boolean,
        isMediaOverlayDimEnabled: Boolean
    ) {
        // Uses INVISIBLE rather than GONE, so empty title or CTA slots keep their measured space.
        updateVisibility(resolvedAdForTemplate)

        nativeAdView.apply {
            mediaView = media
            callToActionView = ctaContainer
            titleView = title
        }

        val mainImage = resolvedAdForTemplate.getImageAsset("main_image")
        media.contentDescription = mainImage?.getImageAdDescription()

        val callToAction = resolvedAdForTemplate.getTextAsset("call_to_action")
        ctaNotHighlighted.apply {
            model = callToAction
            highlighted = false
            // Each render restores full opacity, because a previous fade may have left the CTA
            // transparent.
            alpha = 1.0f
        }
        ctaHighlighted.apply {
            theme = Theme.DARK
            model = callToAction
            highlighted = true
        }

        // Drops any observer from an earlier render so that only one callback drives the animator.
        viewObserver?.disconnect()
        // The weak reference keeps the observer callback from holding this view alive, and the
        // callback does nothing once the view is collected.
        val weakThis = WeakReference(this)
        // Fades out the non-highlighted CTA while the view intersects, restores it otherwise.
        val observer = ViewObserver.addInterestObserver(this, 0.5, ZERO_DELAY) { _, newEntry ->
            weakThis.get()?.apply {
                // Every transition into intersection restarts the fade from full opacity.
                if (newEntry.isIntersecting) {
                    fadeIn()
                } else {
                    resetAlpha()
                }
            }
        }
        observer.observe()
        viewObserver = observer

        val colorTheme = when {
            isDarkMode -> ColorTheme.DarkTheme
            else -> ColorTheme.LightTheme
        }
        // This local shadows the title property, so the TextView is reached through this.title
        // below.
        val title = joinTitleAndBody(resolvedAdForTemplate)
        val textColor = getColorCompat(colorTheme.textColor)

        this.title.apply {
            text = title
            setTextColor(textColor)
        }
        colorTheme.applyTo(this)
    }

    // Joins the non-blank title, media description and CTA label.
    override fun getAccessibilityLabel(): CharSequence = listOf(title.text, media.contentDescription, ctaNotHighlighted.text)
        .filterNot { it.isNullOrBlank() }
        .joinToString(separator = " ")

    private fun updateVisibility(resolvedAdForTemplate: SlotResolvedAd) {
        title.visibility = if (joinTitleAndBody(resolvedAdForTemplate).isEmpty()) INVISIBLE else VISIBLE
        // Hides the CTA only when the asset or its text is null. An empty label still counts as
        // visible.
        ctaContainer.visibility = if (resolvedAdForTemplate.getTextAsset("call_to_action")?.text == null) INVISIBLE else VISIBLE
    }

    private fun fadeIn() {
        animator.apply {
            // Cancelling first makes start begin again from alpha 1 instead of continuing a
            // running fade.
            cancel()
            start()
        }
    }

    private fun resetAlpha() {
        animator.cancel()
        ctaNotHighlighted.alpha = 1.0f
    }

    companion object {
        const val ZERO_DELAY = 0L

        @JvmStatic
        fun create(parent: ViewGroup, resolvedAd: SlotResolvedAd): NaverTodaySlotSpec {
            return NaverTodaySlotSpec.create(
                viewGroup = parent,
                titleText = joinTitleAndBody(resolvedAd)
            )
        }

        @VisibleForTesting
        fun joinTitleAndBody(resolvedAd: SlotResolvedAd): String {
            return listOf("title", "body")
                .mapNotNull { resolvedAd.getTextAsset(it)?.text }
                .joinToString(separator = " ")
        }
    }
}
