/*
 * Lays a semi-transparent, initially invisible full-size layer over the companion slot's
 * container, chooses one companion, and loads its resource as a web view or an image child.
 * renderCompanion runs at most once, guarded by resolvedFlag. It is reached from onMeasure once a
 * width is known, or from setEventListener when a companion was chosen up front. A successful
 * choice sets the shared FullScreenAdState.companionAdSelected flag and stores a CreativeView
 * event, which is sent the first time the layer becomes visible; dispatchError clears that flag.
 * The subclass's own view is always kept on top and cannot be removed.
 */
package com.naver.gfpsdk.internal.mediation.nda.fullscreen

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import com.naver.ads.image.ImageCallback
import com.naver.ads.image.ImageLoader
import com.naver.ads.image.ImageRequest
import com.naver.ads.util.ClickHandler
import com.naver.ads.video.VideoAdErrorCode
import com.naver.ads.video.VideoAdState
import com.naver.ads.video.VideoAdsRenderingOptions
import com.naver.ads.video.VideoAdsRequest
import com.naver.ads.video.VideoProgressUpdate
import com.naver.ads.video.player.CompanionAdSlot
import com.naver.ads.video.player.CompanionEvent
import com.naver.ads.video.player.PlayerEvent
import com.naver.ads.video.player.ResolvedCompanionAdViewGroup
import com.naver.ads.video.player.UiElementViewGroup
import com.naver.ads.video.vast.ResolvedCompanion
import com.naver.ads.video.vast.ResourcesProvider
import com.naver.ads.webview.AdWebViewControllerListener
import com.naver.ads.webview.AdWebViewErrorCode
import com.naver.ads.webview.AdWebViewSize
import com.naver.ads.webview.R
import java.util.concurrent.atomic.AtomicBoolean

