/*
 * Horizontal, vertically centered strip that inflates the coupon item layout into itself and
 * exposes one setter for the coupon label text.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.naver.ads.ui.NasTextView
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.mediation.nda.R

class CouponOverlayView(
    context: Context,
) : LinearLayout(context), DensityConverter {

    private val couponTextView: NasTextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(R.drawable.gfp__ad__image_renderer_overlay_coupon_bg)
        // couponPadding is converted to pixels and applied only to left and right, so top and
        // bottom padding stay zero.
        val padding = dpToPixelsAsInt(couponPadding)
        setPadding(padding, 0, padding, 0)

        // Attaching to this makes the inflated views children of the strip, so the text view
        // lookup must come after this call.
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__image_renderer_overlay_coupon_item, this, true)
        couponTextView = findViewById(R.id.gfp__ad__image_renderer_overlay_coupon_text)
    }

    fun setCouponText(text: String) {
        couponTextView.text = text
    }

    companion object {
        private const val couponPadding = 8f
    }
}
