package com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.navertoday

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.naver.ads.util.ColorUtils
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.internal.mediation.nativead.LabelResource
import com.naver.gfpsdk.mediation.nda.R

/**
 * CTA row of the Naver Today slot template: a text and an arrow on a themed background.
 */
internal class NaverTodayCtaButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr),
    DensityConverter {

    init {
        inflate(context, R.layout.gfp__ad__naver_today_cta_button, this)
    }

    /**
     * Lazy lookup, so the first access happens after init has inflated the layout.
     */
    private val ctaText: TextView by lazy { findViewById(R.id.gfp__ad__naver_today_cta_text) }
    private val ctaArrow: ImageView by lazy { findViewById(R.id.gfp__ad__naver_today_cta_arrow) }

    var model: LabelResource? = null
        set(value) {
            field = value
            ctaText.text = value?.text
        }

    /**
     * Theme that sets the background, text color and arrow drawable together.
     */
    var theme: Theme = Theme.LIGHT
        set(value) {
            field = value
            // This replaces the background, so an active highlight is set again afterwards.
            value.applyTo(this)
            if (highlighted) setBackground(ColorDrawable(highlightBgColor))
        }

    /**
     * Swaps the background between the highlight color and the current theme's background color.
     */
    var highlighted: Boolean = false
        set(value) {
            field = value
            // The color is read when this is set. Changing the model or theme afterwards does not
            // update it until highlighted is set again.
            setBackground(ColorDrawable(if (value) highlightBgColor else backgroundColor))
        }

    val text: CharSequence
        get() = ctaText.text

    /**
     * Applies the horizontal padding and the text size (in pixels) of the given case.
     */
    fun applyLayout(case: NaverTodaySlotSpec) {
        setPadding(case.mediaMarginTop, 0, case.mediaMarginBottom, 0)
        ctaText.setTextSize(TypedValue.COMPLEX_UNIT_PX, case.bottomSpacing)
    }

    internal enum class Theme(
        @ColorRes val backgroundColorRes: Int,
        @ColorRes val textColorRes: Int,
        @DrawableRes val arrowDrawableRes: Int
    ) {
        LIGHT(
            backgroundColorRes = R.color.gfp__ad__naver_today_cta_bg_color_light,
            textColorRes = R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_light,
            arrowDrawableRes = R.drawable.gfp__ad__naver_today_arrow_light
        ),
        DARK(
            backgroundColorRes = R.color.gfp__ad__naver_today_cta_bg_color_dark,
            textColorRes = R.color.gfp__ad__bon_ui_neutral_foreground_subtle_1_dark,
            arrowDrawableRes = R.drawable.gfp__ad__naver_today_arrow_dark
        );

        fun applyTo(button: NaverTodayCtaButton) {
            button.background = ColorDrawable(
                ContextCompat.getColor(button.context, backgroundColorRes)
            )
            button.ctaText.setTextColor(
                ContextCompat.getColor(button.context, textColorRes)
            )
            button.ctaArrow.setImageResource(arrowDrawableRes)
        }
    }

    companion object {
        // Highlight background color used when the label option has none.
        @ColorInt
        val DEFAULT_HIGHLIGHT_COLOR: Int = ColorUtils.parseRGBAColor("#6f9dd7")
    }

    @get:ColorInt
    private val backgroundColor: Int
        get() = ContextCompat.getColor(context, theme.backgroundColorRes)
    @get:ColorInt
    private val highlightBgColor: Int
        get() = model?.toLabelOption()?.getHighlightedBgColor(context) ?: DEFAULT_HIGHLIGHT_COLOR
}
