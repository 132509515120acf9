package com.naver.gfpsdk

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.annotation.CallSuper
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import com.naver.ads.NasLogger
import com.naver.ads.util.ViewUtils
import com.naver.gfpsdk.internal.AdCallResponse
import com.naver.gfpsdk.internal.AdDebugInfoProvider
import com.naver.gfpsdk.internal.AdProviderManager
import com.naver.gfpsdk.internal.DebuggerOpenActionDetector
import com.naver.gfpsdk.internal.TrackerSender
import com.naver.gfpsdk.internal.VideoAdMutableParam
import com.naver.gfpsdk.mediation.AdVideoPlayer
import com.naver.gfpsdk.mediation.InStreamVideoPlayerController
import java.lang.ref.WeakReference

/**
 * Common functionality for in-stream video advertisement managers.
 *
 * This class manages the lifecycle and display of in-stream video advertisements,
 * handling ad loading, UI overlays, and event delegation.
 *
 * @param context The context used for UI operations
 * @param adParamArg Parameters required for ad requests
 * @param adVideoPlayer The video player used for ad playback
 * @param adContainer Optional FrameLayout container for UI presentation
 * @param linearAdType Type of linear advertisement
 * @param playTimeOffsetMillis Offset in milliseconds of the content playback position
 *
 * @see GfpVideoAd The public interface that this class implements
 * @see VideoAdMediator Used internally for processing ad requests
 * @see InStreamVideoPlayerController Controls ad lifecycle and UI interactions
 */
