/*
 * Shows a shopping call-to-action pill that starts with a loading indicator and a loading
 * description, then switches to bound content. bindShoppingData reduces a promotion response to
 * either a coupon layout or an icon-and-text layout and hands the chosen values to bindCouponView,
 * which fills the child views and rebuilds the accessibility text. The view's background is a
 * ShoppingCtaBackgroundDrawable, and its width offset tracks the laid-out width. updateTheme and
 * the bind methods share the darkMode and bound flags. Once data is bound, a theme change only
 * records darkMode, so colors already applied stay until the next bindCouponView call.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead.template.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.view.ViewCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.naver.ads.ui.NasTextView
import com.naver.gfpsdk.internal.ShoppingPromotionResponse
import com.naver.gfpsdk.internal.ViewResources
import com.naver.gfpsdk.internal.mediation.nda.ShoppingCtaBackgroundDrawable
import com.naver.gfpsdk.mediation.nda.R
import java.util.Locale

class ShoppingCtaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr), ViewResources {

    // Scale, never below MIN_SCALE
    private val scale: Float = getScale(MIN_SCALE).coerceAtLeast(MIN_SCALE)

    /**
     * Reference width for the background drawable; onSizeChanged passes only the difference from
     * it.
     */
    private val defaultWidth: Float = resources.getDimension(R.dimen.gfp__ad__shopping_cta_width)
    private val backgroundDrawable: ShoppingCtaBackgroundDrawable =
        ShoppingCtaBackgroundDrawable(resources.displayMetrics.density, scale)
    private val couponIcon: ImageView
    private val couponLabel: NasTextView
    private val couponMoreCount: NasTextView
    private val loadingIndicator: LoadingIndicatorView
    private val separator: ImageView
    private val ctaLabel: NasTextView

    /**
     * Set by bindCouponView and never cleared here; while true, updateTheme leaves the background
     * colors chosen at bind time alone.
     */
    private var bound = false
    private var darkMode = false

    init {
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__shopping_cta_view, this)

        couponIcon = findViewById(R.id.coupon_icon)
        couponLabel = findViewById(R.id.coupon_label)
        couponMoreCount = findViewById(R.id.coupon_more_count)
        loadingIndicator = findViewById(R.id.loading_indicator)
        separator = findViewById(R.id.separator)
        ctaLabel = findViewById(R.id.cta)

        background = backgroundDrawable
        ViewCompat.setScreenReaderFocusable(this, true)
        // Placeholder spoken text until binding replaces contentDescription with the visible
        // labels.
        contentDescription = getString(R.string.gfp__ad__shopping_promotion_loading)
        // Gives the unbound pill the light stroke and fill colors.
        updateTheme(darkMode = false)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Example: with a default width of 100 px and a laid-out width of 130 px the offset is 30;
        // a narrower view gives a negative offset.
        backgroundDrawable.setWidthOffset(w - defaultWidth)
    }

    /**
     * Stores the theme. The background stroke and fill are restyled only while no data is bound yet.
     */
    fun updateTheme(darkMode: Boolean) {
        // Stored even when bound, so a later bindCouponView picks text, icon-backdrop and
        // separator resources for the new mode.
        this.darkMode = darkMode
        if (bound) {
            return
        }
        backgroundDrawable.setStrokeColor(
            pickColor(
                darkMode,
                R.color.gfp__ad__bon_ui_neutral_stroke_subtle_2_light,
                R.color.gfp__ad__bon_ui_neutral_stroke_subtle_2_dark,
            )
        )
        backgroundDrawable.setFillColor(
            pickColor(
                darkMode,
                R.color.gfp__ad__bon_ui_neutral_background_separated_1_light,
                R.color.gfp__ad__bon_ui_neutral_background_separated_1_dark,
            )
        )
    }

    /**
     * Binds shopping promotion data to the CTA view.
     */
    fun bindShoppingData(
        promotion: ShoppingPromotionResponse?,
        iconCode: String?,
        ctaText: CharSequence?
    ) {
        // Gathers COUPON-type benefits from every promotion into one list; a null promotion or
        // null list yields an empty list and so the no-coupon branch.
        val couponList = promotion?.promotions()?.flatMap { it.benefits() }
            ?.filter { it.type == COUPON_TYPE }
            .orEmpty()
        val firstCoupon = couponList.firstOrNull()

        if (firstCoupon != null) {
            // Example: promotions holding 1 and 2 coupons give 3 entries, the first is shown and
            // the more-count is 2; a single coupon gives 0, so no more-count text is built.
            val moreCouponCount = couponList.size - 1
            val couponIcon = getDrawable(R.drawable.gfp__ad__shopping_cta_coupon)
            val moreCouponCountText = if (moreCouponCount > 0) {
                resources.getString(R.string.gfp__ad__shopping_promotion_coupon_more_count, moreCouponCount)
            } else {
                null
            }
            bindCouponView(
                couponIcon = couponIcon,
                couponText = firstCoupon.title(),
                moreCouponCountText = moreCouponCountText,
                ctaText = getString(R.string.gfp__ad__shopping_promotion_with_coupon_cta),
                borderColor = getColor(R.color.gfp__ad__shopping_promotion_view_with_coupon_cta_border),
                backgroundColor = getColor(R.color.gfp__ad__shopping_promotion_view_with_coupon_cta_foreground),
            )
        } else {
            // Without coupons the icon comes from iconCode, and the caller's ctaText becomes the
            // label beside it.
            val couponIcon = loadIconDrawable(iconCode)
            bindCouponView(
                couponIcon = couponIcon,
                couponText = ctaText,
                moreCouponCountText = null,
                ctaText = getString(R.string.gfp__ad__shopping_promotion_without_coupon_cta),
                borderColor = getColor(R.color.gfp__ad__shopping_promotion_view_without_coupon_cta_border),
                backgroundColor = getColor(R.color.gfp__ad__shopping_promotion_view_without_coupon_cta_foreground),
            )
        }
    }

    fun bindCouponView(
        couponIcon: Drawable?,
        couponText: CharSequence?,
        moreCouponCountText: CharSequence?,
        ctaText: CharSequence?,
        @ColorInt borderColor: Int,
        @ColorInt backgroundColor: Int,
    ) {
        // Marked before any styling so that a later updateTheme cannot overwrite the border and
        // fill passed in here.
        bound = true
        loadingIndicator.isGone = true
        val textColor = pickColor(
            darkMode,
            R.color.gfp__ad__bon_ui_neutral_foreground_default_light,
            R.color.gfp__ad__bon_ui_neutral_foreground_default_dark,
        )

        backgroundDrawable.setColors(
            stroke = borderColor,
            background = backgroundColor,
        )
        couponLabel.setTextColor(textColor)
        ctaLabel.setTextColor(textColor)

        this.couponIcon.setBackgroundColor(
            pickColor(
                darkMode,
                R.color.gfp__ad__bon_ui_neutral_background_inverted_alpha_1_light,
                R.color.gfp__ad__bon_ui_neutral_background_inverted_alpha_1_dark,
            )
        )
        this.couponIcon.setImageDrawable(couponIcon)
        // A null drawable, such as an unknown icon code, hides the icon instead of leaving an
        // empty square.
        this.couponIcon.isVisible = couponIcon != null

        couponLabel.text = couponText
        // Null or blank text hides the label; this hidden state also removes it from the content
        // description below.
        couponLabel.isVisible = couponText?.isNotBlank() == true

        couponMoreCount.text = moreCouponCountText
        couponMoreCount.setTextColor(
            pickColor(
                darkMode,
                R.color.gfp__ad__bon_ui_function_specific_shopping_red_light,
                R.color.gfp__ad__bon_ui_function_specific_shopping_red_dark,
            )
        )
        couponMoreCount.isVisible = moreCouponCountText?.isNotBlank() == true

        // One flag drives both the CTA label and the separator, so the separator never shows
        // without text after it.
        val ctaVisible = ctaText?.isNotBlank() == true
        ctaLabel.text = ctaText
        ctaLabel.isVisible = ctaVisible

        separator.setImageDrawable(
            pickDrawable(
                darkMode,
                R.drawable.gfp__ad__shopping_cta_separator_light,
                R.drawable.gfp__ad__shopping_cta_separator_dark,
            )
        )
        separator.isVisible = ctaVisible
        // Joins the visible, non-blank labels with single spaces, for example the coupon title,
        // the more-count text and the CTA text in that order.
        contentDescription = listOf(couponLabel, couponMoreCount, ctaLabel)
            .filter { it.isVisible && it.text.isNotBlank() }
            .joinToString(" ") { it.text }
        // Makes the whole pill visible whenever data is bound, whichever branch supplied it.
        isVisible = true
    }

    @SuppressLint("DiscouragedApi")
    fun loadIconDrawable(code: String?): Drawable? {
        val drawable = if (code?.isNotBlank() == true) {
            // Looks up a drawable named by the prefix plus the lowercased code. Locale.US keeps
            // the lowercasing independent of the device language, and a lookup that finds nothing
            // returns 0, which leads to null.
            val drawableRes = resources.getIdentifier(
                RESOURCE_PREFIX + code.lowercase(Locale.US),
                "drawable",
                context.packageName,
            )
            if (drawableRes != 0) {
                getDrawable(drawableRes)
            } else {
                null
            }
        } else {
            null
        }
        return drawable
    }

    /**
     * Chooses the dark or light color resource by the passed flag, not the stored one, and
     * resolves it through getColor.
     */
    @ColorInt
    fun pickColor(
        darkMode: Boolean,
        @ColorRes light: Int,
        @ColorRes dark: Int,
    ): Int = getColor(if (darkMode) dark else light)

    /**
     * Same selection as pickColor, but resolves a drawable, which may be null.
     */
    fun pickDrawable(
        darkMode: Boolean,
        @DrawableRes light: Int,
        @DrawableRes dark: Int,
    ): Drawable? = getDrawable(if (darkMode) dark else light)

    /**
     * MIN_SCALE is the floor for scale, RESOURCE_PREFIX starts icon resource names, and
     * COUPON_TYPE matches benefit types exactly and case-sensitively.
     */
    companion object {
        const val MIN_SCALE: Float = 1f
        const val RESOURCE_PREFIX = "gfp__ad__shopping_cta_"
        const val COUPON_TYPE = "COUPON"
    }
}
