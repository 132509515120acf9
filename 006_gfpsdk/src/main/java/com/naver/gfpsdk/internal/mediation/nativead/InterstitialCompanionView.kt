/*
 * A companion ad view for interstitials that inflates a layout holding a close button and a top
 * gradient image, and keeps that gradient above every other child. The child-management overrides
 * raise the gradient again after adds and front moves, ignore attempts to remove it singly, and
 * re-add it after clearing. onShown shows only the close icon and makes a click dispatch a Close
 * player event; setCloseListener swaps in another click action.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.naver.ads.video.player.CompanionAdSlot
import com.naver.ads.video.player.PlayerEvent
import com.naver.ads.video.vast.ResolvedCompanion
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.BaseCompanionAdView
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.InterstitialCloseButton
import com.naver.gfpsdk.mediation.nda.R

@SuppressLint("ViewConstructor")
internal class InterstitialCompanionView @JvmOverloads constructor(
    context: Context,
    companionAdSlot: CompanionAdSlot,
    preSelectedCompanion: ResolvedCompanion? = null,
    companionCreatives: List<ResolvedCompanion> = emptyList()
) : BaseCompanionAdView<InterstitialCloseButton>(
    context, companionAdSlot, preSelectedCompanion, companionCreatives
) {
    private var topGradient: ImageView? = null

    override fun createView(): InterstitialCloseButton {
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__interstitial_companion, this)
        return findViewById<InterstitialCloseButton>(R.id.gfp__ad__interstitial_close_button).also {
            // The gradient is assigned only after inflation, so the addView calls made while
            // inflating do not reorder children. Reordering starts with later additions.
            topGradient = findViewById<ImageView>(R.id.gfp__ad__interstitial_top_gradient)
        }
    }

    override fun onShown() {
        view.showCloseIconOnly()
        view.setCloseClickListener {
            dispatchEvent(PlayerEvent.Close)
        }
    }

    override fun setCloseListener(listener: () -> Unit) {
        view.setCloseClickListener { listener.invoke() }
    }

    override fun getCompanionContentDescription(): String? {
        return resources?.getString(R.string.gfp__ad__fullscreen_companion_ad_desc)
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
        // The local copy allows a smart cast of the mutable property.
        val topGradient = topGradient
        if (topGradient != null) {
            // Calling super avoids re-entering this class's own bringChildToFront override.
            super.bringChildToFront(topGradient)
        }
    }

    override fun removeView(view: View?) {
        // Removing the gradient by reference is ignored, so it stays attached.
        if (topGradient != view) {
            super.removeView(view)
        }
    }

    override fun removeAllViews() {
        super.removeAllViews()
        topGradient?.let {
            // After a full clear the gradient is added back as the only child, so it stays on top
            // of later additions.
            super.addView(it)
        }
    }

    override fun bringChildToFront(child: View?) {
        super.bringChildToFront(child)

        val topGradient = topGradient
        // This is skipped when the gradient itself is the child being moved, since it is already
        // in front.
        if (this.topGradient != child && topGradient != null) {
            super.bringChildToFront(topGradient)
        }
    }
}
