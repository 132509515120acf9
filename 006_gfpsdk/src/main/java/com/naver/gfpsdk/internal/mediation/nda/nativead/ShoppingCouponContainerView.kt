/*
 * Lays out shopping coupons as one row of fixed-height CouponOverlayView chips and collapses those
 * that do not fit into a "+N" chip. setCoupons rebuilds the children through renderCoupons. Each
 * onMeasure then restores and measures every chip, finds the first that overflows and lets
 * hideOverflow collapse the rest before the normal LinearLayout measure.
 */
package com.naver.gfpsdk.internal.mediation.nda.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.naver.ads.util.MeasureUtils
import com.naver.gfpsdk.internal.AdResponse2.AdResponseCoupon
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.internal.mediation.nativead.CouponOverlayView

internal class ShoppingCouponContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs), DensityConverter {

    /**
     * renderCoupons creates one child per coupon in order, which lets child index i read
     * coupons[i].
     */
    private var coupons: List<AdResponseCoupon> = emptyList()

    private val itemSpacing = dpToPx(spacingDp)
    private val itemHeight = dpToPx(heightDp)

    fun setCoupons(coupons: List<AdResponseCoupon>) {
        this.coupons = coupons
        renderCoupons()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        if (coupons.isEmpty() || childCount == 0 || maxWidth <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        bindAndMeasureChildren(maxWidth)
        val overflowIndex = findOverflowIndex(maxWidth)
        // An overflow at index 0 means even the first chip is too wide; nothing is hidden then.
        if (overflowIndex > 0) {
            hideOverflow(overflowIndex, maxWidth)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun bindAndMeasureChildren(maxWidth: Int) {
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            (child as? CouponOverlayView)?.let {
                it.isVisible = true
                it.setCouponText(coupons[index].title())
            }
            MeasureUtils.measureAtMost(child, maxWidth, itemHeight)
        }
    }

    private fun findOverflowIndex(maxWidth: Int): Int {
        var usedWidth = 0
        for (index in 0 until childCount) {
            val spacing = if (index > 0) itemSpacing else 0
            usedWidth += getChildAt(index).measuredWidth + spacing
            if (usedWidth > maxWidth) {
                // The first index whose running width, chips plus spacing, exceeds maxWidth; -1
                // means every chip fits.
                return index
            }
        }
        return -1
    }

    // Hides coupons that do not fit and keeps room for a summary badge such as "+2".
    private fun hideOverflow(startIndex: Int, maxWidth: Int) {
        // Example: five 100 px chips, 3 px spacing, a 40 px badge and maxWidth 320 overflow at
        // index 3. Since 306 + 3 + 40 exceeds 320, chip 3 is hidden; at index 2, 203 + 3 + 40
        // fits, so chip 2 reads "+3" (its own coupon counted) and chips 3 and 4 are hidden.
        for (visibleCount in startIndex downTo 0) {
            val indicatorChild = getChildAt(visibleCount) as? CouponOverlayView ?: break
            val hiddenCount = childCount - visibleCount
            indicatorChild.setCouponText("+$hiddenCount")
            MeasureUtils.measureAtMost(indicatorChild, maxWidth, itemHeight)

            var usedWidth = 0
            for (index in 0 until visibleCount) {
                val spacing = if (index > 0) itemSpacing else 0
                usedWidth += getChildAt(index).measuredWidth + spacing
            }

            val indicatorSpacing = if (visibleCount > 0) itemSpacing else 0
            // At visibleCount 0 the badge is kept even if it overflows.
            if (usedWidth + indicatorSpacing + indicatorChild.measuredWidth <= maxWidth || visibleCount == 0) {
                for (index in visibleCount + 1 until childCount) {
                    getChildAt(index).isGone = true
                }
                return
            }

            indicatorChild.isGone = true
        }

        // Reached only when a child is not a CouponOverlayView.
        for (index in 1 until childCount) {
            getChildAt(index).isGone = true
        }
    }

    private fun renderCoupons() {
        removeAllViews()
        if (coupons.isEmpty()) {
            isVisible = false
            return
        }

        for (coupon in coupons) {
            val couponView = CouponOverlayView(context).apply {
                setCouponText(coupon.title())
            }
            addView(couponView, LayoutParams(LayoutParams.WRAP_CONTENT, itemHeight).apply {
                // childCount is read before addView, so the first chip gets no leading margin,
                // which matches the spacing rule in the width sums.
                if (childCount > 0) {
                    marginStart = itemSpacing
                }
            })
        }
        isVisible = true
    }

    private companion object {
        const val spacingDp = 3f
        const val heightDp = 30f
    }
}
