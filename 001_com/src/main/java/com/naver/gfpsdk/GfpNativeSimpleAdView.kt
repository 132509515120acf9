/*
 * Hosts a native simple ad in a FrameLayout: a centered media view, an overlay container and an
 * additional container, plus an optional background container with a gradient child kept at index
 * 0. setNativeSimpleAd takes the ad's api, untracks any view that api tracked before and this
 * view's previous api, then tracks this view. initializeBackgroundContainer and the update methods
 * share backgroundLayoutParams and adjust the gradient child. The overridden add, remove and
 * bring-to-front methods lift the overlay and additional containers back above other children
 * after each change. onMeasure derives every size from the media view's measured size, and
 * onLayout centers each visible child.
 */
package com.naver.gfpsdk

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.IntRange
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import androidx.core.view.children
import com.naver.ads.NasLogger
import com.naver.ads.util.MeasureUtils
import com.naver.ads.util.Validate
import com.naver.gfpsdk.internal.AdDebugInfoProvider
import com.naver.gfpsdk.internal.DebuggerOpenActionDetector
import com.naver.gfpsdk.internal.BottomGradientView
import com.naver.gfpsdk.internal.StyleRecord
import com.naver.gfpsdk.internal.ViewExtensions
import com.naver.gfpsdk.mediation.NativeSimpleApi

/**
 * [GfpNativeSimpleAdView] is a custom view to render a registered native simple ad.
 */
class GfpNativeSimpleAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), ViewExtensions, AdDebugInfoProvider {

