/*
 * A full-width, wrap-content frame that inflates a single label layout into itself and exposes its
 * TextView so callers can set the label text.
 */
package com.naver.gfpsdk.internal

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.naver.ads.ui.NasFrameLayout
import com.naver.gfpsdk.R

internal class AdLogLabelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : NasFrameLayout(context, attrs), ViewExtensions {
    /**
     * Lazy, so the lookup runs only after init has inflated the layout that contains this
     * TextView.
     */
    val labelTextView: TextView by lazy { findViewById<TextView>(R.id.gfp__ad__debugger_ad_logs_item_tv_label) }

    init {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )

        LayoutInflater.from(context).inflate(
            R.layout.gfp__ad__debugger_ad_logs_item_label,
            this,
            true,
        )
    }

    fun setLabel(text: CharSequence?) {
        labelTextView.text = text
    }
}