abstract class BaseInStreamAdManager(
    val context: Context,
    private val adParamArg: AdParam,
    val adVideoPlayer: AdVideoPlayer,
    @get:VisibleForTesting
    internal var adContainer: FrameLayout?,
    @get:VisibleForTesting
    internal val linearAdType: LinearAdType = LinearAdType.PRE_ROLL,
    @get:VisibleForTesting
    internal val playTimeOffsetMillis: Long = 0L
) : GfpVideoAd {

    internal companion object {
        private val LOG_TAG = BaseInStreamAdManager::class.java.simpleName
    }

    @VisibleForTesting
    internal var adMediator: VideoAdMediator? = null

    @VisibleForTesting
    internal var adListener: VideoAdListener? = null
    @VisibleForTesting
    internal var qoeListener: GfpVideoAdQoeListener? = null

    val uiContainer: FrameLayout =
        GfpAdDebuggerOpenActionDetectLayer(context, this)

    @VisibleForTesting
    internal var videoAdOptions: GfpVideoAdOptions? = null
    @VisibleForTesting
    internal var startListener: OnStartListener? = null

    @VisibleForTesting
    internal var inStreamVideoPlayerController: InStreamVideoPlayerController? = null
    private var noticeDurationMillis: Long = 0L
    var timeoutMillis: Long = 0L

    init {
        // With a null container the layer stays detached until setAdContainer supplies one.
        adContainer?.addView(
            uiContainer,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_VERTICAL
            )
        )
    }

    /**
     * Loads ads and manages their lifecycle and display.
     *
     * This function performs the following steps:
     *
     * 1. Clears any previously requested/loaded ad state to release resources.
     * 2. Creates a [VideoAdMediator] using the current ad parameters to initiate the ad request.
     * 3. Passes [AdProviderManager.videoAdapterClasses] to the mediator.
     * 4. Uses [getMutableParam] to retrieve SDK parameters required for the current ad request.
     * 5. Stores the newly created [VideoAdMediator] instance in [adMediator].
     *
     * This is the base implementation.
     * Subclasses may override this method to perform additional tasks
     * specific to their ad type or behavior.
     */
    @CallSuper
    open fun loadAd() {
        // Destroys the previous mediator and controller first, so a reload never leaves an old
        // controller answering start, pause or skip, and its callbacks stop before the new request
        // starts.
        clear()
        adMediator = VideoAdMediator(context, adParamArg, this).also {
            it.requestAd(AdProviderManager.videoAdapterClasses, getMutableParam())
        }
    }

    /**
     * Loads ads using an ad call response.
     *
     * This method is restricted to `LIBRARY_GROUP` scope.
     * SDK users should call the standard [loadAd] method.
     *
     * This method currently ignores the provided [adCallResponse] parameter and
     * delegates to the standard [loadAd] implementation.
     *
     * @param adCallResponse Ad call response, currently ignored.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    open fun loadAd(adCallResponse: AdCallResponse) {
        loadAd()
    }

    /**
     * Notifies the start listener and starts the ad.
     */
    override fun start(enabled: Boolean) {
        // The start listener is told even when no ad has loaded and there is no controller to
        // start.
        startListener?.onStart(enabled)

        inStreamVideoPlayerController?.start(enabled)
    }

    /**
     * Pauses ad playback.
     */
    override fun pause() {
        inStreamVideoPlayerController?.pause()
    }

    /**
     * Resumes ad playback.
     */
    override fun resume() {
        inStreamVideoPlayerController?.resume()
    }

    /**
     * Shows default Ad UI.
     */
    override fun showOverlayUi() {
        inStreamVideoPlayerController?.showOverlayUi()
    }

    /**
     * Hides default Ad UI.
     */
    override fun hideOverlayUi() {
        inStreamVideoPlayerController?.hideOverlayUi()
    }

    /**
     * Skips the current Ad.
     */
    override fun skip() {
        inStreamVideoPlayerController?.skip()
    }

    /** Perform force-skip action for current Ad. */
    override fun forceSkip() {
        inStreamVideoPlayerController?.forceSkip()
    }

    /** Perform click action for currently playing Ad. */
    override fun clickVideoAd() {
        inStreamVideoPlayerController?.clickVideoAd()
    }

    /** Display NonLinearAd with given [ContainerType]. */
    override fun showNonLinearAd(containerType: GfpNonLinearAdView.ContainerType?) {
        // nonLinearAdInfo comes from the controller, so before a successful load only the warning
        // is logged.
        nonLinearAdInfo?.run {
            creativeViewUrl?.let {
                // The creative-view tracker is sent even when the view is null and nothing is
                // shown.
                TrackerSender.sendGetRequest(it)
            }
            view?.show(containerType) ?: NasLogger.w(
                LOG_TAG,
                "GfpNonLinearAdView is null. (${linearAdType.name} - NonLinearAd ID: ${nonLinearAdInfo?.id})"
            )
        } ?: NasLogger.w(
            LOG_TAG,
            "NonLinearAdInfo is null. (${linearAdType.name} - NonLinearAd ID: ${nonLinearAdInfo?.id})"
        )
    }

    fun setAdListener(listener: VideoAdListener?) {
        adListener = listener
    }

    fun setQoeListener(listener: GfpVideoAdQoeListener?) {
        qoeListener = listener
    }

    /**
     * Set a new container for ad views.
     */
    fun setAdContainer(adContainer: FrameLayout?) {
        // Returning early for the same container avoids adding uiContainer twice. addView throws
        // if the child already has a parent.
        if (this.adContainer == adContainer) {
            return
        } else {
            // uiContainer must leave its old parent before it can be added to the new one.
            this.adContainer?.removeView(uiContainer)
        }
        this.adContainer = adContainer
        // Passing null detaches the layer without attaching it anywhere.
        adContainer?.addView(
            uiContainer,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_VERTICAL
            )
        )
    }

    /**
     * Set options related to VideoAd.
     */
    fun setVideoAdOptions(videoAdOptions: GfpVideoAdOptions?) {
        this.videoAdOptions = videoAdOptions
    }

    /**
     * Get options related to VideoAd.
     */
    fun getVideoAdOptions(): GfpVideoAdOptions {
        // Creates the default options only once and keeps them, so later calls return the same
        // instance.
        return (videoAdOptions ?: GfpVideoAdOptions().apply {
            videoAdOptions = this
        }).also {
            // The manager's own linearAdType overwrites whatever the caller set, on every read.
            it.linearAdType = linearAdType
        }
    }

    /**
     * Releases Manager's resources.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    internal fun clear() {
        adMediator?.destroy()
        adMediator = null

        // A controller is present only after successLoad. Until then, playback calls are no-ops.
        inStreamVideoPlayerController?.destroy()
        inStreamVideoPlayerController = null
    }

    /**
     * Releases listeners, the UI container and ad related instances.
     */
    fun destroy() {
        // Listeners are dropped before clear(), so callbacks fired while the mediator and
        // controller are destroyed reach no listener.
        qoeListener = null
        startListener = null
        adListener = null
        // Detaching first keeps the view tree from holding a layer that is about to be emptied.
        ViewUtils.removeFromParent(uiContainer)
        (uiContainer as? GfpAdDebuggerOpenActionDetectLayer)?.cleanup()
        clear()
    }

    /**
     * Sets a listener that is notified when [start] is called.
     *
     * @param startListener The listener to observe the start action.
     */
    fun setOnStartListener(startListener: OnStartListener) {
        this.startListener = startListener
    }

    /**
     * Gets the correct SDK parameters for the ad request.
     *
     * @return Ad request parameters
     */
    protected abstract fun getMutableParam(): VideoAdMutableParam

    protected abstract fun setGfpVideoProperties(gfpVideoProperties: GfpVideoProperties?)

    /**
     * The controller is stored before listeners run, so a listener that calls start() in
     * onAdLoaded reaches it, and adQoeInfo reads from this controller.
     */
    fun successToLoad(controller: InStreamVideoPlayerController) {
        this.inStreamVideoPlayerController = controller

        adListener?.onAdLoaded(this)
        // adQoeInfo may be null if the controller provides none.
        qoeListener?.onAdLoaded(adQoeInfo)
    }

    fun failedToLoad(error: GfpError) {
        NasLogger.w(
            LOG_TAG,
            "failedToLoad: code[${error.errorCode}] subCode[${error.errorSubCode}] message[${error.errorMessage}]"
        )

        // Load failures and playback errors go to the same onError callbacks and differ only by
        // log prefix.
        adListener?.onError(this, error)
        qoeListener?.onError(error)
    }

    fun adClicked() {
        adListener?.onAdClicked(this)
        qoeListener?.onAdClicked(adQoeInfo)
    }

    fun adStarted() {
        adListener?.onAdStarted(this)
        qoeListener?.onAdStarted(adQoeInfo)
    }

    fun adCompleted() {
        adListener?.onAdCompleted(this)
        qoeListener?.onAdCompleted(adQoeInfo)
    }

    /**
     * Resume, pause and skip are reported only to the QoE listener, not to adListener.
     */
    fun adResumed() {
        qoeListener?.onAdResumed(adQoeInfo)
    }

    fun adPaused() {
        qoeListener?.onAdPaused(adQoeInfo)
    }

    fun adSkipped() {
        qoeListener?.onAdSkipped(adQoeInfo)
    }

    fun adError(error: GfpError) {
        NasLogger.w(
            LOG_TAG,
            "adError: code[${error.errorCode}] subCode[${error.errorSubCode}] message[${error.errorMessage}]"
        )

        adListener?.onError(this, error)
        qoeListener?.onError(error)
    }

    fun interface OnStartListener {
        fun onStart(isStarted: Boolean)
    }

    @Deprecated(message = "May be removed next version", replaceWith = ReplaceWith(""))
    override fun getVideoMediaInfo(): VideoMediaInfo? {
        return null
    }

    /**
     * Null before the first loadAd and after clear or destroy. The same holds for the other
     * mediator-backed getters below.
     */
    override fun getAdCallId(): String? {
        return adMediator?.requestId
    }

    override fun getAdParam(): AdParam {
        return adParamArg
    }

    override fun getAdProviderName(): String? {
        return adMediator?.adProviderName
    }

    override fun getResponseInfo(): GfpResponseInfo? {
        return adMediator?.getResponseInfo()
    }

    override fun getAdContextInfo(): AdContextInfo? {
        return adMediator?.adContextInfo
    }

    /** Used for in-stream ad to know that to play which position of content stream. */
    override fun getTimeOffsetMillis(): Long {
        // Fixed at construction. It defaults to 0 for pre-roll.
        return playTimeOffsetMillis
    }

    /**
     * Stays 0 until set. The manager does not validate the value.
     */
    fun setNoticeDurationMillis(noticeDurationMillis: Long) {
        this.noticeDurationMillis = noticeDurationMillis
    }

    override fun getNoticeDurationMillis(): Long {
        return noticeDurationMillis
    }

    override fun getLoudnessInfo(): String? {
        return inStreamVideoPlayerController?.loudnessInfo
    }

    /** Current non-linear ad info */
    override fun getNonLinearAdInfo(): NonLinearAdInfo? {
        return inStreamVideoPlayerController?.nonLinearAdInfo
    }

    /** Current Ad status info */
    override fun getAdQoeInfo(): GfpVideoAdQoeInfo? {
        return inStreamVideoPlayerController?.gfpVideoAdQoeInfo
    }

    internal class GfpAdDebuggerOpenActionDetectLayer(
        context: Context,
        manager: BaseInStreamAdManager,
        attrs: AttributeSet? = null
    ) : FrameLayout(context, attrs), AdDebugInfoProvider {

        /**
         * A weak reference lets the view tree hold the layer without keeping the manager alive.
         */
        private val manager: WeakReference<BaseInStreamAdManager> = WeakReference(manager)
        private var patternDetector: DebuggerOpenActionDetector? = object : DebuggerOpenActionDetector(this@GfpAdDebuggerOpenActionDetectLayer) {
            override fun onPatternDetected() {
                // Playback is paused before the base handling runs. Once the manager is collected
                // or cleared, this does nothing.
                this@GfpAdDebuggerOpenActionDetectLayer.manager.get()?.pause()

                super.onPatternDetected()
            }
        }

        override fun getAdCallIdForDebugger(): String? {
            return manager.get()?.adCallId
        }

        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            // The detector only observes. Its result is ignored and the event still goes to the
            // children. After cleanup, touches pass through unobserved.
            patternDetector?.onTouch(this, ev)

            return super.dispatchTouchEvent(ev)
        }

        /**
         * After cleanup, getAdCallIdForDebugger returns null and the pattern can no longer be
         * detected.
         */
        fun cleanup() {
            patternDetector = null
            manager.clear()
            removeAllViews()
        }
    }
}
