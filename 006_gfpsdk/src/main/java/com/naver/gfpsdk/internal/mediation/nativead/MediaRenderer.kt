/*
 * Drives autoplay of a native ad's media view from three inputs: its on-screen exposure, its
 * AdMuteView status and audio focus. The observation condition comes from an
 * AutoPlayBehaviorProvider and an AutoPlayConfig, and it is resolved again on every read, so a
 * DynamicAutoPlayCondition follows behavior changes. bindRendering sets the background, starts the
 * ViewObserver and subscribes to the AdMuteView. Each exposure entry is stored and, while the mute
 * view is IDLE, evaluateEntry turns it into a verdict for onVisibilityChanged. That method uses
 * the pendingPlay, pendingPause and interruptedByAudioFocus flags to call the open hooks pause2,
 * resume, restore and updatePlayWhenReady; release undoes the bindings.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.annotation.IntRange
import androidx.annotation.VisibleForTesting
import com.naver.ads.util.Validate
import com.naver.ads.video.AudioFocusManager
import com.naver.ads.visibility.DefaultViewObserverEntry
import com.naver.ads.visibility.ViewObserver
import com.naver.gfpsdk.GfpMediaType
import com.naver.gfpsdk.internal.AdResponse2
import com.naver.gfpsdk.internal.NativeVideoOptions.AutoPlayBehaviorHolder
import com.naver.gfpsdk.internal.NativeVideoOptions.AutoPlayBehaviorProvider
import com.naver.gfpsdk.internal.NativeVideoOptions.AutoPlayBehavior as ResolvedAutoPlayBehavior
import com.naver.gfpsdk.internal.AutoPlayConfig
import com.naver.gfpsdk.internal.VideoAdPlayer
import com.naver.gfpsdk.internal.mediation.nativead.MediaRenderer.ResolvedObservationCondition.CenterVerticalCondition
import com.naver.gfpsdk.internal.mediation.nativead.MediaRenderer.ResolvedObservationCondition.DisabledCondition
import com.naver.gfpsdk.internal.mediation.nativead.MediaRenderer.ResolvedObservationCondition.FullyCenteredCondition
import com.naver.gfpsdk.internal.mediation.nativead.MediaRenderer.ResolvedObservationCondition.ImmediateCondition
import com.naver.gfpsdk.internal.mediation.nativead.MediaRenderer.ResolvedObservationCondition.IntersectingCondition
import com.naver.gfpsdk.internal.mediation.nativead.MediaRenderer.ResolvedObservationCondition.Percentage
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The provider defaults to DisabledCondition, under which bindRendering sets up no observation and
 * the renderer never drives playback.
 */
