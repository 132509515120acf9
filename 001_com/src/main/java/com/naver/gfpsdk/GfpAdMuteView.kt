/*
 * A frame layout that keeps one inner container for ad choices inside it and above whatever
 * children are added. Adding a child or bringing one to the front raises that container again,
 * requests to remove it are ignored, and clearing the layout adds it back, so it stays the top
 * child.
 */
package com.naver.gfpsdk

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

open class GfpAdMuteView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val adChoicesContainer: FrameLayout

    var isPlaceInAdViewCorner = false

    interface Callback {
        fun onAdMuted(feedback: AdMuteFeedback)
        fun onPrivacyClicked(privacyUrl: String)
    }

    init {
        adChoicesContainer = FrameLayout(context, attrs, defStyleAttr).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        }
        addView(adChoicesContainer)
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
        // FrameLayout's other addView overloads all end up in this one, so a newly added child
        // never covers the container.
        super.bringChildToFront(adChoicesContainer)
    }

    override fun removeView(view: View?) {
        if (adChoicesContainer != view) {
            super.removeView(view)
        }
    }

    override fun removeAllViews() {
        super.removeAllViews()
        super.addView(adChoicesContainer)
    }

    override fun bringChildToFront(child: View?) {
        super.bringChildToFront(child)
        if (adChoicesContainer != child) {
            super.bringChildToFront(adChoicesContainer)
        }
    }
}
