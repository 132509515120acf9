/*
 * A full-width key/value row. init inflates the row layout into this frame. setKeyValue fills both
 * texts, colors the value text and paints the row background from color resource ids.
 */
package com.naver.gfpsdk.internal

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorRes
import com.naver.ads.ui.NasFrameLayout
import com.naver.gfpsdk.R

internal class KeyValueItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : NasFrameLayout(context, attrs), ViewExtensions {
    val keyTextView: TextView by lazy { findViewById<TextView>(R.id.gfp__ad__debugger_ad_logs_item_tv_key) }
    val valueTextView: TextView by lazy { findViewById<TextView>(R.id.gfp__ad__debugger_ad_logs_item_tv_value) }
    /**
     * The first child is the root of the layout inflated in init, so the background color goes on
     * the inflated row rather than on this frame.
     */
    val contentContainer: View by lazy { getChildAt(0) }

    init {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )

        LayoutInflater.from(context).inflate(
            R.layout.gfp__ad__debugger_ad_logs_item_key_value,
            this,
            true,
        )
    }

    fun setKeyValue(
        key: CharSequence?,
        value: CharSequence?,
        @ColorRes valueColorRes: Int,
        @ColorRes backgroundColorRes: Int
    ) {
        keyTextView.text = key
        valueTextView.text = value
        // Both colors arrive as resource ids and are resolved through getColorFromRes before they
        // are applied.
        valueTextView.setTextColor(getColorFromRes(valueColorRes))
        contentContainer.setBackgroundColor(getColorFromRes(backgroundColorRes))
    }
}
