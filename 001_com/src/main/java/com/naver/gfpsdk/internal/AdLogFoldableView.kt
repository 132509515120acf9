/*
 * A foldable log row showing a title, an optional subtitle and optional extra text that expands
 * under the row. bind fills the texts and decides which buttons show; tapping the row calls
 * setExpanded to flip the extra text, and the arrow icon follows its visibility. The copy button
 * puts the extra text on the clipboard, and touches on that text are kept from the parent so it
 * can scroll.
 */
package com.naver.gfpsdk.internal

import android.content.Context
import android.text.method.ScrollingMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.naver.ads.ui.NasFrameLayout
import com.naver.gfpsdk.R

internal class AdLogFoldableView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : NasFrameLayout(context, attrs), ViewExtensions {

    /**
     * Views are looked up lazily, so they resolve only after the layout is inflated in init.
     */
    private val text1Lazy = lazy { findViewById<TextView>(R.id.gfp__ad__debugger_ad_logs_item_tv_text1) }
    private val text2Lazy = lazy { findViewById<TextView>(R.id.gfp__ad__debugger_ad_logs_item_tv_text2) }
    private val copyButtonLazy = lazy { findViewById<ImageView>(R.id.gfp__ad__debugger_ad_logs_item_btn_copy) }
    private val moreButtonLazy = lazy { findViewById<ImageView>(R.id.gfp__ad__debugger_ad_logs_item_toggle_more) }
    private val moreTextLazy = lazy { findViewById<TextView>(R.id.gfp__ad__debugger_ad_logs_item_tv_more) }

    private val text1textView by text1Lazy
    private val text2textView by text2Lazy
    private val copyButton by copyButtonLazy
    private val moreButton by moreButtonLazy
    private val moreTextView by moreTextLazy

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__debugger_ad_logs_item_text_foldable, this, true)

        setOnClickListener { onToggleClick(it) }
        // This first lazy lookup runs after the inflate above; moving it before the inflate would
        // make findViewById return null.
        moreTextView.movementMethod = ScrollingMovementMethod.getInstance()
        moreTextView.setOnTouchListener { v, event -> onTouch(v, event) }
    }

    fun bind(text1: CharSequence?, text2: CharSequence?, more: CharSequence?, showCopyButton: Boolean = true) {
        text1textView.text = text1

        text2textView.text = text2
        text2textView.visibility = if (text2?.isNotEmpty() == true) View.VISIBLE else View.GONE

        moreButton.visibility = if (more?.isNotEmpty() == true) View.VISIBLE else View.GONE
        copyButton.visibility = if (more?.isNotEmpty() == true && showCopyButton) View.VISIBLE else View.GONE

        // With no extra text the row is forced collapsed with a down arrow; otherwise the current
        // expanded state is left as it was.
        if (moreButton.visibility == View.GONE) {
            moreTextView.visibility = View.GONE
            moreButton.setImageResource(R.drawable.gfp__ad__debugger_arrow_down)
        }

        moreTextView.text = more
        // The listener captures this bind's more text, so each rebind replaces what gets copied.
        copyButton.setOnClickListener { onCopyClick(more, it) }
    }

    fun setExpanded(isExpanded: Boolean) {
        // Does nothing when there is no extra text, since the more button is then hidden.
        if (moreButton.visibility == View.VISIBLE) {
            moreTextView.visibility = if (isExpanded) View.VISIBLE else View.GONE
            if (moreTextView.visibility == View.VISIBLE) {
                moreButton.setImageResource(R.drawable.gfp__ad__debugger_arrow_up)
            } else {
                moreButton.setImageResource(R.drawable.gfp__ad__debugger_arrow_down)
            }
        }
    }

    private fun onToggleClick(view: View) {
        setExpanded(moreTextView.visibility != View.VISIBLE)
    }

    private fun onCopyClick(text: CharSequence?, view: View) {
        ClipboardHelper.copyToClipboard(context, text)
    }

    private fun onTouch(v: View, event: MotionEvent): Boolean {
        // Stops a scrolling parent from taking the gesture so the text can scroll; returning false
        // lets the movement method still handle the event.
        v.parent.requestDisallowInterceptTouchEvent(true)
        return false
    }
}
