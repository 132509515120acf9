/*
 * A single-line log row that inflates its layout into itself, fills the parent's width, wraps its
 * height and shows the text given to setText2.
 */
package com.naver.gfpsdk.internal

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.naver.ads.ui.NasFrameLayout
import com.naver.gfpsdk.R

internal class AdLogTextItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : NasFrameLayout(context, attrs), ViewExtensions {

    /**
     * Resolved on first use, after the inflate in init has added the text view.
     */
    private val textLazy = lazy { findViewById<TextView>(R.id.gfp__ad__debugger_ad_logs_item_tv_text) }
    private val textView by textLazy

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__debugger_ad_logs_item_text, this, true)
    }

    fun setText2(text: CharSequence?) {
        textView.text = text
    }
}
