/*
 * A vertical layout that shows a shopping ad's price block: a struck-through original price, a
 * discount percent and price row, a best-offer price row, and delivery and installation fees.
 * bindPrices stores the price texts, resolves light or dark colors, binds the views and records
 * the visibility of the original price and the discount row, then puts the block into a loading
 * state. bindBenefitPrice must come after it, because it compares the benefit price with the
 * stored discount price before refreshPriceViews restores the recorded visibilities and shows or
 * hides the best-offer row. Every refresh rebuilds the accessibility description from the stored
 * texts and the currently visible views.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead.template.widget

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.naver.ads.ui.NasImageView
import com.naver.ads.ui.NasTextView
import com.naver.gfpsdk.internal.ShoppingResponse
import com.naver.gfpsdk.mediation.nda.R

internal class ShoppingPriceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val BENEFIT_PRICE_TYPE = "BENEFIT_PRICE"

        /**
         * Keeps only digit characters and parses what is left, so "12,900" gives 12900 and "1.5"
         * gives 15; returns null for null text, text with no digits, or digits past the Long
         * range.
         */
        private fun parsePrice(text: CharSequence?): Long? {
            val str = text?.toString() ?: return null
            return str.filter { it.isDigit() }.toLongOrNull()
        }

        /**
         * Returns the benefit price text exactly as the response gives it, but only when its
         * digits parse lower than the discount price's. For example, discount "12,900" with
         * benefit "11,500" returns "11,500", while a benefit of "12,900" returns null. Any missing
         * or unparsable value also gives null.
         */
        private fun findBenefitPrice(
            response: ShoppingResponse?,
            mallPid: String?,
            discountPrice: CharSequence?,
        ): CharSequence? {
            if (mallPid.isNullOrBlank()) return null

            // Only the first product with a matching mallPid is checked, and only its first
            // BENEFIT_PRICE entry is used.
            val mall = response?.products?.firstOrNull { it.mallPid == mallPid } ?: return null
            val value = mall.prices?.firstOrNull { it.type == BENEFIT_PRICE_TYPE }?.price
                ?.takeIf { it.isNotBlank() } ?: return null

            // The benefit price is only shown when it is lower than the discount price
            val price = parsePrice(discountPrice) ?: return null
            val benefit = parsePrice(value) ?: return null
            if (benefit >= price) return null

            return value
        }
    }

    /**
     * Raw display texts; any field that is null or blank hides its view through bindText.
     */
    data class Prices(
        val originalPrice: CharSequence? = null,
        val discountPercent: CharSequence? = null,
        val discountPrice: CharSequence? = null,
        val deliveryFee: CharSequence? = null,
        val installationFee: CharSequence? = null,
    )

    private val originalPriceView: NasTextView
    private val discountPriceRow: LinearLayout
    private val discountPercentView: NasTextView
    private val discountPriceView: NasTextView
    private val bestOfferPriceRow: LinearLayout
    private val bestOfferLoadingView: NasTextView
    private val bestOfferLoadingIndicator: LoadingIndicatorView
    private val bestOfferPriceView: NasTextView
    private val bestOfferLabelView: NasTextView
    private val feeGroup: LinearLayout
    private val deliveryFeeRow: LinearLayout
    private val deliveryFeeIcon: NasImageView
    private val deliveryFeeView: NasTextView
    private val feeSpacing: View
    private val installationFeeView: NasTextView

    /**
     * Kept so that refreshPriceViews, which can run later from bindBenefitPrice, uses the same
     * palette that bindPrices chose.
     */
    private var isDarkMode: Boolean = false

    /**
     * While false, refreshPriceViews shows the loading state; bindBenefitPrice sets it and
     * bindPrices clears it.
     */
    private var hasResponse = false
    private var benefitPrice: CharSequence? = null
    private var originalPriceText: CharSequence? = null
    private var discountPercentText: CharSequence? = null
    private var discountPriceText: CharSequence? = null
    private var deliveryFeeText: CharSequence? = null
    private var installationFeeText: CharSequence? = null
    /**
     * Visibilities worked out by bindPrices, saved because the loading state hides these views and
     * a later refresh must restore them.
     */
    private var originalPriceVisibility: Int = GONE
    private var discountPriceRowVisibility: Int = GONE
    /**
     * Resolved in bindPrices and left at 0 until then; used when refreshPriceViews recolors the
     * discount percent.
     */
    private var textColor: Int = 0
    private var bestOfferColor: Int = 0

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__shopping_price_view, this)

        originalPriceView = findViewById(R.id.original_price)
        // Adds the strike-through flag with a bitwise or, so the paint's existing flags are kept.
        originalPriceView.paintFlags = originalPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        discountPriceRow = findViewById(R.id.discount_price_row)
        discountPercentView = findViewById(R.id.discount)
        discountPriceView = findViewById(R.id.discount_price)
        bestOfferPriceRow = findViewById(R.id.best_offer_price_row)
        bestOfferLoadingView = findViewById(R.id.best_offer_price_loading)
        bestOfferLoadingIndicator = findViewById(R.id.best_offer_price_loading_indicator)
        bestOfferPriceView = findViewById(R.id.best_offer_price)
        bestOfferLabelView = findViewById(R.id.best_offer_price_label)
        feeGroup = findViewById(R.id.fee_group)
        deliveryFeeRow = findViewById(R.id.delivery_fee_row)
        deliveryFeeIcon = findViewById(R.id.delivery_fee_icon)
        deliveryFeeView = findViewById(R.id.delivery_fee)
        feeSpacing = findViewById(R.id.fee_spacing)
        installationFeeView = findViewById(R.id.installation_fee)
    }

    fun bindPrices(prices: Prices, isDarkMode: Boolean = false) {
        this.isDarkMode = isDarkMode
        // Resets the benefit state so that a view bound to a new ad returns to loading and never
        // shows the previous ad's best offer.
        hasResponse = false
        benefitPrice = null
        discountPriceText = prices.discountPrice
        discountPercentText = prices.discountPercent
        originalPriceText = prices.originalPrice
        deliveryFeeText = prices.deliveryFee
        installationFeeText = prices.installationFee

        textColor = resolveColor(
            isDarkMode,
            R.color.gfp__ad__bon_ui_neutral_foreground_default_light,
            R.color.gfp__ad__bon_ui_neutral_foreground_default_dark)
        bestOfferColor = resolveColor(
            isDarkMode,
            R.color.gfp__ad__rm_shopping_nda_best_offer_price_color_light,
            R.color.gfp__ad__rm_shopping_nda_best_offer_price_color_dark)

        val subtleColor = resolveColor(
            isDarkMode,
            R.color.gfp__ad__bon_ui_neutral_foreground_subtle_3_light,
            R.color.gfp__ad__bon_ui_neutral_foreground_subtle_3_dark)

        val decorativeColor = resolveColor(
            isDarkMode,
            R.color.gfp__ad__bon_ui_neutral_foreground_decorative_1_light,
            R.color.gfp__ad__bon_ui_neutral_foreground_decorative_1_dark)

        bindText(originalPriceView, prices.originalPrice, decorativeColor)
        // The percent is shown only alongside a non-blank discount price; a blank percent is also
        // hidden later by bindText.
        val discountPercent = prices.discountPercent.takeIf {
            it != null && !prices.discountPrice.isNullOrBlank()
        }
        bindText(discountPercentView, discountPercent, bestOfferColor)
        bindText(discountPriceView, prices.discountPrice, textColor)

        // The row follows the discount price's visibility
        discountPriceRow.visibility = if (discountPriceView.visibility == VISIBLE) VISIBLE else GONE

        // Captured before refreshPriceViews, which hides both views while no response has arrived.
        originalPriceVisibility = originalPriceView.visibility
        discountPriceRowVisibility = discountPriceRow.visibility

        // Runs before the fee views are bound, but the description it builds reads the fee texts
        // from fields that are already set.
        refreshPriceViews()

        bindText(deliveryFeeView, prices.deliveryFee, subtleColor)
        deliveryFeeRow.visibility = if (deliveryFeeView.visibility == VISIBLE) VISIBLE else GONE

        bindText(installationFeeView, prices.installationFee, subtleColor)
        val deliveryVisible = deliveryFeeRow.visibility == VISIBLE
        val installationVisible = installationFeeView.visibility == VISIBLE
        // The spacer appears only between two visible fees, and the whole fee group collapses when
        // neither fee is shown.
        feeSpacing.visibility = if (deliveryVisible && installationVisible) VISIBLE else GONE
        feeGroup.visibility = if (deliveryVisible || installationVisible) VISIBLE else GONE
    }

    /**
     * Reads discountPriceText from the last bindPrices call. A null response or blank mallPid
     * still ends the loading state, just without a best-offer row.
     */
    fun bindBenefitPrice(response: ShoppingResponse?, mallPid: String?) {
        hasResponse = true
        benefitPrice = findBenefitPrice(response, mallPid, discountPriceText)
        refreshPriceViews()
    }

    fun isBestOfferVisible(): Boolean {
        return bestOfferPriceRow.visibility == VISIBLE
    }

    fun getDiscountPriceView(): NasTextView {
        return discountPriceView
    }

    fun getDiscountPercentView(): NasTextView {
        return discountPercentView
    }

    fun getOriginalPriceView(): NasTextView {
        return originalPriceView
    }

    fun getBestOfferPriceView(): NasTextView {
        return bestOfferPriceView
    }

    fun getDeliveryFeeView(): NasTextView {
        return deliveryFeeView
    }

    fun getInstallationFeeView(): NasTextView {
        return installationFeeView
    }

    /**
     * Has three outcomes: loading (no response yet), a response with a benefit price, and a
     * response without one.
     */
    fun refreshPriceViews() {
        if (!hasResponse) {
            originalPriceView.visibility = GONE
            discountPriceRow.visibility = GONE
            bestOfferLoadingView.setTextColor(
                resolveColor(
                    isDarkMode,
                    R.color.gfp__ad__bon_ui_neutral_foreground_subtle_3_light,
                    R.color.gfp__ad__bon_ui_neutral_foreground_subtle_3_dark
                )
            )
            bestOfferLoadingView.visibility = VISIBLE
            bestOfferLoadingIndicator.visibility = VISIBLE
            bestOfferPriceView.visibility = GONE
            bestOfferLabelView.visibility = GONE
            bestOfferPriceRow.visibility = GONE
        } else {
            // With a benefit price, the percent is drawn in the normal text color so that only the
            // best-offer row uses the accent color; without one, the percent keeps the accent
            // color.
            if (!benefitPrice.isNullOrBlank()) {
                originalPriceView.visibility = originalPriceVisibility
                discountPriceRow.visibility = discountPriceRowVisibility

                val discountPercent = discountPercentText
                    .takeIf {
                        !discountPriceText.isNullOrBlank()
                    }
                bindText(discountPercentView, discountPercent, textColor)

                // Resolves the same resources as the bestOfferColor field and shadows it within
                // this branch.
                val bestOfferColor = resolveColor(
                    isDarkMode,
                    R.color.gfp__ad__rm_shopping_nda_best_offer_price_color_light,
                    R.color.gfp__ad__rm_shopping_nda_best_offer_price_color_dark
                )
                bestOfferLoadingView.visibility = GONE
                bestOfferLoadingIndicator.visibility = GONE
                bestOfferPriceView.text = benefitPrice
                bestOfferPriceView.setTextColor(bestOfferColor)
                bestOfferPriceView.visibility = VISIBLE
                bestOfferLabelView.setTextColor(bestOfferColor)
                bestOfferLabelView.visibility = VISIBLE
                bestOfferPriceRow.visibility = VISIBLE
            } else {
                originalPriceView.visibility = originalPriceVisibility
                discountPriceRow.visibility = discountPriceRowVisibility

                val discountPercent = discountPercentText
                    .takeIf {
                        !discountPriceText.isNullOrBlank()
                    }
                bindText(discountPercentView, discountPercent, bestOfferColor)

                // The label is not hidden here, but it disappears with its row, which is set to
                // GONE.
                bestOfferLoadingView.visibility = GONE
                bestOfferPriceView.visibility = GONE
                bestOfferPriceRow.visibility = GONE
                bestOfferLoadingIndicator.visibility = GONE
            }
        }

        updateContentDescription()
    }

    /**
     * The original price, discount price and fees come from the stored texts even while their
     * views are hidden. The percent and best-offer price are included only when their views are
     * visible, so the best offer is left out while loading. Parts are joined with spaces, and the
     * result is an empty string when every part is missing.
     */
    private fun updateContentDescription() {
        val originalPrice = originalPriceText?.toString()
            ?.takeIf { it.isNotBlank() }
            ?.let { value ->
                "${resources.getString(R.string.gfp__ad__shopping_price_original_price_label)} $value"
            }

        val discountPercent = getVisibleText(discountPercentView)
            ?.let { value ->
                "$value ${resources.getString(R.string.gfp__ad__shopping_price_discount_label)}"
            }

        val discountPrice = discountPriceText?.toString()
            ?.takeIf { it.isNotBlank() }
            ?.let { value ->
                "${resources.getString(R.string.gfp__ad__shopping_price_discount_price_label)} $value"
            }

        val bestOfferPrice = getVisibleText(bestOfferPriceView)
            ?.let { value ->
                "${resources.getString(R.string.gfp__ad__shopping_price_best_offer_label)} $value"
            }

        val deliveryFee = deliveryFeeText?.toString()
            ?.takeIf { it.isNotBlank() }
            ?.let { value ->
                "${resources.getString(R.string.gfp__ad__shopping_search_delivery_fee)} $value"
            }

        // The installation fee is added without a label, unlike the other parts.
        val installationFee = installationFeeText?.toString()
            ?.takeIf { it.isNotBlank() }
        contentDescription = listOfNotNull(
            originalPrice,
            discountPercent,
            discountPrice,
            bestOfferPrice,
            deliveryFee,
            installationFee
        )
            .joinToString(" ")
    }

    /**
     * Returns null for a hidden view or for null or blank text.
     */
    private fun getVisibleText(view: NasTextView): String? {
        if (view.visibility != VISIBLE) return null
        return view.text?.toString()?.takeIf { it.isNotBlank() }
    }

    /**
     * Null or blank text only hides the view, leaving its old text and color in place.
     */
    private fun bindText(view: NasTextView, text: CharSequence?, color: Int) {
        if (text.isNullOrBlank()) {
            view.visibility = GONE
            return
        }
        view.text = text
        view.setTextColor(color)
        view.visibility = VISIBLE
    }

    /**
     * Chooses the dark resource when isDark is set and resolves it against this view's context.
     */
    private fun resolveColor(isDark: Boolean, @ColorRes lightRes: Int, @ColorRes darkRes: Int): Int {
        return ContextCompat.getColor(context, if (isDark) darkRes else lightRes)
    }
}