    /**
     * The [GfpMediaView] of this ad view.
     */
    val mediaView: GfpMediaView = GfpMediaView(context).apply {
        // Wraps its content so that onMeasure can use the media view's own measured size as the
        // base for the whole ad view.
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER,
        )
    }

    /**
     * Holds GfpAdMuteView children; onMeasure resizes each one's adChoicesContainer and measures
     * this container exactly to the resolved view size.
     */
    val additionalContainer = FrameLayout(context).apply {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        )
    }

    /**
     * Has no layout params of its own; onMeasure sizes it to the background width when a
     * background exists, otherwise to the media view's size.
     */
    val overlayContainer = FrameLayout(context)

    @VisibleForTesting
    internal var api: NativeSimpleApi? = null

    /**
     * Sees every touch event in dispatchTouchEvent before normal dispatch runs.
     */
    private val touchHandler = DebuggerOpenActionDetector(this)

    /**
     * Set on each setNativeSimpleAd call, including when the same view is already tracked, and
     * returned to the debugger.
     */
    private var adCallId: String? = null

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    override fun getAdCallIdForDebugger(): String? = adCallId

    // Graphic Background
    @VisibleForTesting
    internal var backgroundContainer: BackgroundContainer? = null
    /**
     * One instance is shared by the gradient child and the update methods; updateBackgroundMargins
     * changes it in place and reassigns it to the child so the new margins take effect.
     */
    @VisibleForTesting
    internal var backgroundLayoutParams: LayoutParams? = null

    /**
     * Emptied whenever a different ad is bound in setNativeSimpleAd.
     */
    val extraAdViews = mutableMapOf<String, FrameLayout>()

    /**
     * Each add goes through the addView override, so the additional container ends topmost with
     * the overlay container just below it.
     */
    init {
        addView(mediaView)
        addView(overlayContainer)
        addView(additionalContainer)
    }

    /**
     * Returns early only when there is neither an existing container nor a style; with a null
     * style and an existing container, the margins and max width are computed from 0 dp.
     */
    internal fun initializeBackgroundContainer(style: StyleRecord?, extendedBottomBackgroundHeight: Int = 0, theme: ResolvedTheme) {
        if (backgroundContainer == null && style == null) return

        backgroundLayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        ).apply {
            setMargins(
                this@GfpNativeSimpleAdView.dpToPxInt(style?.leftMargin?.toFloat() ?: 0f),
                this@GfpNativeSimpleAdView.dpToPxInt(style?.topMargin?.toFloat() ?: 0f),
                this@GfpNativeSimpleAdView.dpToPxInt(style?.rightMargin?.toFloat() ?: 0f),
                this@GfpNativeSimpleAdView.dpToPxInt(style?.bottomMargin?.toFloat() ?: 0f),
            )
        }
        // Reuse path: when the existing container has a child at index 0, that child gets the new
        // params, style and theme instead of being replaced.
        var container = backgroundContainer
        var gradientView: View? = null
        if (container != null) {
            container.maxWidth = getMaxWidthFromStyle(style)
            gradientView = container.getChildAt(0)
            if (gradientView != null) {
                gradientView.layoutParams = backgroundLayoutParams
                if (gradientView is BottomGradientView) {
                    gradientView.applyStyle(style)
                    gradientView.applyBottomTheme(extendedBottomBackgroundHeight, theme)
                }
            }
        }
        if (gradientView == null) {
            // Without a child to reuse, a new container with a new gradient view replaces the old one
            container = BackgroundContainer(context).apply {
                maxWidth = getMaxWidthFromStyle(style)
                layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    Gravity.CENTER,
                )
            }
            backgroundContainer = container
            container.addView(BottomGradientView(context).apply {
                applyStyle(style)
                layoutParams = backgroundLayoutParams
                applyBottomTheme(extendedBottomBackgroundHeight, theme)
            }, 0)
        }

        // Removing and re-adding at index 0 puts the background beneath the media view. Clipping
        // is turned off on the container, this view and its parent so the gradient can draw
        // outside their bounds.
        val bgContainer = backgroundContainer ?: return
        removeView(bgContainer)
        addView(bgContainer, 0)
        bgContainer.clipChildren = false
        this.clipChildren = false
        (this.parent as? ViewGroup)?.clipChildren = false
    }

    /**
     * A negative value keeps the current margin; for example, left = -1 and top = 8 keeps the left
     * margin and sets the top margin to 8. These values are applied as given, with no dp
     * conversion. Margins stay unchanged until initializeBackgroundContainer has created the
     * params. A null shadowBasis is passed as 0.
     */
    fun updateBackgroundMargins(left: Int, top: Int, right: Int, bottom: Int, shadowBasis: Int?, extendedBottomBackgroundHeight: Int) {
        backgroundLayoutParams?.apply {
            leftMargin = if (left >= 0) left else leftMargin
            topMargin = if (top >= 0) top else topMargin
            rightMargin = if (right >= 0) right else rightMargin
            bottomMargin = if (bottom >= 0) bottom else bottomMargin
        }

        val firstView = backgroundContainer?.children?.firstOrNull()
        if (firstView != null) {
            firstView.layoutParams = backgroundLayoutParams
            if (firstView is BottomGradientView) {
                firstView.setMarginFlags(shadowBasis ?: 0)
                firstView.applyBottomTheme(extendedBottomBackgroundHeight)
            }
        }
    }

    /**
     * Affects only the child at index 0, and does nothing when there is no container or it is
     * empty; invalidate forces a redraw with the new alpha values.
     */
    fun updateBackgroundAlpha(alpha: Float, gradientAlpha: Float) {
        backgroundContainer?.takeIf { it.childCount != 0 }?.getChildAt(0)?.also {
            it.alpha = alpha
            if (it is BottomGradientView) {
                it.setGradientAlphaClamped(gradientAlpha)
            }
            it.invalidate()
        }
    }

    fun updateBackgroundShadowRadius(shadowRadius: Float) {
        // Picks the first BottomGradientView among the children, wherever it sits, unlike the
        // alpha update, which uses index 0 only.
        backgroundContainer?.children?.filterIsInstance<BottomGradientView>()?.firstOrNull()
            ?.setCornerRadius(shadowRadius)
    }

    /**
     * Sets a [GfpNativeSimpleAd] to bind it in this view and track the ad.
     */
    fun setNativeSimpleAd(nativeSimpleAd: GfpNativeSimpleAd) {
        val newApi = Validate.checkNotNull(
            nativeSimpleAd.nativeSimpleApi, "NativeSimpleApi is null."
        )
        adCallId = nativeSimpleAd.adCallId
        val trackedAdView = newApi.getTrackedAdView()
        // When this same view is already tracked, nothing else changes: extra views, local extras
        // and the media description stay as they are.
        if (trackedAdView === this) {
            NasLogger.i(LOG_TAG, "Same 'GfpNativeSimpleAdView' and 'NativeSimpleApi', so no need to track it back.")
            return
        } else if (null != trackedAdView) {
            NasLogger.i(LOG_TAG, "There is a 'GfpNativeSimpleAdView' that was previously tracked by the given 'GfpNativeSimpleAd'.")
            trackedAdView.api?.untrackView(trackedAdView)
            trackedAdView.api = null
        }
        // Clears state from the previous ad and untracks this view from its previous api before
        // switching to the new one.
        extraAdViews.clear()
        api?.untrackView(this)
        api = newApi
        newApi.setLocalExtras(nativeSimpleAd.localExtras)
        newApi.mediaAltText?.let {
            mediaView.contentDescription = it
        }
        newApi.trackView(this)
    }

    /**
     * Every add path lifts the overlay and then the additional container, so injected children
     * always stay beneath them.
     */
    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
        super.bringChildToFront(overlayContainer)
        super.bringChildToFront(additionalContainer)
    }

    override fun removeView(view: View?) {
        // The three built-in containers cannot be removed through this method; other children, the
        // background container included, can be.
        if (view !== additionalContainer && view !== mediaView && view !== overlayContainer) {
            super.removeView(view)
        }
    }

    override fun removeAllViews() {
        // The background is re-added first so it sits at the bottom, followed by the media,
        // overlay and additional containers in their usual order.
        super.removeAllViews()
        backgroundContainer?.let { super.addView(it) }
        super.addView(mediaView)
        super.addView(overlayContainer)
        super.addView(additionalContainer)
    }

    override fun bringChildToFront(child: View?) {
        super.bringChildToFront(child)
        // Lifting any other child would cover the two containers, so they are raised again
        // afterward.
        if (overlayContainer !== child && additionalContainer !== child) {
            super.bringChildToFront(overlayContainer)
            super.bringChildToFront(additionalContainer)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The detector's result is ignored, and the event is always dispatched normally.
        touchHandler.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Example: media measures 300x200 with a width spec of EXACTLY 360 and a height spec of
     * AT_MOST 500, giving 360x200. A corner mute view gets 360x200. With a background, it gets the
     * background width minus its horizontal margins by 200. Otherwise it gets 300x200.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChild(mediaView, widthMeasureSpec, heightMeasureSpec)
        val mediaViewWidth = mediaView.measuredWidth
        val mediaViewHeight = mediaView.measuredHeight
        val screenWidth = resolveSize(suggestedMinimumWidth.coerceAtLeast(mediaViewWidth), widthMeasureSpec)
        val screenHeight = resolveSize(mediaViewHeight, heightMeasureSpec)
        for (i in 0 until additionalContainer.childCount) {
            val child = additionalContainer.getChildAt(i)
            if (child !is GfpAdMuteView) {
                continue
            }
            val width: Int
            val height: Int
            if (child.isPlaceInAdViewCorner) {
                width = screenWidth
                height = screenHeight
            } else if (null != backgroundContainer) {
                width = getBackgroundContainerWidth(true, screenWidth)
                height = mediaViewHeight
            } else {
                width = mediaViewWidth
                height = mediaViewHeight
            }
            val adChoicesContainer = child.adChoicesContainer
            // Casts to FrameLayout.LayoutParams, so the adChoicesContainer must already have
            // params of that type.
            adChoicesContainer.layoutParams = (adChoicesContainer.layoutParams as LayoutParams).apply {
                this.width = width
                this.height = height
                this.gravity = Gravity.CENTER
            }
        }
        MeasureUtils.measureExactly(additionalContainer, screenWidth, screenHeight)
        // The background and overlay use the background width without subtracting margins and take
        // the full resolved height; without a background, the overlay matches the media view
        // exactly.
        backgroundContainer?.let { bgContainer ->
            val bgContainerWidth = getBackgroundContainerWidth(false, screenWidth)
            MeasureUtils.measureExactly(bgContainer, bgContainerWidth, screenHeight)
            MeasureUtils.measureExactly(overlayContainer, bgContainerWidth, screenHeight)
        } ?: run {
            MeasureUtils.measureExactly(overlayContainer, mediaViewWidth, mediaViewHeight)
        }
        setMeasuredDimension(screenWidth, screenHeight)
    }

    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Centers each non-GONE child within this view and ignores gravity and margins; for
        // example, a 300 px child in a 360 px view is placed with left = 30.
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            if (child.visibility == GONE) continue
            val childLeft = (right - left - child.measuredWidth) / 2
            val childTop = (bottom - top - child.measuredHeight) / 2
            child.layout(childLeft, childTop, childLeft + child.measuredWidth, childTop + child.measuredHeight)
        }
    }

    @VisibleForTesting
    internal fun getBackgroundContainerWidth(excludeHorizontalMargins: Boolean, fallbackWidth: Int): Int {
        val containerWidth = backgroundContainer?.let {
            var width = fallbackWidth
            if (it.hasMaxWidthConstraint()) {
                width = fallbackWidth.coerceAtMost(it.maxWidth)
            }
            val margins = if (excludeHorizontalMargins) backgroundLayoutParams?.run {
                leftMargin + rightMargin
            } ?: 0 else 0
            (width - margins).coerceAtLeast(0)
        } ?: fallbackWidth
        return containerWidth
    }

    @VisibleForTesting
    internal fun getMaxWidthFromStyle(style: StyleRecord?): Int {
        val dp = style?.maxWidth?.toFloat() ?: 0f
        return this@GfpNativeSimpleAdView.dpToPxInt(dp)
    }

    class BackgroundContainer @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : FrameLayout(context, attrs, defStyleAttr) {
        /**
         * Stored in px; a value of 0 means no width cap, as hasMaxWidthConstraint checks.
         */
        @IntRange(from = 0)
        internal var maxWidth: Int = 0

        internal fun hasMaxWidthConstraint(): Boolean {
            return maxWidth > 0
        }
    }

    companion object {
        private val LOG_TAG = GfpNativeSimpleAdView::class.java.simpleName
    }

}
