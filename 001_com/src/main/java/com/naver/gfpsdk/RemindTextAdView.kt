/*
 * Shows one remind text ad and keeps its status. init must come first: it stores the ad info and
 * sets the text, and until then clicks do nothing. The two containers are set apart from init.
 * show places the view at the bottom of the outer container or the ad container, and does nothing
 * while the chosen one is null. close and the close icon both detach the view, and a click on the
 * text opens the click-through, then hands the click tracker to the listener or sends it.
 */
package com.naver.gfpsdk

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.naver.ads.util.ViewUtils
import com.naver.gfpsdk.internal.NonProgressEventTracker
import com.naver.gfpsdk.internal.TrackerSender

/**
 * The remind text of a non-linear ad: its text in a bar over the video ([GfpNonLinearAdView.ContainerType.INNER])
 * or in the app's outer container ([GfpNonLinearAdView.ContainerType.OUTER]). A click opens the click-through and
 * sends the click tracker; the close icon closes it. The in-house video adapter makes one for a non-linear ad of
 * type [VastApiFrameworkType.REMIND_TEXT].
 */
internal class RemindTextAdView(context: Context) : FrameLayout(context), BaseRemindTextAdView {
    private val textView = TextView(context)
    private val closeView = ImageView(context)
    /**
     * Null until init, and onClicked returns at once while it is null.
     */
    private var adInfo: NonLinearAdInfo? = null
    private var adContainer: FrameLayout? = null
    private var outerContainer: FrameLayout? = null
    private var clickListener: GfpNonLinearAdView.NonLinearClickListener? = null
    private var status = NonLinearViewStatusType.IDLE

    init {
        // The text takes all the width the close icon leaves, through zero width and weight 1.
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(textView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(closeView)
        })
        textView.setOnClickListener { onClicked() }
        closeView.setOnClickListener { close() }
    }

    override fun init(nonLinearAdInfo: NonLinearAdInfo) {
        adInfo = nonLinearAdInfo
        textView.text = nonLinearAdInfo.data
        status = NonLinearViewStatusType.INITIALIZED
    }

    override fun setAdContainer(frameLayout: FrameLayout?) {
        adContainer = frameLayout
    }

    override fun setOuterRemindTextAdViewContainer(outerContainer: FrameLayout?) {
        this.outerContainer = outerContainer
    }

    override fun setRemindTextAdViewAttributes(remindTextAdViewAttributes: RemindTextAdViewAttributes) {
        // Without a param no attribute is applied, even colors that are set.
        remindTextAdViewAttributes.param ?: return
        remindTextAdViewAttributes.backgroundColor?.let { setBackgroundColor(it) }
        remindTextAdViewAttributes.textColor?.let { textView.setTextColor(it) }
        remindTextAdViewAttributes.closeIcon?.let { closeView.setImageDrawable(it) }
    }

    override fun show(type: GfpNonLinearAdView.ContainerType?) {
        // Any type but OUTER, null included, picks the ad container.
        val container = (if (type == GfpNonLinearAdView.ContainerType.OUTER) outerContainer else adContainer) ?: return
        // A view that has a parent can't be added again, so a second show moves the view instead
        // of throwing.
        ViewUtils.removeFromParent(this)
        container.addView(this, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        status = NonLinearViewStatusType.SHOWN
    }

    override fun close() {
        // Sets CLOSED even when the view was never shown.
        ViewUtils.removeFromParent(this)
        status = NonLinearViewStatusType.CLOSED
    }

    override fun getAdInfo(): NonLinearAdInfo? = adInfo

    override fun getViewStatusType(): NonLinearViewStatusType = status

    override fun setNonLinearClickListener(listener: GfpNonLinearAdView.NonLinearClickListener) {
        clickListener = listener
    }

    private fun onClicked() {
        val info = adInfo ?: return
        // The click-through opens through the SDK's click handler before any tracker is handled.
        info.clickThrough?.let { GfpSdk.getSdkProperties().clickHandler.handleClick(context, it) }
        // A click listener the app set takes the click tracker over; otherwise it is sent here.
        info.clickTracking?.let { url ->
            clickListener?.onClicked(NonProgressEventTracker(url, true), info.id.orEmpty())
                ?: TrackerSender.sendGetRequest(url)
        }
    }
}