@SuppressLint("ViewConstructor")
internal abstract class BaseCompanionAdView<T : View> @JvmOverloads constructor(
    context: Context,
    val adSlot: CompanionAdSlot,
    val preSelectedCompanion: ResolvedCompanion? = null,
    companionCreatives: List<ResolvedCompanion> = emptyList()
) : ResolvedCompanionAdViewGroup(context, adSlot, preSelectedCompanion, companionCreatives) {
    /**
     * Set by renderCompanion before it does anything else, so later layout passes in onMeasure and
     * a later listener registration cannot choose a second companion.
     */
    @VisibleForTesting
    val resolvedFlag = AtomicBoolean(false)
    /**
     * Becomes true on the first setVisibility(VISIBLE); it stops onShown and the CreativeView
     * dispatch from repeating and makes canRenderInState return false.
     */
    var shown: Boolean = false
    var currentTimeMillis: Long = 0
    @VisibleForTesting
    var durationMillis: Long = 0
    @VisibleForTesting
    var state: VideoAdState? = null
    var clickHandler: ClickHandler? = null
    var creativeView: CompanionEvent.CreativeView? = null
    /**
     * createView is called during base-class construction, before any subclass property
     * initializers have run.
     */
    open val view: T = createView()
    private var companionWillDisplayWithoutSkip: Boolean = true

    /**
     * Starting INVISIBLE ensures a later setVisibility(VISIBLE) takes the first-show path;
     * accessibility stays off until that point.
     */
    init {
        this.apply {
            visibility = INVISIBLE
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.naver__ads__semitransparent))
            adSlot.container.addView(
                this,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    abstract fun createView(): T

    @VisibleForTesting
    abstract fun onShown()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (resolvedFlag.get()) {
            return
        }

        // A zero measured width means no size to choose by yet, so nothing is rendered and a later
        // measure pass retries.
        val resolvedCompanion = if (measuredWidth > 0) {
            selectResolvedCompanion(measuredWidth, measuredHeight)
        } else {
            null
        }
        resolvedCompanion?.let { renderCompanion(it) }
    }

    override fun initialize(
        trackingProvider: ResolvedCompanion,
        adsRequest: VideoAdsRequest,
        adsRenderingOptions: VideoAdsRenderingOptions
    ) {
        super.initialize(trackingProvider, adsRequest, adsRenderingOptions)

        companionWillDisplayWithoutSkip = adsRequest.companionAdWillDisplayWithOutSkip
    }

    @VisibleForTesting
    fun renderCompanion(resolvedCompanion: ResolvedCompanion) {

        if (resolvedFlag.get()) {
            return
        }
        resolvedFlag.set(true)

        // Slot and companion must agree: an end-card-only slot rejects a CONCURRENT companion, and
        // any other slot rejects an END_CARD companion; for example, an ALLOW_ONLY_END_CARD slot
        // with an END_CARD companion gets a click listener, becomes an end card and dispatches
        // Selected.
        var errorCode: VideoAdErrorCode? = null

        // Reset first so that only the accepted end-card branch leaves endCard true.
        setEndCard(false)
        if (adSlot.renderingType == CompanionAdSlot.RenderingType.ALLOW_ONLY_END_CARD) {
            if (resolvedCompanion.renderingMode == ResolvedCompanion.RenderingMode.CONCURRENT) {
                errorCode = VideoAdErrorCode.COMPANION_AD_RENDERING_FAILED
            } else {
                // A blank click-through URL falls back to PlayerEvent.Click; otherwise Clicked is
                // sent only when the handler reports true, and nothing is sent if no handler has
                // been stored yet.
                setOnClickListener {
                    val clickThroughUrl = resolvedCompanion.clickThroughUrlTemplate
                    if (clickThroughUrl.isNullOrBlank()) {
                        dispatchEvent(PlayerEvent.Click)
                    } else {
                        clickHandler?.handleClick(
                            context,
                            clickThroughUrl
                        )?.let { isHandled ->
                            if (isHandled) {
                                dispatchEvent(CompanionEvent.Clicked(resolvedCompanion))
                            }
                        }
                    }
                }
                setEndCard(true)
            }
        } else if (resolvedCompanion.renderingMode == ResolvedCompanion.RenderingMode.END_CARD) {
            errorCode = VideoAdErrorCode.COMPANION_AD_RENDERING_FAILED
        }

        if (errorCode != null) {
            dispatchError(resolvedCompanion, errorCode)
        } else {
            dispatchEvent(CompanionEvent.Selected(resolvedCompanion))
            creativeView = CompanionEvent.CreativeView(resolvedCompanion)
            // Shared flag that other full-screen code can read; dispatchError sets it back to
            // false.
            FullScreenAdState.companionAdSelected.set(true)
        }
    }

    override fun resolveWebViewResource(
        resolvedCompanion: ResolvedCompanion,
        resource: ResourcesProvider.Resource,
        adsRenderingOptions: VideoAdsRenderingOptions
    ) {
        val adWebViewControllerFactory = adsRenderingOptions.adWebViewControllerFactory
        // Kept for the end-card click listener installed in renderCompanion.
        clickHandler = adsRenderingOptions.clickHandler

        adWebViewControllerFactory.create(
                context,
                AdWebViewSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            ).apply {
                setAdWebViewController(this)
                setControllerListener(object : AdWebViewControllerListener {
                    override fun onAdLoaded() {
                        // do nothing
                    }

                    override fun onAdError(errorCode: AdWebViewErrorCode) {
                        dispatchError(
                            resolvedCompanion,
                            VideoAdErrorCode.COMPANION_AD_FETCHING_FAILED
                        )
                    }

                    override fun onAdClicked() {
                        dispatchEvent(CompanionEvent.Clicked(resolvedCompanion))
                    }
                })
                fillContent(resource.value)
                // The web content is hidden from accessibility services; this layer supplies a
                // single description through getCompanionContentDescription instead.
                adWebViewContainer.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                setChildView(adWebViewContainer, resolvedCompanion)
            }
    }

    override fun setEventListener(eventListener: UiElementViewGroup.EventListener?) {
        super.setEventListener(eventListener)

        preSelectedCompanion?.let {
            // 초기화되자마자 preSelectedCompanion 노출하지 않고, 리스너 등록할 때까지 지연
            renderCompanion(it)
        }
    }

    override fun internalUpdate(state: VideoAdState, adProgress: VideoProgressUpdate, muted: Boolean) {
        // Timing is copied only when the duration is positive, so the last real values survive
        // updates that report no duration.
        if (adProgress.durationTimeMillis > 0) {
            currentTimeMillis = adProgress.currentTimeMillis
            durationMillis = adProgress.durationTimeMillis
        }

        this.state = state
    }

    @VisibleForTesting
    fun canRenderInState(currentState: VideoAdState): Boolean {
        val lastState = state
        val running = lastState == VideoAdState.STATE_PLAYING || lastState == VideoAdState.STATE_PAUSED

        return !shown && ((running && currentState == VideoAdState.STATE_NONE && durationMillis > 0) || this.visibility == VISIBLE)
    }

    override fun resolveImageViewResource(
        resolvedCompanion: ResolvedCompanion,
        resource: ResourcesProvider.Resource,
        adsRenderingOptions: VideoAdsRenderingOptions
    ) {
        val imageUrl = resource.value
        clickHandler = adsRenderingOptions.clickHandler

        // Loading is asynchronous; the result arrives in ImageResponseCallback, which either
        // attaches an ImageView or reports a fetch failure.
        ImageLoader.enqueue(ImageRequest(Uri.parse(imageUrl)), ImageResponseCallback(this, resolvedCompanion))
    }

    /**
     * Holds the owning layer and the chosen companion so the asynchronous response can attach or
     * fail against them.
     */
    private class ImageResponseCallback(private val baseView: BaseCompanionAdView<*>, private val companion: ResolvedCompanion) : ImageCallback {
        override fun onResponse(request: ImageRequest, response: Bitmap) {

            ImageView(baseView.context).also { imageView ->
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                imageView.setImageBitmap(response)
                imageView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                baseView.setChildView(imageView, companion)
            }
        }

        override fun onFailure(request: ImageRequest, e: Exception) {
            baseView.dispatchError(companion, VideoAdErrorCode.COMPANION_AD_FETCHING_FAILED)
        }
    }

    override fun setConcurrentChildView(resolvedCompanion: ResolvedCompanion) {

        // 동시 노출에서는 자체 뷰를 숨김
        view.visibility = GONE
    }

    override fun setEndCardChildView(resolvedCompanion: ResolvedCompanion) {

        // companion 노출
        view.visibility = VISIBLE

        // Closing the end card is reported as a player-level Close event rather than a companion
        // event.
        setCloseListener {
            dispatchEvent(PlayerEvent.Close)
        }
    }

    abstract fun setCloseListener(listener: () -> Unit)

    override fun hasEndCard(): Boolean {
        // Requires both a resolved child and acceptance as an end card in renderCompanion.
        return childView != null && endCard
    }

    @VisibleForTesting
    fun dispatchError(resolvedCompanion: ResolvedCompanion, errorCode: VideoAdErrorCode) {

        // Clears the shared selection flag before reporting, so an earlier successful selection no
        // longer counts.
        FullScreenAdState.companionAdSelected.set(false)

        dispatchEvent(CompanionEvent.Error(resolvedCompanion, errorCode))
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
        // The subclass's own view is moved back to the front after every insertion, so loaded
        // content never covers it.
        super.bringChildToFront(view)
    }

    override fun removeView(view: View?) {
        // Requests to remove the subclass's own view are ignored.
        if (view != this.view) {
            super.removeView(view)
        }
    }

    override fun removeAllViews() {
        super.removeAllViews()
        // Clearing the children would also detach the subclass's own view, so it is added back at
        // once.
        super.addView(view)
    }

    override fun bringChildToFront(child: View?) {
        super.bringChildToFront(child)
        // Re-raises the subclass's own view after raising any other child.
        if (view != child) {
            super.bringChildToFront(view)
        }
    }

    abstract fun getCompanionContentDescription(): String?

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo?) {
        super.onInitializeAccessibilityNodeInfo(info)
        // The description comes from the subclass and replaces whatever the base class set.
        info?.contentDescription = getCompanionContentDescription()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)

        // The first transition to VISIBLE runs onShown, sends the pending CreativeView once and
        // then drops it, and makes the layer important for accessibility; hiding the layer and
        // showing it again does not repeat any of this.
        if (visibility == VISIBLE && !shown) {
            shown = true
            onShown()

            creativeView?.let {
                dispatchEvent(it)
            }
            creativeView = null

            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        }
    }
}