internal open class MediaRenderer(resolvedAd: ResolvedAd2, private val observationConditionProvider: ObservationConditionProvider = ResolvedObservationCondition.DisabledCondition) :
    BaseAdAdapter<MediaRenderingOptions>(resolvedAd),
    AutoPlayBehaviorHolder.OnBehaviorChangedListener {
    constructor(
        resolvedAd: ResolvedAd2,
        autoPlayBehaviorProvider: AutoPlayBehaviorProvider,
        autoPlayConfig: AutoPlayConfig,
        @IntRange(from = 1) defaultPercentageThreshold: Int = 50,
    ) : this(resolvedAd, createObservationCondition(autoPlayBehaviorProvider, autoPlayConfig, defaultPercentageThreshold))

    companion object {
        private fun createObservationCondition(
            autoPlayBehaviorProvider: AutoPlayBehaviorProvider,
            autoPlayConfig: AutoPlayConfig,
            defaultPercentageThreshold: Int = 50,
        ): ObservationConditionProvider {
            // An AutoPlayBehaviorHolder can change later, so it is wrapped and read again on each
            // resolve. Any other provider's behavior is read once here and frozen into a fixed
            // condition.
            return when (autoPlayBehaviorProvider) {
                is AutoPlayBehaviorHolder -> {
                    DynamicAutoPlayCondition(
                        autoPlayBehaviorProvider,
                        autoPlayConfig,
                        defaultPercentageThreshold,
                    )
                }
                else -> {
                    autoPlayBehaviorProvider.getBehavior().let { resolved ->
                        resolveCondition(
                            resolved,
                            autoPlayConfig,
                            defaultPercentageThreshold,
                        )
                    }
                }
            }
        }

        private fun resolveCondition(
            resolvedAutoPlayBehavior: ResolvedAutoPlayBehavior,
            autoPlayConfig: AutoPlayConfig,
            defaultPercentageThreshold: Int,
        ): ResolvedObservationCondition {
            // DEFAULT uses the percentage threshold and CENTER_VERTICAL_LINE_MET the vertical
            // center line.
            return when (resolvedAutoPlayBehavior) {
                else -> when (autoPlayConfig.controlType) {
                    // With the default threshold of 50, evaluateEntry treats an intersecting ratio
                    // of 0.5 or more as met.
                    AutoPlayConfig.ControlType.DEFAULT -> Percentage(defaultPercentageThreshold)
                    AutoPlayConfig.ControlType.CENTER_VERTICAL_LINE_MET -> CenterVerticalCondition
                }
            }
        }
    }

    /**
     * Fixed conditions resolve to themselves, so they serve directly wherever a provider is
     * expected.
     */
    internal sealed interface ResolvedObservationCondition : ObservationConditionProvider {
        object DisabledCondition : ResolvedObservationCondition
        object ImmediateCondition : ResolvedObservationCondition
        object IntersectingCondition : ResolvedObservationCondition
        object CenterVerticalCondition : ResolvedObservationCondition
        object FullyCenteredCondition : ResolvedObservationCondition
        /**
         * threshold is in percent and is compared against intersectingRatio multiplied by 100.
         */
        class Percentage(val threshold: Int) : ResolvedObservationCondition

        override fun resolve() = this
    }

    internal interface ObservationConditionProvider {
        fun resolve(): ResolvedObservationCondition
    }

    internal class DynamicAutoPlayCondition(
        val dynamicBehavior: AutoPlayBehaviorHolder,
        val autoPlayConfig: AutoPlayConfig,
        val defaultPercentageThreshold: Int,
    ) : ObservationConditionProvider {
        override fun resolve(): ResolvedObservationCondition {
            return resolveCondition(
                dynamicBehavior.getBehavior(),
                autoPlayConfig,
                defaultPercentageThreshold,
            )
        }
    }

    /**
     * Recomputed on each access, so every check sees the holder's current behavior.
     */
    private val observationCondition: ResolvedObservationCondition
        get() = observationConditionProvider.resolve()

    private var viewObserver: ViewObserver? = null
    /**
     * Holds the bound media view until release clears its children and drops it.
     */
    private var adViewContainer: ViewGroup? = null
    private var weakRenderer: WeakReference<AdMuteView>? = null

    /**
     * Entry with zero ratio and all flags false, used until the first exposure event and again
     * after release.
     */
    var lastViewObserverEntry = DefaultViewObserverEntry(null, 0.0, 0, false, false, false, false)
        private set

    /**
     * Armed while the view is in the foreground but below the condition; the next met verdict
     * clears it and calls resume(). Focus regain and release can also arm it.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    val pendingPlay = AtomicBoolean(false)

    /**
     * Set when a not-met verdict arrives in the background, just before pause2(). The next
     * foreground verdict clears it through restore().
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    val pendingPause = AtomicBoolean(false)
    /**
     * True after an audio focus loss. It stops the foreground branch from arming pendingPlay until
     * focus returns or a met verdict clears it.
     */
    protected val interruptedByAudioFocus = AtomicBoolean(false)
    /**
     * True while the AdMuteView status is not IDLE. Exposure and behavior changes are then stored
     * but not evaluated.
     */
    var isActive: Boolean = false
        private set

    open fun getAudioFocusManager(): AudioFocusManager? = null
    open fun getMediaType(): GfpMediaType = GfpMediaType.UNKNOWN
    open fun getAspectRatio(): Float = -1f
    open fun getRenderingInfo(): VideoAdPlayer? = null
    open fun getTrackingParams(): Map<String, String> = emptyMap()
    open fun createMediaView(context: Context): ViewGroup = NdaMediaView(context)

    open fun notifyBehaviorChanged(
        old: ResolvedAutoPlayBehavior,
        new: ResolvedAutoPlayBehavior,
    ) = Unit

    open fun onAdResponse(
        response: AdResponse2,
    ) = Unit

    /**
     * Evaluates the stored entry again under the new condition, but only when the mute view is
     * IDLE.
     */
    override fun onBehaviorChanged(
        old: ResolvedAutoPlayBehavior,
        new: ResolvedAutoPlayBehavior,
    ) {
        notifyBehaviorChanged(
            old,
            new,
        )
        if (!isActive) {
            evaluateEntry(lastViewObserverEntry)
        }
    }

    @CallSuper
    override fun bindRendering(
        context: Context,
        renderingOptions: MediaRenderingOptions,
        callback: NativeAdRenderer.NativeAdCallback,
    ) {
        super.bindRendering(context, renderingOptions, callback)
        // Registered here and removed in release.
        if (observationConditionProvider is DynamicAutoPlayCondition) {
            observationConditionProvider.dynamicBehavior.addCallback(this)
        }
        val mediaView = renderingOptions.mediaView
        adViewContainer = mediaView
        val blurMediaView = (mediaView as? BlurCallback)
        blurMediaView?.onBlurFailed()
        when (renderingOptions.mediaBackgroundType) {
            MediaRenderingOptions.MediaBackgroundType.BLACK -> mediaView.setBackgroundColor(Color.BLACK)
            // Falls back to black when getBackgroundDrawable gives null, as the base
            // implementation always does.
            MediaRenderingOptions.MediaBackgroundType.BLUR -> {
                val drawable = getBackgroundDrawable()
                if (drawable != null) {
                    blurMediaView?.onBlurred(
                        drawable,
                    )
                } else {
                    mediaView.setBackgroundColor(Color.BLACK)
                }
            }

            MediaRenderingOptions.MediaBackgroundType.NONE -> mediaView.setBackgroundColor(Color.TRANSPARENT)
        }
        if (observationCondition !is DisabledCondition) {
            observeExposure(mediaView)
            // The current status is applied first, so isActive is correct before any status
            // callback arrives.
            renderingOptions.adMuteView?.let { adMuteView ->
                onStatusChanged(adMuteView.status)
                adMuteView.addStatusChangeCallback(playbackStateListener)
                // Only a weak reference is kept; release uses it to unregister the callback.
                weakRenderer = WeakReference(adMuteView)
            }
        }
    }

    @CallSuper
    override fun release() {
        super.release()
        releaseViewObserver()
        lastViewObserverEntry = DefaultViewObserverEntry(null, 0.0, 0, false, false, false, false)
        isActive = false
        weakRenderer?.get()?.removeStatusChangeCallback(playbackStateListener)
        weakRenderer = null
        adViewContainer?.removeAllViews()
        adViewContainer = null
        // Evaluate the reset entry right away so the playback state settles without waiting for a new exposure event.
        evaluateEntry(lastViewObserverEntry)
        // If the reset evaluation left pendingPause set, for example under ImmediateCondition,
        // which ignores it, it becomes a pending play. The next met verdict then calls resume()
        // instead of restore().
        if (pendingPause.compareAndSet(true, false)) {
            pendingPlay.set(true)
        }
        // Audio focus callbacks are dropped so a later focus change cannot set flags on a released
        // renderer.
        disableAudioFocus()
        if (observationConditionProvider is DynamicAutoPlayCondition) {
            observationConditionProvider.dynamicBehavior.removeCallback(this)
        }
    }

    protected open fun pause2() = Unit

    protected open fun resume() = Unit

    protected open fun onVisibilityChanged(isMetCondition: Boolean, isInBackground: Boolean, isIntersecting: Boolean) {
        // Every caller filters out DisabledCondition before reaching this point.
        Validate.checkState(observationCondition !is DisabledCondition)
        // ImmediateCondition never starts or resumes playback here; it only turns playWhenReady
        // off once the view stops intersecting.
        if (observationCondition is ImmediateCondition) {
            if (!isIntersecting) {
                updatePlayWhenReady(false)
            }
        } else {
            // When met, a background pause is undone with restore(); otherwise a pending play is
            // consumed with resume(). Either path clears the audio focus interruption.
            if (isMetCondition) {
                if (pendingPause.compareAndSet(true, false)) {
                    interruptedByAudioFocus.set(false)
                    restore()
                } else if (pendingPlay.compareAndSet(true, false)) {
                    interruptedByAudioFocus.set(false)
                    resume()
                }
            } else {
                // In the background only the first not-met verdict pauses; repeats find
                // pendingPause already set and do nothing.
                if (isInBackground) {
                    if (pendingPause.compareAndSet(
                            false,
                            true,
                        )
                    ) {
                        pause2()
                    }
                } else {
                    // In the foreground below the condition, a background pause is restored
                    // without autoplay. Otherwise, unless focus was lost, the first such verdict
                    // arms pendingPlay with playWhenReady true. Later verdicts turn playWhenReady
                    // off once the view stops intersecting.
                    if (pendingPause.compareAndSet(true, false)) {
                        interruptedByAudioFocus.set(false)
                        restore(forcePlayWhenReady = false)
                    } else if (!interruptedByAudioFocus.get() && pendingPlay.compareAndSet(
                            false,
                            true,
                        )
                    ) {
                        updatePlayWhenReady(true)
                    } else if (!isIntersecting) {
                        updatePlayWhenReady(false)
                    }
                }
            }
        }
    }

    protected open fun updatePlayWhenReady(updatePlayWhenReady: Boolean) = Unit
    protected open fun restore(forcePlayWhenReady: Boolean? = null) = Unit

    protected open fun getBackgroundDrawable(): Drawable? = null

    /**
     * The returned observer may be null; then no observation starts and viewObserver stays null.
     */
    protected fun observeExposure(targetView: View) {
        ViewObserver.addExposureChangeObserver(targetView) { _, newEntry ->
            onExposureChanged(newEntry)
        }.also {
            viewObserver = it
            it?.observe()
        }
    }

    /**
     * The entry is stored even while active, so the return to IDLE and behavior changes evaluate
     * the latest exposure.
     */
    private fun onExposureChanged(newEntry: DefaultViewObserverEntry) {
        if (!isActive) {
            evaluateEntry(newEntry)
        }
        lastViewObserverEntry = newEntry
    }

    /**
     * Regaining focus after an interruption arms pendingPlay and evaluates again when IDLE. A met
     * verdict then resumes playback, and a foreground not-met verdict keeps waiting.
     */
    fun enableAudioFocus() {
        getAudioFocusManager()?.enable(object : AudioFocusManager.AudioFocusChangeCallbacks {
            override fun onAudioFocusNone() {
                if (interruptedByAudioFocus.compareAndSet(true, false)) {
                    pendingPlay.set(true)
                    if (!isActive) {
                        evaluateEntry(lastViewObserverEntry)
                    }
                }
            }

            // Marks the interruption so foreground not-met verdicts stop arming pendingPlay until
            // focus comes back.
            override fun onAudioFocusLoss() {
                interruptedByAudioFocus.set(true)
                updatePlayWhenReady(false)
            }
        })
    }

    protected fun disableAudioFocus() {
        getAudioFocusManager()?.disable()
    }

    fun releaseViewObserver() {
        viewObserver?.disconnect()
        viewObserver = null
    }

    private fun evaluateEntry(viewObserverEntry: DefaultViewObserverEntry) {
        // intersectingRatio is a fraction. For example, 0.62 scales to 62, which meets
        // Percentage(50) but not Percentage(75).
        val currentRatio = viewObserverEntry.intersectingRatio * 100
        val isFullyIntersectingCenterHorizontal = viewObserverEntry.isFullyIntersectingCenterHorizontal
        val isFullyIntersectingCenterVertical = viewObserverEntry.isFullyIntersectingCenterVertical
        // ImmediateCondition and DisabledCondition fall to else and never count as met.
        val isVisibleEnough = when (observationCondition) {
            is Percentage -> currentRatio >= (observationCondition as Percentage).threshold
            is IntersectingCondition -> isFullyIntersectingCenterHorizontal
            is CenterVerticalCondition -> isFullyIntersectingCenterVertical
            is FullyCenteredCondition -> isFullyIntersectingCenterHorizontal && isFullyIntersectingCenterVertical
            else -> false
        }
        val isInBackground = viewObserverEntry.inBackground
        val isIntersecting = viewObserverEntry.isIntersecting
        if (observationCondition !is DisabledCondition) {
            onVisibilityChanged(isVisibleEnough, isInBackground, isIntersecting)
        }
    }

    @VisibleForTesting
    internal fun setViewObserverEntry(entry: DefaultViewObserverEntry) {
        lastViewObserverEntry = entry
    }

    /**
     * Kept as a field so the same instance can be removed in release.
     */
    private val playbackStateListener = AdMuteView.StatusChangeCallback { status ->
        onStatusChanged(status)
    }

    /**
     * Any non-IDLE status reports a not-met, foreground, non-intersecting verdict. Returning to
     * IDLE evaluates the stored entry for observing conditions, while ImmediateCondition and
     * DisabledCondition only drop a pending play.
     */
    private fun onStatusChanged(status: FeedbackStatus) {
        isActive = status != FeedbackStatus.IDLE
        if (isActive) {
            onVisibilityChanged(false, false, false)
        } else if (observationCondition !is ImmediateCondition && observationCondition !is DisabledCondition) {
            evaluateEntry(lastViewObserverEntry)
        } else {
            pendingPlay.set(false)
        }
    }
}
